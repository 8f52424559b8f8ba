// Stand-in for the push SDK's InAppMessage, which no registry serves: the display rules of one in-app message, as
// the checks read them. Null bounds and timers mean no constraint.
package com.ad4screen.sdk.service.modules.inapp.model;

import com.ad4screen.sdk.service.modules.inapp.model.range.DateRange;

import java.util.Date;
import java.util.List;

public class InAppMessage
{
    private final Date startDate;
    private final Date endDate;
    private final Long delay;
    private final Long pressure;
    private final Long sessionTimer;
    private final Long timer;
    private final boolean override;
    private final List<String> tags;
    private final boolean dateRangeShiftEnabled;
    private final List<DateRange> onDateRanges;
    private final List<DateRange> offDateRanges;

    /**
     * @param delay seconds between two displays
     * @param pressure milliseconds since the last display of the same kind (alarm or in-app)
     * @param sessionTimer milliseconds from the first check to the display
     * @param timer milliseconds from the first check to the display
     * @param override true to ignore global and tag cappings
     * @param dateRangeShiftEnabled true to move an alarm out of the ranges to the next date they allow
     */
    public InAppMessage(Date startDate, Date endDate, Long delay, Long pressure, Long sessionTimer, Long timer,
            boolean override, List<String> tags, boolean dateRangeShiftEnabled, List<DateRange> onDateRanges,
            List<DateRange> offDateRanges)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.delay = delay;
        this.pressure = pressure;
        this.sessionTimer = sessionTimer;
        this.timer = timer;
        this.override = override;
        this.tags = tags;
        this.dateRangeShiftEnabled = dateRangeShiftEnabled;
        this.onDateRanges = onDateRanges;
        this.offDateRanges = offDateRanges;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public Long getDelay()
    {
        return delay;
    }

    public Long getPressure()
    {
        return pressure;
    }

    public Long getSessionTimer()
    {
        return sessionTimer;
    }

    public Long getTimer()
    {
        return timer;
    }

    public boolean isOverride()
    {
        return override;
    }

    public List<String> getTags()
    {
        return tags;
    }

    public boolean isDateRangeShiftEnabled()
    {
        return dateRangeShiftEnabled;
    }

    public List<DateRange> getOnDateRanges()
    {
        return onDateRanges;
    }

    public List<DateRange> getOffDateRanges()
    {
        return offDateRanges;
    }
}
