package com.ad4screen.sdk.service.modules.inapp.checks;

import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;
import com.ad4screen.sdk.service.modules.inapp.model.range.DateRange;
import com.ad4screen.sdk.service.modules.inapp.model.range.DateRanges;

import java.util.Date;
import java.util.List;

/**
 * A {@link InAppCheck} that allows to restrict in-app messages associated to arrived alarms.<br>
 * It makes sure that the in-app message will be displayed only if the alarm which set it falls in the allowed date ranges
 */
public class SetAlarmDateRangeCheck extends DateRangeCheck
{

    /**
     * Default constructor.
     *
     * @param clock A Clock
     */
    public SetAlarmDateRangeCheck(Clock clock)
    {
        super(clock);
    }

    @Override
    public boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        if (!isAlarm(displayInfos.getTracker()))
        {
            // Only alarms are restricted by date ranges.
            return true;
        }
        Alarm alarm = (Alarm) displayInfos.getTracker();
        // The alarm is changed in place on every check, even when no ranges are set. Later readers
        // such as DateIntervalCheck see this resolved date.
        alarm.setOffsetDate(resolveAlarmDate(alarm.getScheduledDate(), alarm.getOffset()));
        if (!hasOnDateRanges(inApp) && !hasOffDateRanges(inApp))
        {
            // With no ranges configured, the alarm passes at its resolved date.
            return true;
        }
        List<DateRange> onBoundaries = getOnDateRanges(inApp);
        List<DateRange> offBoundaries = getOffDateRanges(inApp);

        if (!DateRanges.contains(onBoundaries, alarm.getOffsetDate()) && DateRanges.contains(offBoundaries, alarm.getOffsetDate()))
        {
            return true;
        }
        // Otherwise the offset date may be moved to a later allowed date when the in-app permits it
        if (inApp.isDateRangeShiftEnabled())
        {
            // A null result means there is no allowed date to move to. The alarm is then refused
            // and keeps its resolved offset date.
            Date nextAllowedDate = DateRanges.findNextDate(offBoundaries, onBoundaries, alarm.getOffsetDate());
            if (nextAllowedDate != null)
            {
                alarm.setOffsetDate(nextAllowedDate);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resolves the offset date of the alarm based on its date and offset properties
     *
     * @param scheduledDate The date of the alarm
     * @param offset The timestamp offset of the alarm
     * @return Reconciled offset date
     */
    private Date resolveAlarmDate(Date scheduledDate, long offset)
    {
        // A scheduled date strictly in the future is kept. A past, current or missing one becomes
        // now plus the offset in milliseconds, e.g. an offset of 60000 gives one minute from now.
        if (scheduledDate != null && scheduledDate.after(clock.currentDate()))
        {
            return new Date(scheduledDate.getTime());
        }
        else
        {
            return new Date(clock.currentTimeMillis() + offset);
        }
    }

    @Override
    public String getName()
    {
        return "SetAlarmDateRangeCheck";
    }
}
