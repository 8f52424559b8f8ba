// Stand-in for the push SDK's MessageHistoryEntry, which no registry serves: one display of a message of a type
// ("PUSH", "ALERT", "INAPP") at a date, counted for each of its activities (tags).
package com.ad4screen.sdk.service.modules.inapp;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessageHistoryEntry
{
    private final Date date;

    private final String type;

    private List<String> activities;

    public MessageHistoryEntry(String activity, Date date, String type)
    {
        this.date = date;
        this.type = type;
        this.activities = Collections.singletonList(activity);
    }

    public void setActivities(List<String> activities)
    {
        this.activities = activities;
    }

    public Date getDate()
    {
        return date;
    }

    public String getType()
    {
        return type;
    }

    public List<String> getActivities()
    {
        return activities;
    }
}
