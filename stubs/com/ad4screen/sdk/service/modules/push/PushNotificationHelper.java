// Stand-in for the push SDK's PushNotificationHelper, which no registry serves: finds what a notification click
// opens: the app's client creator (manifest meta-data "com.ad4screen.sdk.NotificationClientCreator" naming the
// class), the rich push of the payload (its "a4srichpushurl" page), or by default the app's launcher activity.
package com.ad4screen.sdk.service.modules.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.model.display.RichPush;
import com.ad4screen.sdk.service.modules.push.payload.NotificationPayload;

public final class PushNotificationHelper
{
    private PushNotificationHelper()
    {
    }

    /**
     * @return the app's creator, or null if the app names none or it cannot be created
     */
    public static NotificationClientCreator getClientCreator(Context context)
    {
        try
        {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String className = metaData == null ? null : metaData.getString("com.ad4screen.sdk.NotificationClientCreator");
            if (className == null)
            {
                return null;
            }
            return (NotificationClientCreator) Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            Log.warn("PushNotificationHelper|Cannot create client notification creator", e);
            return null;
        }
    }

    /**
     * Opens the app's launcher activity in a fresh task, so it starts from the beginning and reads the payload the
     * caller attaches.
     *
     * @throws ClassNotFoundException if the app has no launcher activity or its class is not in the app
     */
    public static Intent getDefaultIntent(Context context) throws ClassNotFoundException
    {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null)
        {
            throw new ClassNotFoundException("No launcher activity in " + context.getPackageName());
        }
        Intent intent = new Intent(context, Class.forName(launch.getComponent().getClassName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * @return the rich push the payload carries, or null if it has none
     */
    public static RichPush getRichPush(Context context, NotificationPayload payload)
    {
        String url = payload.getPayloadBundle().getString("a4srichpushurl");
        return url == null ? null : new RichPush(url);
    }
}
