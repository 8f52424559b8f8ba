package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.alarm.model.AlarmCancel;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link InAppCheck} that checks if an alarm has been cancelled between its setting and its notification. When an alarm is cancelled, the in-app messages that depend on it shall not be
 * shown.
 */
public class SetAlarmCancelCheck implements InAppCheck
{
    /**
     * An instance of the messageBox to have access to the list of {@link AlarmCancel}
     */
    private MessageBox messageBox;

    /**
     * Nothing to do on shown on this check
     *
     * @param inApp the in-app message
     * @param displayInfos the display infos of the sent alarm
     */
    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
    }

    /**
     * Keeps the message box
     */
    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        // If initialize is never called, messageBox stays null and every alarm passes.
        this.messageBox = messageBox;
    }

    /**
     * Checks that the alarm for this in-app has not been cancelled by a received alarm cancel.
     */
    @Override
    public boolean check(GlobalCapping capping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        // Checks only alarms
        if (!isAlarm(displayInfos))
        {
            // Non-alarm trackers, cancels and null included, are not affected by cancellation.
            return true;
        }

        // Without a message box no cancel can be seen, so the alarm is let through.
        if (messageBox != null)
        {
            // Gets all latest alarm cancels
            List<AlarmCancel> latestAlarmCancel = messageBox.getAlarmCancels();

            // checks that the current alarm hasn't been cancelled by one of them
            return !isAlarmCancelled((Alarm) displayInfos.getTracker(), latestAlarmCancel);
        }
        return true;
    }

    /**
     * @param displayInfos the display infos of the sent alarm
     * @return <code>true</code> if current tracker is an {@link Alarm}, <code>false</code> otherwise.
     */
    private boolean isAlarm(DisplayInfos displayInfos)
    {
        return displayInfos.getTracker() instanceof Alarm;
    }

    /**
     * @param alarm An alarm to look if it's an alarm that has been canceled
     * @param alarmCancels A list of received alarm cancels
     * @return <code>true</code> if the alarm has been cancelled in the list of alarm cancels, <code>false</code> otherwise.
     */
    private boolean isAlarmCancelled(Alarm alarm, List<AlarmCancel> alarmCancels)
    {
        // Firstly we check that the received alarm parameter and the list of cancelled alarms are not null
        if (alarm == null || alarmCancels == null || alarmCancels.isEmpty())
        {
            // With no alarm or no received cancels, nothing counts as cancelled.
            return false;
        }

        // Merge all canceled alarm IDs into a single set to check if the alarm ID has been cancelled
        Set<String> allAlarmIDsToCancel = new HashSet<String>();
        // The set is rebuilt on each check; an ID listed by several cancels is kept once.
        for (AlarmCancel currentCancel : alarmCancels)
        {
            // Every cancel must carry a non-null alarmIds array, otherwise this loop throws a
            // NullPointerException.
            for (int i = 0; i < currentCancel.alarmIds.length; i++)
            {
                allAlarmIDsToCancel.add(currentCancel.alarmIds[i]);
            }
        }
        // Matching is by exact string equality on the alarm id.
        return allAlarmIDsToCancel.contains(alarm.id);
    }

    @Override
    public String getName()
    {
        return "SetAlarmCancelCheck";
    }

}
