// Stand-in for Crashlytics: a Fabric kit that reports to android.util.Log instead of a server.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "started (stand-in: reports go to the log only)");
    }
}
