package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

/**
 * Check on the session time before displaying in-app messages
 */
public class SessionTimerCheck implements InAppCheck
{

    private Clock clock;

    private A4SService.ServiceHandle sessionManager;

    /**
     * Get the clock and the session manager
     *
     * @param clock The clock to use
     * @param sessionManager The session manager used to compute session time
     */
    public SessionTimerCheck(Clock clock, A4SService.ServiceHandle sessionManager)
    {
        this.sessionManager = sessionManager;
        this.clock = clock;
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
        // A null session timer means no wait.
        Long timer = inApp.getSessionTimer();
        long now = clock.now();
        if (timer != null)
        {
            // First evaluation: start the session timer and wait
            if (displayInfos.getSessionTimerStart() == 0)
            {
                // Zero marks a timer not yet started. saveState keeps the recorded start with the
                // in-app state.
                displayInfos.setSessionTimerStart(now);
                sessionManager.getInAppManager().saveState();
                // The first evaluation always fails, even with a timer of 0; only a later check
                // can pass.
                return false;
            }
            else
            {
                // Inclusive bound: with a timer of 5000 and a start of 1000, a check at 6000
                // passes.
                return (now - displayInfos.getSessionTimerStart() >= timer);
            }
        }
        return true;
    }

    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
    }

    @Override
    public String getName()
    {
        return "SessionTimerCheck";
    }
}
