// Stand-in for the push SDK's NotificationTracker, which no registry serves: reports what the user did with a
// notification by queuing a POST to the click or event web service.
package com.ad4screen.sdk.service.modules.pression;

import android.content.Context;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.scheduling.TaskScheduler;
import com.ad4screen.sdk.common.tasks.Task;
import com.ad4screen.sdk.webservice.WebserviceManager;
import com.ad4screen.sdk.webservice.WebserviceManager.Service;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationTracker
{
    private NotificationTracker()
    {
    }

    /**
     * @param value detail of the event, may be null
     */
    public static void sendEvent(Context context, String actionId, Pression.TrackingEvent event, String value)
    {
        send(context, Service.EventWebservice, actionId, event.name(), value);
    }

    public static void sendClick(Context context, String actionId)
    {
        send(context, Service.ClickWebservice, actionId, null, null);
    }

    private static void send(Context context, Service service, String actionId, String event, String value)
    {
        try
        {
            JSONObject body = new JSONObject().put("id", actionId).put("event", event).put("value", value);
            TaskScheduler.getInstance(context).schedule(new TrackingTask(context, service, body.toString()));
        }
        catch (JSONException e)
        {
            Log.internal("NotificationTracker|Could not build tracking request", e);
        }
    }

    private static final class TrackingTask extends Task
    {
        private final Service service;

        private final String body;

        TrackingTask(Context context, Service service, String body)
        {
            super(context);
            this.service = service;
            this.body = body;
        }

        @Override
        protected boolean prepare()
        {
            setupHeaders();
            setupConnection();
            return WebserviceManager.getInstance(context).isAvailable(service);
        }

        @Override
        protected String getRequestType()
        {
            return service.toString();
        }

        @Override
        protected String getPostData()
        {
            return body;
        }

        @Override
        protected String getUrl()
        {
            return WebserviceManager.getInstance(context).getUrl(service);
        }

        @Override
        protected void onSuccess(String result)
        {
            WebserviceManager.getInstance(context).resetInterruption(service);
        }

        @Override
        protected void onError(Throwable exception)
        {
            Log.internal("NotificationTracker|Tracking failed", exception);
        }

        /**
         * Every click is reported, so each tracking task is queued on its own.
         */
        @Override
        public String getClassKey()
        {
            return getClass().getName() + "#" + System.identityHashCode(this);
        }

        @Override
        public Task merge(Task newTask)
        {
            return newTask;
        }
    }
}
