package com.evrolia.intowords;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.abbyy.mobile.ocr4.AssetDataSource;
import com.abbyy.mobile.ocr4.DataSource;
import com.abbyy.mobile.ocr4.Engine;
import com.abbyy.mobile.ocr4.FileLicense;
import com.abbyy.mobile.ocr4.License;
import com.evrolia.intowords.external.mviddeviceconnector.DeviceSecurity;
import com.evrolia.intowords.util.MvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app-wide DeviceSecurity session and sets up the OCR engine once per process. Listeners
 * are also kept here so they can be attached again when a new session replaces the old one.
 */
public class AppExtension extends Application {
    private static final String APPLICATION_ID = "com.evrolia.intowords";
    private static final String KEYWORDS_FILE_EXTENSION = ".mp3";
    private static final String DICTIONARIES_FILE_EXTENSION = ".mp3";
    private static final String PATTERNS_FILE_EXTENSION = ".mp3";
    private static final String LICENSE_FILE_NAME = "YOUR-LICENSE-SERIAL.ABBYY.License";

    /**
     * Created in onCreate. Holds only listeners that a session accepted, and is replayed onto each
     * new session.
     */
    private ArrayList<DeviceSecurity.DeviceSecurityListener>mListeners;

    DeviceSecurity mDeviceSecurity = null;

    public void createNewDevConnSession(Context ctx)
    {
        mDeviceSecurity = new DeviceSecurity(ctx);
        // Must run after the new session is assigned, or the listeners would be added to the
        // previous session.
        reRegisterListeners();
    }

    public boolean devConnSessionExists()
    {
        return mDeviceSecurity != null;
    }

    /**
     * Checks if we have the right tokens to access this service or not
     */
    public int checkLogin()
    {
        if(mDeviceSecurity != null)
        {
            return mDeviceSecurity.checkLogin(getString(R.string.ai_app));
        }

        // 0 is returned when no session exists yet.
        return 0;
    }

    public boolean hasDeviceHash()
    {
        return mDeviceSecurity != null && mDeviceSecurity.hasDeviceHash();
    }

    /**
     * Requires an existing session; check devConnSessionExists first.
     */
    public void clearDeviceHash()
    {
        mDeviceSecurity.releaseDeviceRegistration();
    }

    /**
     * After creating a new session, we need to re-register all the listeners
     */
    private void reRegisterListeners()
    {
        for(DeviceSecurity.DeviceSecurityListener dsl : mListeners)
        {
            mDeviceSecurity.addDeviceSecurityListener(dsl);
        }
    }

    public boolean registerNewListener(DeviceSecurity.DeviceSecurityListener dsl)
    {
        if(mDeviceSecurity != null)
        {
            if(mDeviceSecurity.addDeviceSecurityListener(dsl))
            {
                mListeners.add(dsl);
            }
            // Returns true whenever a session exists, even if the listener was not added; only
            // accepted listeners are remembered.
            return true;
        }

        // Without a session nothing is stored, so the listener is not attached by a later
        // createNewDevConnSession.
        return false;
    }

    public boolean removeListener(DeviceSecurity.DeviceSecurityListener dsl)
    {
        // Dropped from the list even without a session, so it is not re-added by the next session.
        mListeners.remove(dsl);

        if(mDeviceSecurity != null)
        {
            mDeviceSecurity.removeDeviceSecurityListener(dsl);
            return true;
        }

        return false;
    }

    /**
     * Fires when a configuration change occurs while the app is running
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Internally, the android system creates a process for your application when a user launches your application's
     * first component. All components run in the same process. You can initialize app-wide state in onCreate().
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // The list must exist before any listener call, because reRegisterListeners iterates it.
        mListeners = new ArrayList<>();

        AssetDataSource assetDataSource = new AssetDataSource(this.getAssets());
        List<DataSource> dataFileDataSources=new ArrayList<>();
        dataFileDataSources.add(assetDataSource);

        // The native library has to be loaded before Engine.createInstance.
        Engine.loadNativeLibrary();

        try
        {
            // Data files and the license are read from the app assets; all three data-file kinds
            // use the same extension.
            Engine.createInstance(dataFileDataSources,
                                  new FileLicense(assetDataSource, LICENSE_FILE_NAME, APPLICATION_ID),
                                  new Engine.DataFilesExtensions(
                                          KEYWORDS_FILE_EXTENSION,
                                          DICTIONARIES_FILE_EXTENSION,
                                          PATTERNS_FILE_EXTENSION));
        }
        catch(IOException|License.BadLicenseException e)
        {
            // initialization failures are ignored
        }
    }

    /**
     * This callback is called when overall memory is low
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * This method is for use in emulated process environments. It will never be called on a production Android device,
     * where processes are removed by simply killing them; no user code is called.
     * Called when the last Activity of the last process is finished.
     */
    @Override
    public void onTerminate()
    {
        try
        {
            // Errors are logged instead of thrown so that super.onTerminate still runs.
            Engine.destroyInstance();
        }
        catch(IllegalStateException e)
        {
            MvLog.logError("OCR", "onTerminate failed: " + e.getMessage());
        }

        super.onTerminate();
    }
}
