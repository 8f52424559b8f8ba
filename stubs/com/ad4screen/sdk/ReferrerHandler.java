/*
 * Stand-in for the push/in-app SDK's install referrer handler, whose library no registry serves:
 * not the real library; keeps the last referrer in memory and sends nothing.
 */
package com.ad4screen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerHandler extends BroadcastReceiver {

    private static String sReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        sReferrer = intent.getStringExtra("referrer");
    }
}
