/*
 * Coded event with a plain text value, told apart from the regex variant only by the class key its
 * JSON sits under.
 */
package com.ad4screen.sdk.service.modules.inapp.events.simple;

public class ConcreteEvent extends CodedEvent {
    public ConcreteEvent() {
    }

    public ConcreteEvent(Long code, String value) {
        super(code, value);
    }

    @Override
    public String getClassKey() {
        return "com.ad4screen.sdk.service.modules.inapp.model.events.ConcreteEvent";
    }
}
