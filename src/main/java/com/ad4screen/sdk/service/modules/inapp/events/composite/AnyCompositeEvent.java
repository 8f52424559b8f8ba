/*
 * Composite event variant that differs from its sibling only by the JSON class key under which the
 * base class reads and writes nested events.
 */
package com.ad4screen.sdk.service.modules.inapp.events.composite;

import com.ad4screen.sdk.service.modules.inapp.model.events.EventBase;

import java.util.List;

public class AnyCompositeEvent extends CompositeEvent {
    public AnyCompositeEvent() {
    }

    public AnyCompositeEvent(List<EventBase> events) {
        super(events);
    }

    @Override
    public String getClassKey() {
        return "com.ad4screen.sdk.service.modules.inapp.model.events.AnyCompositeEvent";
    }
}
