// Stand-in for the push SDK's PushStorage, which no registry serves: keeps, in the app's preferences, which
// notifications the user opened.
package com.ad4screen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushStorage
{
    private final SharedPreferences prefs;

    private PushStorage(Context context)
    {
        prefs = context.getSharedPreferences("com.ad4screen.sdk.push", Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the preferences, so every instance sees the same notifications.
     */
    public static PushStorage getInstance(Context context)
    {
        return new PushStorage(context.getApplicationContext());
    }

    public void markAsOpened(String notificationId)
    {
        prefs.edit().putBoolean("opened." + notificationId, true).apply();
    }
}
