/*
 * Stand-in for the New Relic agent's metric categories, which no registry serves: not the real library.
 */
package com.newrelic.agent.android.instrumentation;

public enum MetricCategory {
    NETWORK
}
