package com.evrolia.intowords.util;

import android.content.Context;

import com.abbyy.mobile.ocr4.Engine;
import com.evrolia.intowords.AppExtension;
import com.evrolia.intowords.R;
import com.evrolia.intowords.external.cloud.signonapi.SignonManager;

import java.util.concurrent.TimeUnit;

/**
 * The two licence checks: the OCR engine's own licence (the engine exists only when it accepted
 * its licence) and the user's OCR permission from the server, kept with the time it was given.
 * Also logs out a user the sign-on service calls a guest.
 */
public class LicenseManager {

    private static final int OCR_VALID = 1;
    private static final long VALID_USER_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

    public LicenseStatus isOCRAvailable(Context context) {
        try {
            if (Engine.getInstance() == null) {
                return LicenseStatus.NO_ABBY_LICENSE;
            }
        } catch (IllegalStateException e) {
            return LicenseStatus.NO_ABBY_LICENSE;
        }

        if (SharedPrefs.getInt(context, SharedPrefs.KEY_OCR_LICENSE_STATUS, -1) != OCR_VALID) {
            return LicenseStatus.MV_OCR_LICENSE_UNKNOWN;
        }
        long age = System.currentTimeMillis() - SharedPrefs.getLong(context, SharedPrefs.KEY_OCR_LICENSE_TIMESTAMP);
        if (age > TimeUnit.DAYS.toMillis(Constants.OCR_LICENSE_DEPRECATION_TIME)) {
            return LicenseStatus.MV_OCR_LICENSE_TIMEOUT;
        }
        return LicenseStatus.ALL_LICENSE_OK;
    }

    /**
     * @param validity 1 valid, 0 not valid, -1 the check failed (nothing is saved)
     * @return whether OCR may be used
     */
    public boolean saveOCRValidity(Context context, int validity) {
        if (validity < 0) {
            return false;
        }
        SharedPrefs.saveInt(context, SharedPrefs.KEY_OCR_LICENSE_STATUS, validity);
        SharedPrefs.saveLong(context, SharedPrefs.KEY_OCR_LICENSE_TIMESTAMP, System.currentTimeMillis());
        return validity == OCR_VALID;
    }

    /**
     * At most once a day, asks who the logged-in user is; a guest is logged out and sent back to the guide.
     */
    public void fixInvalidUser(Context context) {
        final Context appContext = context.getApplicationContext();
        final AppExtension app = (AppExtension) appContext;
        if (!app.devConnSessionExists()) {
            app.createNewDevConnSession(appContext);
        }
        if (!app.hasDeviceHash()) {
            return;
        }
        long lastCheck = SharedPrefs.getLong(appContext, SharedPrefs.KEY_VALID_USER_TIMER);
        if (System.currentTimeMillis() - lastCheck < VALID_USER_CHECK_INTERVAL) {
            return;
        }
        new SignonManager().isUserValid(appContext, isValidUser -> {
            if (isValidUser) {
                SharedPrefs.saveLong(appContext, SharedPrefs.KEY_VALID_USER_TIMER, System.currentTimeMillis());
            } else {
                app.clearDeviceHash();
                SharedPrefs.saveBoolean(appContext, R.string.preference_guide_completed, false);
            }
            return kotlin.Unit.INSTANCE;
        }, null);
    }
}
