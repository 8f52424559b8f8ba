package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.provider.InAppStore;
import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.alarm.model.AlarmCancel;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.TagCapping;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;
import com.ad4screen.sdk.tracking.model.Tracker;

import java.util.Date;
import java.util.List;

/**
 * Check that the tag capping is ok
 */
public class TagCheck implements InAppCheck
{

    /**
     * Clock used for calculations
     */
    private Clock clock;

    /**
     * Store class
     */
    private InAppStore store;

    /**
     * Get clock
     * @param clock
     */
    public TagCheck(final Clock clock)
    {
        this.clock = clock;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        // check reads the store for any message that has tags, so initialize must run first.
        this.store = new InAppStore(context);
    }

    /**
     * Checks if tags capping is ok for the in-app message
     * @param globalCapping The global capping
     * @param inApp The in-app message
     * @param displayInfos The display infos (event, trigger or alarm)
     * @return true if the check is passed
     */
    @Override
    public boolean check(final GlobalCapping globalCapping, final InAppMessage inApp, final DisplayInfos displayInfos)
    {
        // Is the override flag set ?
        if (inApp.isOverride())
        {
            return true;
        }

        // Used only in log messages.
        String trackerId = "unknown";
        final Tracker tracker = displayInfos.getTracker();
        if (tracker != null)
        {
            trackerId = tracker.id;
        }

        // Cancel alarms are not tag capped
        if (tracker instanceof AlarmCancel)
        {
            // Cancel alarms are never tag capped, whatever the tags of the message.
            Log.internal("TagCheck|Valid for #" + trackerId + ", ignoring cancel alarm");
            return true;
        }

        // Is there a cap per tag ?
        final List<String> tags = inApp.getTags();
        if (tags == null || tags.isEmpty())
        {
            // A null tag list and an empty tag list both pass.
            Log.internal("TagCheck|Valid for #" + trackerId + ", there are no tags");
            return true;
        }

        // Check if the displays count is lower than the tags capping rules
        for (String tag : tags)
        {
            // Is there a cap somewhere for this tag ?
            long capping = store.countTagCappings(tag);
            // A capping is only fetched when the store has one for the tag. Tags without a capping
            // do not limit the message.
            if (capping > 0)
            {
                TagCapping tagCapping = store.getTagCapping(tag);

                // Get the current displays count and check against it
                if (tracker instanceof Alarm)
                {
                    // AlarmCancel has already returned, so this branch handles Alarm only; a null
                    // tracker goes to the in-app branch.
                    final boolean hasAlarmCaps = isAlarmLimited(tagCapping);
                    if (hasAlarmCaps)
                    {
                        // Check that the ALERT max count in the alarm period has not been reached for this tag
                        // Aggregate counts for PUSH and ALERT types plus the tag's own count
                        Date now = clock.currentDate();
                        // The period is taken in milliseconds, and the window ends at now.
                        Date lastDate = new Date(now.getTime() - tagCapping.getAlarmPeriodMillis());
                        int receivedAlarm = 0;
                        // Alarm displays are counted under the capping name, while in-app displays
                        // are counted under the tag string.
                        receivedAlarm += store.countDisplaysForTag(lastDate, now, "PUSH", tagCapping.getName());
                        receivedAlarm += store.countDisplaysForTag(lastDate, now, "ALERT", tagCapping.getName());
                        // The capping's own alarm count adds to the stored displays, e.g. 1 PUSH +
                        // 1 ALERT + 1 stored = 3, which is refused when the max is 3.
                        receivedAlarm += tagCapping.getAlarmCount();

                        // Reaching the max refuses; only a total below it passes.
                        if (receivedAlarm >= tagCapping.getAlarmMaxCount())
                        {
                            Log.internal("TagCheck|Not valid for #" + trackerId + " : session displays count (outapp) = " + receivedAlarm + " >= tag count = " + tagCapping.getAlarmMaxCount());
                            return false;
                        }
                    }
                }
                else
                {
                    final boolean hasInappCaps = isInAppLimited(tagCapping);
                    if (hasInappCaps)
                    {
                        // Check that the INAPP max count in the in-app period has not been reached for this tag
                        Date now = clock.currentDate();
                        Date lastDate = new Date(now.getTime() - tagCapping.getInAppPeriodMillis());
                        int displays = store.countDisplaysForTag(lastDate, now, "INAPP", tag);
                        // Reaching the max refuses, the same as for alarms.
                        if (displays >= tagCapping.getInAppMaxCount())
                        {
                            Log.internal("TagCheck|Not valid for #" + trackerId + " : session displays count (inapp) = " + displays + " >= tag count = " + tagCapping.getInAppMaxCount());
                            return false;
                        }
                    }

                }
            }
        }
        Log.internal("TagCheck|Valid for #" + trackerId);
        return true;
    }

    /**
     * Is the capping for alarms set
     *
     * @param tagCapping The tag capping
     * @return Whether or not the capping must be checked for alarms
     */
    private boolean isAlarmLimited(TagCapping tagCapping)
    {
        // Both values must be positive; a period or max count of zero or less disables alarm
        // capping for the tag.
        return (tagCapping.getAlarmPeriod() > 0 && tagCapping.getAlarmMaxCount() > 0);
    }

    /**
     * Is the capping for events or triggers set
     *
     * @param tagCapping The tag capping
     * @return Whether or not the capping must be checked for events or triggers
     */
    private boolean isInAppLimited(TagCapping tagCapping)
    {
        // Both values must be positive; otherwise events and triggers are not capped for this tag.
        return (tagCapping.getInAppPeriod() > 0 && tagCapping.getInAppMaxCount() > 0);
    }

    /**
     * Nothing to do here
     * @param inApp The in-app message
     * @param displayInfos The display infos (event, trigger or alarm)
     */
    @SuppressWarnings("unused")
    @Override
    public void onShown(final InAppMessage inApp, final DisplayInfos displayInfos)
    {
    }

    @Override
    public String getName()
    {
        return "TagCheck";
    }
}
