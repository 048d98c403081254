package com.evrolia.intowords.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.evrolia.intowords.activities.GuideActivity;

/**
 * Waits on its worker thread until this app's keyboard is enabled, then opens GuideActivity.
 */
public class GuideService extends IntentService {
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public GuideService() {
        super("GuideService");
    }

    /**
     * Waits until this app's keyboard is enabled, then opens the guide.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String pkgName = this.getPackageName();
        boolean enabled = false;

        // Re-queries the enabled input methods on every pass. The loop ends only once one of them
        // belongs to this app's package, and until then the worker thread stays here.
        while (!enabled) {
            InputMethodManager imm =  (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            for (InputMethodInfo imi: imm.getEnabledInputMethodList()) {
                if (imi.getPackageName().equals(pkgName)) {
                    enabled = true;
                    break;
                }
            }
        }

        Intent guideIntent = new Intent(this, GuideActivity.class);
        // NEW_TASK is required because the activity is started from a service context.
        guideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(guideIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new GuideBinder();

    /**
     * Binder handed to clients so they can reach this service directly.
     */
    public class GuideBinder extends Binder {
        public GuideService getService() {
            // Return this instance so clients can call public methods
            return GuideService.this;
        }
    }

    /** method for clients */
    public String echo(String test) {
        return test;
    }
}
