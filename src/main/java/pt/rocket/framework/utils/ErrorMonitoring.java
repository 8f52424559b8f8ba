/*
 * Reports handled exceptions (failed requests, failed database operations) to crash monitoring:
 * the details go into the report keys and the exception is logged with them.
 */
package pt.rocket.framework.utils;

import com.crashlytics.android.Crashlytics;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.ErrorCode;

public class ErrorMonitoring {

    /**
     * @param e        the exception caught
     * @param url      where it happened: the request URL, or e.g. "database"
     * @param code     the error code the caller derived from it
     * @param message  the caller's context, e.g. the country code and screen name of the customer
     * @param details  any further detail, may be empty
     * @param nonFatal true when the failure is not critical, e.g. an optional database operation
     * @param tag      category of the error, also used as the log tag
     */
    public static void sendException(Exception e, String url, ErrorCode code, String message, String details,
                                     boolean nonFatal, String tag) {
        Crashlytics.setString("error_tag", tag);
        Crashlytics.setString("error_url", url);
        Crashlytics.setString("error_code", String.valueOf(code));
        Crashlytics.setString("error_message", message);
        Crashlytics.setString("error_details", details);
        Crashlytics.setBool("error_non_fatal", nonFatal);
        Log.e(tag, code + " at " + url + ": " + message + " " + details, e);
    }
}
