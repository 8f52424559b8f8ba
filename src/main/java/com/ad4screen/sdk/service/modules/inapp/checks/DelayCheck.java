package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.common.Components;
import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

/**
 * Check on the delay between iterations
 */
public class DelayCheck implements InAppCheck
{

    /**
     * Instant registered before iterations
     */
    private long currentTime;

    /**
     * Check if now is effectively after the previous iteration plus the configured delay (in seconds)
     */
    @Override
    public boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos)
    {
        // The delay is in seconds and elapsed milliseconds are truncated, e.g. 2999 ms since the
        // last display counts as 2 s and fails a delay of 3. A null delay always passes.
        if (inApp.getDelay() == null
                || ((currentTime - displayInfos.getLastDisplayTime()) / 1000) >= inApp.getDelay())
        {
            return true;
        }
        return false;
    }

    @Override
    public String getName()
    {
        return "DelayCheck";
    }

    @Override
    public void initialize(Context context, MessageBox messageBox)
    {
        // Every check until the next initialize measures from this one instant.
        currentTime = Components.getClock().now();
    }

    /**
     * Register the time of display when an in-app has been displayed
     */
    @Override
    public void onShown(InAppMessage inApp, DisplayInfos displayInfos)
    {
        // The clock is read again at display, so the next delay counts from the actual display
        // time.
        displayInfos.setLastDisplayTime(Components.getClock().now());
    }
}
