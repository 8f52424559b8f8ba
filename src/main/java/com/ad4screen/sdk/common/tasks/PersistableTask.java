package com.ad4screen.sdk.common.tasks;

import android.content.Context;

import com.ad4screen.sdk.common.Components;
import com.ad4screen.sdk.common.scheduling.TaskScheduler;
import com.ad4screen.sdk.common.json.JsonReadable;
import com.ad4screen.sdk.common.json.JsonWritable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for tasks that are stored as JSON and re-scheduled until they report completion.
 */
public abstract class PersistableTask implements JsonReadable, JsonWritable, Runnable {

    /**
     * The task creation timestamp
     */
    public long creationTimestamp;
    public Context context;

    /**
     * Instantiates a new persistable task
     * @param context The context
     */
    public PersistableTask( Context context )
    {
        // Stamped from the shared time provider, so a later readFromJSON overrides it with the
        // stored value.
        this.creationTimestamp = Components.getInstance().getTimeProvider().getTime();
        this.context = context;
    }

    @Override
    public final void run() {
        // run does no work itself: while isCompleted is false it hands this same instance back to
        // the scheduler, and once it is true nothing further happens.
        if (! isCompleted())
        {
            //re-schedule the task
            TaskScheduler.getInstance(context).schedule(this);
        }
    }

    /**
     * Tells whether this task is completed or not<br>
     * This is used by {@link #run()} to know if it should be rescheduled.
     * @return true if the task is completed
     */
    public abstract boolean isCompleted();

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject jsonTask = new JSONObject();
        // The type is read from getClassKey, which a subclass must supply.
        result.put( "type", getClassKey() );
        result.put( "creationTimestamp", creationTimestamp );

        //Empty object stored under the "com.ad4screen.sdk.common.tasks.ExternalTask" key
        result.put( "com.ad4screen.sdk.common.tasks.ExternalTask", jsonTask );

        return result;
    }

    /**
     * {@link com.ad4screen.sdk.common.json.JsonReadable} like method (that returns the object itself)
     *
     * @param json the JSON representation of the object
     * @return The read object
     * @throws JSONException if the JSON is not a object
     */
    public PersistableTask readFromJSON(String json) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(json);

        // An absent or null timestamp leaves the constructor's value in place.
        if (!jsonObject.isNull("creationTimestamp")) { this.creationTimestamp = jsonObject.getLong("creationTimestamp"); }

        // Fills this instance in place, so fromJSON returns the same object rather than a new one.
        return this;
    }

    @Override
    public Object fromJSON(String json) throws JSONException {
        return readFromJSON(json);
    }
}
