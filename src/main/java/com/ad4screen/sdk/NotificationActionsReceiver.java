package com.ad4screen.sdk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ad4screen.sdk.common.annotations.API;
import com.ad4screen.sdk.model.display.RichPush;
import com.ad4screen.sdk.service.modules.pression.NotificationTracker;
import com.ad4screen.sdk.service.modules.pression.Pression;
import com.ad4screen.sdk.service.modules.push.NotificationClientCreator;
import com.ad4screen.sdk.service.modules.push.PushNotificationHelper;
import com.ad4screen.sdk.service.modules.push.payload.NotificationPayload;
import com.ad4screen.sdk.utils.PushStorage;

import java.net.URISyntaxException;

/**
 * Receiver for notification actions triggered from a notification or one of its buttons.
 *
 */
@API
public class NotificationActionsReceiver extends BroadcastReceiver
{
    private static NotificationClientCreator clientCreator;

    /**
     * Initialize the client notification creator, if any
     * @param context should not be null
     */
    private static void initClientCreator(Context context)
    {
        // The static creator is looked up only while still null, so a failed lookup is retried on
        // each broadcast and a found one is kept for the process lifetime.
        if (clientCreator == null && (clientCreator = PushNotificationHelper.getClientCreator(context)) != null)
        {
            Log.info("NotificationActionsReceiver|Use client notification creator class");
        }
    }
    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        initClientCreator(context);
        // The drawer is closed before anything else so the activity started below is not hidden
        // behind it.
        sendCloseSystemDialogs(context);

        Bundle extras = intent.getExtras();

        // Broadcasts without the payload extra are dropped silently; no tracking, no activity and
        // no cancel happen.
        if (extras != null && extras.containsKey("com.ad4screen.sdk.extra.GCM_PAYLOAD"))
        {
            Bundle gcmPayload = extras.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD");
            String action = intent.getAction();

            try
            {
                NotificationPayload payload = new NotificationPayload(context, gcmPayload);

                if ("com.ad4screen.sdk.notification.action.CLICK".equals(action))
                {
                    // The action is started and the click tracked before the notification is
                    // cancelled, so a cancel never runs without the click having been handled.
                    startNotificationAction(context, payload);
                    if (isDestructive(payload)) {
                        removeNotification(context, payload);
                    } else {
                        Log.info("NotificationActionsReceiver|notification is not destructive, keep it");
                    }
                }
                else
                {
                    Log.warn("NotificationActionsReceiver|Action for notification unknown, click ignored");
                }
            }
            catch (NotificationPayload.PayloadParseException e)
            {
                Log.internal("NotificationActionsReceiver|Error during notification parsing", e);
            }
        }
    }

    /**
     * Method to start notification
     * @param context
     * @param payload
     */
    private void startNotificationAction(Context context, NotificationPayload payload)
    {

        String actionId = payload.getActionId();
        Intent clientCreatorIntent = null;
        if (clientCreator != null)
        {
            if (hasButtonIndex(actionId))
            {
                // The button number is the text after the first "#"; a non-numeric suffix throws
                // NumberFormatException, which the catch in onReceive does not cover.
                int buttonNb = Integer.parseInt(actionId.split("#")[1]);
                clientCreatorIntent = clientCreator.getIntentForButton(context, buttonNb, payload.getPayloadBundle());
            }
            else
            {
                clientCreatorIntent = clientCreator.getMainIntent(context, payload.getPayloadBundle());
            }
        }

        // Tracking click
        trackClick(context, payload);

        // A client creator intent takes precedence; the default launcher intent is only a fallback
        // when every other route yields null.
        Intent action = buildActionIntent(context, payload, clientCreatorIntent);
        if(action == null) {
            try {
                action = PushNotificationHelper.getDefaultIntent(context);
            } catch(ClassNotFoundException e) {
                Log.debug("NotificationActionsReceiver|Impossible to generate push action",e);
            }
        }
        if(action != null) {
            context.startActivity(action);
        }
    }

    /**
     * Check if the notification is destructive or not.
     * By default, consider all notifications as destructive.
     * @param payload the payload of the notification
     * @return true if the notification is considered as destructive.
     */
    private boolean isDestructive(NotificationPayload payload) {
        // A missing "a4sdestructive" key counts as true, so notifications are cancelled after a
        // click unless the payload opts out.
        return payload.getPayloadBundle().getBoolean("a4sdestructive",true);
    }

    /**
     * Method to remove notification
     * @param context
     * @param payload
     */
    private void removeNotification(Context context, NotificationPayload payload)
    {
        NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.debug("NotificationActionsReceiver|removeNotification systemId: " + payload.getSystemId());
        // The cancel uses the payload's system id, so it must match the id used when the
        // notification was posted.
        notificationManager.cancel(payload.getSystemId());
    }


    private boolean hasButtonIndex(String actionId)
    {
        // An action id containing "#" marks a button click; without it the click is on the
        // notification body.
        return actionId.contains("#");
    }

    /**
     * Method checking if a notification should be tracked and send the request to Pression if it should.
     * (Two ways of doing it depending on the payload)
     * @param context application context
     * @param payload notification payload
     */
    private void trackClick(Context context, NotificationPayload payload) {
        // Event tracking and plain click tracking are exclusive; only one request is sent per
        // click.
        if(payload.isTrackingEnabled()) {
            if (payload.useEventTracking()) {
                NotificationTracker.sendEvent(context, payload.getActionId(), Pression.TrackingEvent.CLICK, null);
            } else {
                NotificationTracker.sendClick(context, payload.getActionId());
            }
        } else {
            Log.debug("Push|No Tracking on this notification");
        }
    }

    /**
     * Closes the system dialogs, such as the notification drawer.
     * @param context should not be null
     */
    private void sendCloseSystemDialogs(Context context)
    {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    /**
     * Method to send notification action
     * @param context should not be null
     * @param payload should not be null
     * @param clientCreatorIntent may be null
     * @return the action to perform by the notification
     */
    private Intent buildActionIntent(Context context, NotificationPayload payload, Intent clientCreatorIntent) {
        try {
            Intent intent;
            if (clientCreatorIntent != null) {
                intent = clientCreatorIntent;
            } else if (payload.getOpenApp() == null) {
                if (hasButtonIndex(payload.getActionId())) {
                    if (RichPush.Type.System.equals(payload.getDisplayType())) {
                        return buildRichPushIntent(context, payload);
                    } else {
                        intent = PushNotificationHelper.getDefaultIntent(context);
                    }
                } else {
                    intent = PushNotificationHelper.getDefaultIntent(context);
                }
            } else if (payload.getOpenApp()) {
                intent = PushNotificationHelper.getDefaultIntent(context);
            } else {
                // An explicit openApp of false always goes to the rich push, which may return null
                // if none is stored.
                return buildRichPushIntent(context, payload);
            }
            // The whole payload is attached so the opened activity can read it under the same
            // extra key the receiver used.
            intent.putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload.getPayloadBundle());
            return intent;
        } catch (ClassNotFoundException e) {
            Log.warn("NotificationActionsReceiver|Impossible to create notification action", e);
            return null;
        }
    }

    /**
     * Build the rich push intent
     * @param context
     * @param payload
     * @return the generated rich push intent
     */
    private Intent buildRichPushIntent(Context context, NotificationPayload payload) {
        Intent intent = null;
        PushStorage pushStorage = PushStorage.getInstance(context);
        // The notification is marked opened even when no rich push is found and no activity
        // follows.
        pushStorage.markAsOpened(payload.getNotificationId());
        RichPush richPush = PushNotificationHelper.getRichPush(context, payload);
        if (richPush != null) {
            Log.debug("Push|RichPush was found in activity extras, starting RichPush");
            intent = A4SInterstitial.build(context, 0x02, richPush, payload.getPayloadBundle());
            // A new task flag is needed because the activity is started from a receiver context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            Log.debug("Push|No RichPush was found in activity extras");
        }
        return intent;
    }
}
