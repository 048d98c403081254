package com.evrolia.intowords.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evrolia.intowords.R;
import com.evrolia.intowords.external.mviddeviceconnector.DeviceSecurity;
import com.evrolia.intowords.util.Utility;

/**
 * Runs the login flow and always continues to GuideActivity, passing two flags that describe the
 * outcome.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String KEY_LOGIN_NO_ACCESS = "login_no_access_key";
    public static final String KEY_LOGIN_SERVICE_COMM_ERROR = "login_service_com_error_key";

    DeviceSecurity mDeviceSecurity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // If the android.app.ActionBar has been requested, set the given Toolbar as the action bar.
        // This method should be invoked after setContentView(int) or setContentView(android.view.View).
        setSupportActionBar(toolbar);

        mDeviceSecurity = new DeviceSecurity(this);

        // Any existing registration is released first, so the login always starts without a device
        // hash.
        if(mDeviceSecurity.hasDeviceHash())
        {
            mDeviceSecurity.releaseDeviceRegistration();
        }

        // The login UI is placed into container_login; the result comes back through the listener
        // added in onResume.
        mDeviceSecurity.doLogin(getString(R.string.ai_app), R.id.container_login);
    }

    private DeviceSecurity.DeviceSecurityListener device_security_listener =
            new DeviceSecurity.DeviceSecurityListener()
    {
        @Override
        public void onMVIDResponseReady(DeviceSecurity.DeviceSecurityListener.MVIDResponse response)
        {
            Intent intent = new Intent(LoginActivity.this, GuideActivity.class);
            Bundle bundle = new Bundle();

            // Access counts as granted only if has_access is true and flag bit 64 is set; both
            // keys are then false.
            if(response.has_access == true
                    && Utility.bitFlagIsSet(response.service_result_flags, 64))
            {
                bundle.putBoolean(KEY_LOGIN_NO_ACCESS, false);
                bundle.putBoolean(KEY_LOGIN_SERVICE_COMM_ERROR, false);
            }
            else
            {
                // Every other response releases the registration so no device hash is left behind.
                mDeviceSecurity.releaseDeviceRegistration();

                // At most one of the two keys is true. Flag bit 4 separates a confirmed refusal
                // from a failed service exchange.
                if(Utility.bitFlagIsSet(response.service_result_flags, 4))
                {//no access, we're done
                    bundle.putBoolean(KEY_LOGIN_NO_ACCESS, true);
                    bundle.putBoolean(KEY_LOGIN_SERVICE_COMM_ERROR, false);
                }
                else
                {//no access and the service response could not be confirmed
                    bundle.putBoolean(KEY_LOGIN_NO_ACCESS, false);
                    bundle.putBoolean(KEY_LOGIN_SERVICE_COMM_ERROR, true);
                }
            }

            intent.putExtras(bundle);
            startActivity(intent);
            // Finished so that back does not return to the login screen.
            finish();
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        if(mDeviceSecurity != null)
        {
            // This activity listens only between onResume and onPause.
            mDeviceSecurity.addDeviceSecurityListener(device_security_listener);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(mDeviceSecurity != null)
        {
            mDeviceSecurity.removeDeviceSecurityListener(device_security_listener);
        }
    }
}
