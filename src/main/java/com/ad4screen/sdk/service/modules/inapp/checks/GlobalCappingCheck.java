package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.provider.InAppStore;
import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.alarm.model.AlarmCancel;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;
import com.ad4screen.sdk.tracking.model.Tracker;

import java.util.Date;

/**
 * Check on the global capping
 */
public class GlobalCappingCheck implements InAppCheck
{

    /**
     * Clock used for calculations
     */
    private Clock clock;

    /*
     * Storage methods
     */
    private InAppStore store;

    /**
     * Get clock
     *
     * @param clock
     */
    public GlobalCappingCheck(Clock clock)
    {
        this.clock = clock;
    }

    /**
     * Nothing to do here
     *
     * @param inApp the inApp
     * @param displayInfos the display infos
     */
    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        // The store only exists after initialize; until then a check with capping enabled would
        // dereference null.
        store = new InAppStore(context);
    }

    @Override
    public boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        // If override is enabled, we can directly return true
        if (inApp.isOverride())
        {
            return true;
        }

        // Cancel alarms are never capped.
        if (isCancel(displayInfos.getTracker()))
        {
            return true;
        }

        // An alarm
        if (isAlarm(displayInfos.getTracker()))
        {
            if (globalCapping.isAlarmCappingEnabled())
            {
                Date now = clock.currentDate();
                // The window is [now - period, now], with the period in milliseconds, e.g. a
                // period of 3600000 counts the displays of the last hour.
                Date lastDate = new Date(now.getTime() - globalCapping.getAlarmPeriod());
                // Strict less-than: with a max count of 3, three displays in the window already
                // refuse the next one.
                return (store.countDisplays(lastDate, now, "ALERT") < globalCapping.getAlarmMaxCount());
            }
            return true;
        }
        // An event or trigger
        if (globalCapping.isInAppCappingEnabled())
        {
            // Any tracker that is neither an Alarm nor an AlarmCancel, null included, is capped as
            // an in-app display.
            Date now = clock.currentDate();
            Date lastDate = new Date(now.getTime() - globalCapping.getInAppPeriod());
            return (store.countDisplays(lastDate, now, "INAPP") < globalCapping.getInAppMaxCount());
        }
        return true;
    }

    @Override
    public String getName()
    {
        return "GlobalCappingCheck";
    }

    /**
     * Is the tracker an alarm one
     *
     * @param tracker
     * @return
     */
    private boolean isAlarm(Tracker tracker)
    {
        return tracker instanceof Alarm;
    }

    /**
     * Is the tracker a cancel alarm one
     *
     * @param tracker
     * @return
     */
    private boolean isCancel(Tracker tracker)
    {
        return tracker instanceof AlarmCancel;
    }
}
