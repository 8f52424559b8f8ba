/*
 * Composite state that matches only when each nested state matches the given states. It stops at
 * the first nested state that fails, and an empty list matches because no failure is found.
 */
package com.ad4screen.sdk.service.modules.inapp.states.composite;

import com.ad4screen.sdk.service.modules.inapp.states.SimpleState;
import com.ad4screen.sdk.service.modules.inapp.states.StateBase;

import java.util.Map;

public final class AllState extends CompositeState {
    private final String classKey = "com.ad4screen.sdk.service.modules.inapp.model.states.composites.AllState";

    @Override
    public boolean matches(Map<String, SimpleState> states) {
        for (StateBase state : this.states) {
            if (!state.matches(states)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getClassKey() {
        return this.classKey;
    }
}
