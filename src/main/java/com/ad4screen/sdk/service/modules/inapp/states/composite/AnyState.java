/*
 * Composite state that matches as soon as one nested state matches, checking them in list order.
 * An empty list never matches.
 */
package com.ad4screen.sdk.service.modules.inapp.states.composite;

import com.ad4screen.sdk.service.modules.inapp.states.SimpleState;
import com.ad4screen.sdk.service.modules.inapp.states.StateBase;

import java.util.Map;

public final class AnyState extends CompositeState {
    private final String classKey = "com.ad4screen.sdk.service.modules.inapp.model.states.composites.AnyState";

    @Override
    public boolean matches(Map<String, SimpleState> states) {
        for (StateBase state : this.states) {
            if (state.matches(states)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getClassKey() {
        return this.classKey;
    }
}
