// Stand-in for the push SDK's PressureConfig, which no registry serves: the pressure limits the server sets for one
// activity (tag): at most `pressure` messages per `pressurePeriod` seconds, out of the app (push/alarm) and in the
// app, plus the out-of-app total not listed in the history. Unset values stay 0, which means no limit.
package com.ad4screen.sdk.service.modules.inapp;

public class PressureConfig
{
    private final String activity;
    private long outAppPressure;
    private long outAppPressurePeriod;
    private long outAppTotal;
    private long inAppPressure;
    private long inAppPressurePeriod;

    public PressureConfig(String activity)
    {
        this.activity = activity;
    }

    public String getActivity()
    {
        return activity;
    }

    public long getOutAppPressure()
    {
        return outAppPressure;
    }

    public void setOutAppPressure(long outAppPressure)
    {
        this.outAppPressure = outAppPressure;
    }

    public long getOutAppPressurePeriod()
    {
        return outAppPressurePeriod;
    }

    public void setOutAppPressurePeriod(long outAppPressurePeriod)
    {
        this.outAppPressurePeriod = outAppPressurePeriod;
    }

    public long getOutAppTotal()
    {
        return outAppTotal;
    }

    public void setOutAppTotal(long outAppTotal)
    {
        this.outAppTotal = outAppTotal;
    }

    public long getInAppPressure()
    {
        return inAppPressure;
    }

    public void setInAppPressure(long inAppPressure)
    {
        this.inAppPressure = inAppPressure;
    }

    public long getInAppPressurePeriod()
    {
        return inAppPressurePeriod;
    }

    public void setInAppPressurePeriod(long inAppPressurePeriod)
    {
        this.inAppPressurePeriod = inAppPressurePeriod;
    }
}
