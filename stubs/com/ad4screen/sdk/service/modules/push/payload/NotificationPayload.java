// Stand-in for the push SDK's NotificationPayload, which no registry serves: reads the push payload Bundle of a
// notification click. Keys: "a4sid" notification id (required), "a4sactionid" action id, "#n" suffixed for button n
// (default: the notification id), "a4ssysid" int id the notification was posted with (default 0), "a4stracking"
// boolean (default true), "a4seventtracking" boolean (default false), "a4sopenapp" boolean (absent = null),
// "a4sdisplay" name of a RichPush.Type (absent = null).
package com.ad4screen.sdk.service.modules.push.payload;

import android.content.Context;
import android.os.Bundle;

import com.ad4screen.sdk.model.display.RichPush;

public class NotificationPayload
{
    private final Bundle payload;
    private final String notificationId;
    private final String actionId;
    private final RichPush.Type displayType;

    public NotificationPayload(Context context, Bundle payload) throws PayloadParseException
    {
        if (payload == null || payload.getString("a4sid") == null)
        {
            throw new PayloadParseException("Payload without notification id");
        }
        this.payload = payload;
        notificationId = payload.getString("a4sid");
        actionId = payload.getString("a4sactionid", notificationId);
        String display = payload.getString("a4sdisplay");
        try
        {
            displayType = display == null ? null : RichPush.Type.valueOf(display);
        }
        catch (IllegalArgumentException e)
        {
            throw new PayloadParseException("Unknown display type " + display);
        }
    }

    public Bundle getPayloadBundle()
    {
        return payload;
    }

    public String getNotificationId()
    {
        return notificationId;
    }

    public String getActionId()
    {
        return actionId;
    }

    public int getSystemId()
    {
        return payload.getInt("a4ssysid");
    }

    public boolean isTrackingEnabled()
    {
        return payload.getBoolean("a4stracking", true);
    }

    public boolean useEventTracking()
    {
        return payload.getBoolean("a4seventtracking", false);
    }

    /**
     * @return TRUE to open the app, FALSE to open the rich push, null to decide by the click
     */
    public Boolean getOpenApp()
    {
        return payload.containsKey("a4sopenapp") ? payload.getBoolean("a4sopenapp") : null;
    }

    public RichPush.Type getDisplayType()
    {
        return displayType;
    }

    public static class PayloadParseException extends Exception
    {
        public PayloadParseException(String message)
        {
            super(message);
        }
    }
}
