/*
 * Stand-in for the New Relic agent's trace annotation, which no registry serves: not the real
 * library; it only marks the method, nothing reads it.
 */
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Trace {
    MetricCategory category();
}
