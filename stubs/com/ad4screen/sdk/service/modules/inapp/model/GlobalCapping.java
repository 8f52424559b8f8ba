// Stand-in for the push SDK's GlobalCapping, which no registry serves: at most maxCount alarms and maxCount in-app
// messages per period (milliseconds), across all messages. A limit is on when its period and count are both
// positive, as for tag cappings.
package com.ad4screen.sdk.service.modules.inapp.model;

public class GlobalCapping
{
    private final long alarmPeriod;
    private final int alarmMaxCount;
    private final long inAppPeriod;
    private final int inAppMaxCount;

    public GlobalCapping(long alarmPeriod, int alarmMaxCount, long inAppPeriod, int inAppMaxCount)
    {
        this.alarmPeriod = alarmPeriod;
        this.alarmMaxCount = alarmMaxCount;
        this.inAppPeriod = inAppPeriod;
        this.inAppMaxCount = inAppMaxCount;
    }

    public boolean isAlarmCappingEnabled()
    {
        return alarmPeriod > 0 && alarmMaxCount > 0;
    }

    public long getAlarmPeriod()
    {
        return alarmPeriod;
    }

    public int getAlarmMaxCount()
    {
        return alarmMaxCount;
    }

    public boolean isInAppCappingEnabled()
    {
        return inAppPeriod > 0 && inAppMaxCount > 0;
    }

    public long getInAppPeriod()
    {
        return inAppPeriod;
    }

    public int getInAppMaxCount()
    {
        return inAppMaxCount;
    }
}
