// Stand-in for the push SDK's TagCapping, which no registry serves: the display limits of one tag, as the server's
// pressure configuration gives them (periods in seconds, alarm count = pushes the server counted beyond the listed
// history).
package com.ad4screen.sdk.service.modules.inapp;

public class TagCapping
{
    private final String name;
    private final long alarmPeriod;
    private final int alarmMaxCount;
    private final int alarmCount;
    private final long inAppPeriod;
    private final int inAppMaxCount;

    public TagCapping(String name, long alarmPeriod, int alarmMaxCount, int alarmCount, long inAppPeriod, int inAppMaxCount)
    {
        this.name = name;
        this.alarmPeriod = alarmPeriod;
        this.alarmMaxCount = alarmMaxCount;
        this.alarmCount = alarmCount;
        this.inAppPeriod = inAppPeriod;
        this.inAppMaxCount = inAppMaxCount;
    }

    public String getName()
    {
        return name;
    }

    public long getAlarmPeriod()
    {
        return alarmPeriod;
    }

    public long getAlarmPeriodMillis()
    {
        return alarmPeriod * 1000;
    }

    public int getAlarmMaxCount()
    {
        return alarmMaxCount;
    }

    public int getAlarmCount()
    {
        return alarmCount;
    }

    public long getInAppPeriod()
    {
        return inAppPeriod;
    }

    public long getInAppPeriodMillis()
    {
        return inAppPeriod * 1000;
    }

    public int getInAppMaxCount()
    {
        return inAppMaxCount;
    }
}
