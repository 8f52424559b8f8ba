/*
 * Stand-in for Google Tag Manager's install referrer receiver, which no registry serves: not the
 * real library; keeps the last referrer in memory and sends nothing.
 */
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static String sReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        sReferrer = intent.getStringExtra("referrer");
    }
}
