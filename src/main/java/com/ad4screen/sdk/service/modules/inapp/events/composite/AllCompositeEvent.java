/*
 * Composite event variant whose only behaviour of its own is the JSON class key, under which the
 * base class reads and writes the nested event list.
 */
package com.ad4screen.sdk.service.modules.inapp.events.composite;

import com.ad4screen.sdk.service.modules.inapp.model.events.EventBase;

import java.util.List;

public class AllCompositeEvent extends CompositeEvent {
    public AllCompositeEvent() {
    }

    public AllCompositeEvent(List<EventBase> events) {
        super(events);
    }

    @Override
    public String getClassKey() {
        return "com.ad4screen.sdk.service.modules.inapp.model.events.AllCompositeEvent";
    }
}
