package com.evrolia.intowords.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.evrolia.intowords.R;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.services.CopyManagerService;
import com.evrolia.intowords.services.receivers.IntoWordsSimpleBroadcastInterface;
import com.evrolia.intowords.services.receivers.IntoWordsSimpleBroadcastReceiver;
import com.evrolia.intowords.util.DialogManager;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.LicenseStatus;
import com.evrolia.intowords.util.SharedPrefs;
import com.evrolia.intowords.util.Utility;

import io.fabric.sdk.android.Fabric;

/**
 * Start screen with Settings and OCR entries. The OCR entry is enabled or disabled according to
 * the license status, which is checked on every resume once the guide is completed.
 */
public class ActionPickerActivity extends AppCompatActivity
{
    private IntoWordsSimpleBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actionpicker);

        basicInit();

        startServices();

        setupSettingsSelector();

        setupOCRSelector();

        new LicenseManager().fixInvalidUser(this);
    }

    private void basicInit()
    {
        //	initialize and enable Crashlytics
        Fabric.with(this, new Crashlytics());

        Utility.playBuildSound(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // If the android.app.ActionBar has been requested, set the given Toolbar as the action bar.
        // This method should be invoked after setContentView(int) or setContentView(android.view.View).
        setSupportActionBar(toolbar);
    }

    private void startServices()
    {
        Intent intent = new Intent(this, CopyManagerService.class);
        // Started on every onCreate; Android sends a running service a new start command rather
        // than creating a second instance.
        startService(intent);

        intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtra(PermissionRequestActivity.REQUEST_TYPE_KEY, PermissionRequestActivity.REQUEST_BUBBLE_PERMISSION);
        // Opened on top of this screen each time it is created.
        startActivity(intent);
    }

    private void setupSettingsSelector()
    {
        RelativeLayout layout = findViewById(R.id.container_main3);
        makeResponsiveSettings(layout);
    }

    private void setupOCRSelector()
    {
        RelativeLayout layout = findViewById(R.id.container_ocr);
        makeResponsiveOCR(layout);
    }

    // when clicked, it will open the settings screen
    private void makeResponsiveSettings(RelativeLayout layout)
    {
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ActionPickerActivity.this, CustomSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    // when clicked, it will open the OCR screen
    private void makeResponsiveOCR(RelativeLayout layout)
    {
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ActionPickerActivity.this, OCRActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The guide is shown first until its preference is set. Returning from it resumes this
        // screen again, which then runs the license check.
        if(SharedPrefs.getBoolean(getBaseContext(), R.string.preference_guide_completed) == false)
        {
            Intent intent = new Intent(ActionPickerActivity.this, GuideActivity.class);
            startActivity(intent);
        }
        else
        {
            handleLicenseVerification();
        }
    }

    /**
     * NO_ABBY_LICENSE disables OCR with no remote check. MV_OCR_LICENSE_UNKNOWN disables it and
     * shows progress until the result arrives. Other statuses keep the current click listener and
     * validate in the background.
     */
    private void handleLicenseVerification()
    {
        LicenseManager lm = new LicenseManager();
        LicenseStatus ls = lm.isOCRAvailable(this);

        if(ls == LicenseStatus.NO_ABBY_LICENSE)
        {
            disableOCR();
        }
        else
        {
            if(ls == LicenseStatus.MV_OCR_LICENSE_UNKNOWN)
            {
                disableOCR();
                findViewById(R.id.ocr_progressBar).setVisibility(View.VISIBLE);
            }

            // Registered at most once; the null check prevents duplicate registration across
            // repeated resumes.
            if(mBroadcastReceiver == null)
            {
                buildLicenseBroadcast();
                LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                                new IntentFilter("external_service_broadcast"));
            }

            // The result arrives asynchronously as a local "external_service_broadcast" and is
            // handled by buildLicenseBroadcast.
            ExternalServiceAccess.validateOCRLicense(this);
        }
    }

    private void buildLicenseBroadcast()
    {
        mBroadcastReceiver = new IntoWordsSimpleBroadcastReceiver(new IntoWordsSimpleBroadcastInterface()
        {
            @Override
            public void onhandleBroadcast(String targetOperation, String arg0, String arg1,
                                            int operationId, int errorPayload)
            {
                // Other target operations are ignored.
                switch(targetOperation)
                {
                    case "validate_ocr_license":
                    {
                        // OCR is enabled only on a zero error payload when the validity is saved.
                        // The progress bar is hidden in every case.
                        if(errorPayload == 0)
                        {
                            LicenseManager lm = new LicenseManager();
                            if(lm.saveOCRValidity(ActionPickerActivity.this, operationId) == true)
                            {
                                enableOCR();
                            }
                        }

                        findViewById(R.id.ocr_progressBar).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void enableOCR()
    {
        // Once the license is confirmed the receiver is no longer needed; resetting it to null
        // lets the next resume register again.
        if(mBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        // Restores the normal OCR click listener in place of the error dialog set by disableOCR.
        setupOCRSelector();
    }

    @Override
    public void onStop()
    {
        // Matches the registration done during resume, so no receiver outlives the visible screen.
        if(mBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onStop();
    }

    // disable ocr: when clicked, show error dialog with a message
    private void disableOCR()
    {
        RelativeLayout layout = findViewById(R.id.container_ocr);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.showUnifiedErrorDialog(ActionPickerActivity.this,
                        ActionPickerActivity.this.getString(R.string.error_ocr_license_title),
                        ActionPickerActivity.this.getString(R.string.error_ocr_license_message), null);
            }
        });
    }
}
