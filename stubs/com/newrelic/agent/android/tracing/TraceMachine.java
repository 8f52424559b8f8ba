/*
 * Stand-in for the New Relic agent's trace machine, which no registry serves: not the real
 * library; a single instance that records nothing.
 */
package com.newrelic.agent.android.tracing;

public class TraceMachine {

    private static final TraceMachine sInstance = new TraceMachine();

    public static TraceMachine getTraceMachine() {
        return sInstance;
    }
}
