// Stand-in for the push SDK's WebserviceManager, which no registry serves: gives each web service its URL (from the
// app's manifest meta-data "com.ad4screen.sdk.webservice.<Service>") and keeps it interrupted for an hour after a
// server error, until the time passes or a success resets it.
package com.ad4screen.sdk.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class WebserviceManager
{
    private static final long INTERRUPTION_MILLIS = 3600000L;

    private final Context context;

    private final SharedPreferences interruptions;

    public enum Service
    {
        MessageTagsWebservice,
        ClickWebservice,
        EventWebservice
    }

    private WebserviceManager(Context context)
    {
        this.context = context;
        interruptions = context.getSharedPreferences("com.ad4screen.sdk.webservice", Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the app's preferences, so every instance sees the same interruptions.
     */
    public static WebserviceManager getInstance(Context context)
    {
        return new WebserviceManager(context.getApplicationContext());
    }

    public boolean isAvailable(Service service)
    {
        return System.currentTimeMillis() >= interruptions.getLong(service.name(), 0);
    }

    public void interrupt(Service service)
    {
        interruptions.edit().putLong(service.name(), System.currentTimeMillis() + INTERRUPTION_MILLIS).apply();
    }

    public void resetInterruption(Service service)
    {
        interruptions.edit().remove(service.name()).apply();
    }

    /**
     * @return the service URL, or null when the app declares none
     */
    public String getUrl(Service service)
    {
        try
        {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("com.ad4screen.sdk.webservice." + service.name());
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
