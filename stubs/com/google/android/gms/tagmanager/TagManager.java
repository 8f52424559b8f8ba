/*
 * Stand-in for Google Tag Manager, which no registry serves: not the real library; containers load
 * at once from memory and the data layer keeps what is pushed, sending nothing.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;

public class TagManager {

    private static TagManager sInstance;

    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();
    private boolean mVerboseLogging;

    private TagManager(Context context) {
        mContext = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        mVerboseLogging = enabled;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    /**
     * The result is ready at once; a callback set on it runs on the main thread.
     */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        return PendingResults.immediatePendingResult(new ContainerHolder(new Container(containerId)));
    }
}
