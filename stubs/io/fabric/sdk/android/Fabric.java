// Plain stand-in for the Fabric class of the Fabric SDK (io.fabric.sdk.android), which the package
// registry does not serve: only the part of it this app uses.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the given kits. There is nothing to set up behind them, so Fabric is initialized as soon
 * as with() returns.
 */
public class Fabric {
    private static volatile Fabric sInstance;

    private final Context mContext;
    private final List<Kit> mKits;

    private Fabric(Context context, Kit[] kits) {
        mContext = context.getApplicationContext();
        mKits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call replaces the instance; Fabric keeps and returns the first.
        sInstance = new Fabric(context, kits);
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }
}
