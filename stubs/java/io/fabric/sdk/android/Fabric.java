// Stand-in for Fabric: Fabric.with starts the given kits once per process.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;

    /** The first call starts the kits; later calls return the same Fabric and ignore their kits. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context);
            }
        }
        return sInstance;
    }
}
