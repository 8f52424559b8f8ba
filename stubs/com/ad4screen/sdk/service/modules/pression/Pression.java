// Stand-in for the push SDK's Pression, which no registry serves: the pressure module's tracking events.
package com.ad4screen.sdk.service.modules.pression;

public final class Pression
{
    private Pression()
    {
    }

    public enum TrackingEvent
    {
        CLICK
    }
}
