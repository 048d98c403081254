// Stand-in for Fabric: Fabric.with starts the given kits once per process and records them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class Fabric {
    private static Fabric sInstance;
    private final Collection<Kit> mKits;

    private Fabric(Kit[] kits) {
        mKits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    /** The first call starts the kits; later calls return the same Fabric and ignore their kits. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
            for (Kit kit : kits) {
                kit.onStart(context);
            }
        }
        return sInstance;
    }

    public Collection<Kit> getKits() {
        return mKits;
    }
}
