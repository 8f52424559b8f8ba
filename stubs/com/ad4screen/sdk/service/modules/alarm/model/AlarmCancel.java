// Stand-in for the push SDK's AlarmCancel, which no registry serves: a tracker that cancels the alarms it lists.
package com.ad4screen.sdk.service.modules.alarm.model;

import com.ad4screen.sdk.tracking.model.Tracker;

public class AlarmCancel extends Tracker
{
    public String[] alarmIds;

    public AlarmCancel(String id, String... alarmIds)
    {
        super(id);
        this.alarmIds = alarmIds;
    }
}
