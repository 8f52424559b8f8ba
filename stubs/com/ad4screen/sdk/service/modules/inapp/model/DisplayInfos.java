// Stand-in for the push SDK's DisplayInfos, which no registry serves: the display state of one message for one
// tracker: last display time and the timer starts, in epoch milliseconds, 0 meaning never.
package com.ad4screen.sdk.service.modules.inapp.model;

import com.ad4screen.sdk.tracking.model.Tracker;

public class DisplayInfos
{
    private final Tracker tracker;
    private long lastDisplayTime;
    private long sessionTimerStart;
    private long timerStart;

    public DisplayInfos(Tracker tracker)
    {
        this.tracker = tracker;
    }

    public Tracker getTracker()
    {
        return tracker;
    }

    public long getLastDisplayTime()
    {
        return lastDisplayTime;
    }

    public void setLastDisplayTime(long lastDisplayTime)
    {
        this.lastDisplayTime = lastDisplayTime;
    }

    public long getSessionTimerStart()
    {
        return sessionTimerStart;
    }

    public void setSessionTimerStart(long sessionTimerStart)
    {
        this.sessionTimerStart = sessionTimerStart;
    }

    public long getTimerStart()
    {
        return timerStart;
    }

    public void setTimerStart(long timerStart)
    {
        this.timerStart = timerStart;
    }
}
