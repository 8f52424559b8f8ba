/*
 * Stand-in for the Zopim chat SDK's floating chat widget service, which no registry serves: not
 * the real library; nothing starts it, so stopping it finds nothing running.
 */
package com.zopim.android.sdk.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChatWidgetService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
