// Stand-in for the push SDK's Alarm, which no registry serves: a tracker set for a scheduled date or for an offset
// from now; its offset date is the date it resolves to, which the checks may move.
package com.ad4screen.sdk.service.modules.alarm.model;

import com.ad4screen.sdk.tracking.model.Tracker;

import java.util.Date;

public class Alarm extends Tracker
{
    private final Date scheduledDate;

    private final long offset;

    private Date offsetDate;

    /**
     * @param scheduledDate the date the alarm was set for, may be null
     * @param offset milliseconds from now, used when the scheduled date is not in the future
     */
    public Alarm(String id, Date scheduledDate, long offset)
    {
        super(id);
        this.scheduledDate = scheduledDate;
        this.offset = offset;
    }

    public Date getScheduledDate()
    {
        return scheduledDate;
    }

    public long getOffset()
    {
        return offset;
    }

    public Date getOffsetDate()
    {
        return offsetDate;
    }

    public void setOffsetDate(Date offsetDate)
    {
        this.offsetDate = offsetDate;
    }
}
