/*
 * Holds the events and screens a tracker has registered; subclasses fill the lists through
 * addEvent and addScreen. isEventRegistered and isScreenRegistered answer membership by a linear
 * contains check, and the abstract methods define the tracking calls each subclass provides.
 */
package pt.rocket.view.utils.tracking;

import android.os.Bundle;

import java.util.ArrayList;

import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingScreen;

public abstract class BaseTracker {

    /**
     * add does not check for existing entries, so duplicates are kept, but contains returns true
     * either way.
     */
    private ArrayList<TrackingEvent> events = new ArrayList<TrackingEvent>();
    private ArrayList<TrackingScreen> screens = new ArrayList<TrackingScreen>();

    public abstract boolean enabled();

    public abstract void trackScreen(TrackingScreen screen, Bundle extras);

    public abstract void trackTiming(TrackingScreen screen, Bundle extras);

    public abstract void trackEvent(TrackingEvent event, Bundle extras);

    public abstract void init();

    public void addEvent(TrackingEvent event) {
        events.add(event);
    }

    public boolean isEventRegistered(TrackingEvent event) {
        return events.contains(event);
    }

    public void addScreen(TrackingScreen screen) {
        screens.add(screen);
    }

    public boolean isScreenRegistered(TrackingScreen screen) {
        return screens.contains(screen);
    }

}
