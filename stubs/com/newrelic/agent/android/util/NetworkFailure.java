/*
 * Stand-in for the New Relic agent's failure kinds, which no registry serves: not the real library.
 */
package com.newrelic.agent.android.util;

public enum NetworkFailure {
    BadServerResponse
}
