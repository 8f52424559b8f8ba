// Stand-in for the push SDK's Tracker, which no registry serves: what asks for an in-app message (an event, a
// trigger, an alarm or an alarm cancel), known by its id.
package com.ad4screen.sdk.tracking.model;

public class Tracker
{
    public String id;

    public Tracker(String id)
    {
        this.id = id;
    }
}
