// Stand-in for the push SDK's DateRangeCheck, which no registry serves: base of the checks on a message's on and off
// date ranges; nothing to prepare and nothing to record on display.
package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;
import com.ad4screen.sdk.service.modules.inapp.model.range.DateRange;
import com.ad4screen.sdk.tracking.model.Tracker;

import java.util.List;

public abstract class DateRangeCheck implements InAppCheck
{
    protected final Clock clock;

    protected DateRangeCheck(Clock clock)
    {
        this.clock = clock;
    }

    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
    }

    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
    }

    protected boolean isAlarm(Tracker tracker)
    {
        return tracker instanceof Alarm;
    }

    protected boolean hasOnDateRanges(InAppMessage inApp)
    {
        return inApp.getOnDateRanges() != null && !inApp.getOnDateRanges().isEmpty();
    }

    protected boolean hasOffDateRanges(InAppMessage inApp)
    {
        return inApp.getOffDateRanges() != null && !inApp.getOffDateRanges().isEmpty();
    }

    protected List<DateRange> getOnDateRanges(InAppMessage inApp)
    {
        return inApp.getOnDateRanges();
    }

    protected List<DateRange> getOffDateRanges(InAppMessage inApp)
    {
        return inApp.getOffDateRanges();
    }
}
