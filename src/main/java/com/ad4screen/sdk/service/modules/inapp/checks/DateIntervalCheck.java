package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

import java.util.Date;

/**
 * Check that verifies the event, trigger or alarm date is in the in-app message date interval
 */
public class DateIntervalCheck implements InAppCheck
{

    /**
     * Reference date for the interval: the instant taken in initialize, or the offset date of the
     * last Alarm checked, which then stays in place for later trackers until the next initialize.
     */
    Date lastDate;

    @Override
    public boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        // An alarm uses its own offset date
        if (displayInfos.getTracker() instanceof Alarm)
        {
            // SetAlarmDateRangeCheck resolves, and may shift, this offset date.
            lastDate = ((Alarm) displayInfos.getTracker()).getOffsetDate();
        }

        // Check "Show from" then "Show until" dates, both bounds included
        if (inApp.getStartDate() != null && inApp.getStartDate().after(lastDate))
        {
            return false;
        }
        return inApp.getEndDate() == null || !inApp.getEndDate().before(lastDate);
    }

    @Override
    public String getName()
    {
        return "DateIntervalCheck";
    }

    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        // Non-alarm trackers are compared with this single instant, not with the time of each
        // check.
        lastDate = new Date();
    }

    /**
     * Nothing to do here
     * @param inApp the inApp
     * @param displayInfos the display infos
     */
    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
    }
}
