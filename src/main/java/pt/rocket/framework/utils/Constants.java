/*
 * Shared time constants.
 */
package pt.rocket.framework.utils;

public class Constants {

    /** Minimum time between two settings refreshes on resume. */
    public static final long THIRTY_SECONDS_MILISECONDS = 30 * 1000L;
}
