/*
 * Stand-in for the Fabric SDK, which no registry serves: not the real library; keeps the context
 * and kits it is started with in memory and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric sInstance;

    private final Context mContext;
    private final Crashlytics[] mKits;

    private Fabric(Context context, Crashlytics[] kits) {
        mContext = context;
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(context.getApplicationContext(), kits);
        }
        return sInstance;
    }
}
