// Stand-in for the push SDK's MessageBox, which no registry serves: the in-app state the checks read when they are
// initialized: when the last in-app message and the last alarm were shown, and the alarm cancels received.
package com.ad4screen.sdk.service.modules.inapp;

import com.ad4screen.sdk.service.modules.alarm.model.AlarmCancel;

import java.util.List;

public class MessageBox
{
    private final long lastInAppDisplayTime;

    private final long lastAlarmDisplayTime;

    private final List<AlarmCancel> alarmCancels;

    /**
     * @param lastInAppDisplayTime epoch milliseconds, 0 if none was shown
     * @param lastAlarmDisplayTime epoch milliseconds, 0 if none was shown
     * @param alarmCancels the cancels received, may be null
     */
    public MessageBox(long lastInAppDisplayTime, long lastAlarmDisplayTime, List<AlarmCancel> alarmCancels)
    {
        this.lastInAppDisplayTime = lastInAppDisplayTime;
        this.lastAlarmDisplayTime = lastAlarmDisplayTime;
        this.alarmCancels = alarmCancels;
    }

    public long getLastInAppDisplayTime()
    {
        return lastInAppDisplayTime;
    }

    public long getLastAlarmDisplayTime()
    {
        return lastAlarmDisplayTime;
    }

    public List<AlarmCancel> getAlarmCancels()
    {
        return alarmCancels;
    }
}
