package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

/**
 * Check on a minimum pause before an in-app message
 */
public class TimerCheck implements InAppCheck
{
    /**
     * Clock used for calculations
     */
    private Clock clock;

    /**
     * Session manager
     */
    private A4SService.ServiceHandle sessionManager;

    /**
     * Get clock
     * @param clock Clock to use
     * @param sessionManager The session manager
     */
    public TimerCheck(Clock clock, A4SService.ServiceHandle sessionManager)
    {
        this.clock = clock;
        this.sessionManager = sessionManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        // Nothing to do here
    }

    @Override
    public boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        // A null timer means no minimum pause is required.
        Long timer = inApp.getTimer();
        long now = clock.now();
        if (timer != null)
        {
            // First evaluation: start the timer and wait
            if (displayInfos.getTimerStart() == 0)
            {
                // A timerStart of 0 means the timer has not started. The start is recorded and
                // saveState keeps it with the in-app state.
                displayInfos.setTimerStart(now);
                sessionManager.getInAppManager().saveState();
                // The first evaluation always refuses, even with a timer of 0, so a display needs
                // at least one more check.
                return false;
            }
            else
            {
                // Elapsed time is compared in clock.now() units and the bound is inclusive, e.g. a
                // start of 2000 with a timer of 3000 passes from 5000 on.
                return (now - displayInfos.getTimerStart() >= timer);
            }
        }

        return true;
    }

    /**
     * Nothing to do here
     * @param inApp an in-app message that has been shown
     * @param displayInfos the display infos
     */
    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
    }

    @Override
    public String getName()
    {
        return "TimerCheck";
    }
}
