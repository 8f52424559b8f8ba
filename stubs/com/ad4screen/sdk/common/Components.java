// Stand-in for the push SDK's Components, which no registry serves: the process-wide clock and time provider.
package com.ad4screen.sdk.common;

public final class Components
{
    private static final Components INSTANCE = new Components();

    private final Clock clock = new Clock();

    private final TimeProvider timeProvider = new TimeProvider()
    {
        @Override
        public long getTime()
        {
            return clock.now();
        }
    };

    private Components()
    {
    }

    public static Components getInstance()
    {
        return INSTANCE;
    }

    public static Clock getClock()
    {
        return INSTANCE.clock;
    }

    public TimeProvider getTimeProvider()
    {
        return timeProvider;
    }

    /**
     * Source of timestamps, in epoch milliseconds.
     */
    public interface TimeProvider
    {
        long getTime();
    }
}
