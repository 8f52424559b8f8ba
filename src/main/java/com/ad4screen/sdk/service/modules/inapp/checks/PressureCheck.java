/*
 * Decides whether an in-app message may be shown under its pressure, a minimum gap since the last
 * display of the same kind. initialize copies the last in-app and last alarm display times from
 * the message box, and check compares the clock's current time against the alarm copy for Alarm
 * trackers and the in-app copy for every other tracker. Run initialize before check, or both times
 * stay zero.
 */
package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.service.modules.alarm.model.Alarm;
import com.ad4screen.sdk.service.modules.alarm.model.AlarmCancel;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

/**
 * Allows to check the pressure of in-app messages with regards to the last time a message was shown
 */
public class PressureCheck implements InAppCheck
{

    /**
     * Clock used for calculations
     */
    private final Clock clock;

    /**
     * Snapshots taken in initialize, not refreshed by onShown.
     */
    private long lastAlarmTime;
    private long lastInAppTime;

    public PressureCheck(Clock clock)
    {
        this.clock = clock;
    }

    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        lastInAppTime = messageBox.getLastInAppDisplayTime();
        lastAlarmTime = messageBox.getLastAlarmDisplayTime();
    }

    @Override
    public boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        // If the in-app message has no pressure, we can return immediately
        Long timeSpan = inApp.getPressure();
        if (timeSpan == null)
        {
            return true;
        }

        // Alarm cancels are never held back by pressure.
        if (displayInfos.getTracker() instanceof AlarmCancel)
        {
            return true;
        }

        long now = clock.now();

        if (displayInfos.getTracker() instanceof Alarm)
        {
            // With pressure 60, last alarm at 100 and now 150, the gap 50 is under 60, so the
            // check fails; at 160 it passes, the bound being inclusive.
            if (now - lastAlarmTime < timeSpan)
            {
                return false;
            }
        }
        else
        {
            if (now - lastInAppTime < timeSpan)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
        // Nothing to do here
    }

    @Override
    public String getName()
    {
        return "PressureCheck";
    }
}
