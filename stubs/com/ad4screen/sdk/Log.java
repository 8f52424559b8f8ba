// Stand-in for the push SDK's Log, which no registry serves: writes the SDK's "Class|message" lines to logcat.
package com.ad4screen.sdk;

public final class Log
{
    private static final String TAG = "PushSDK";

    private Log()
    {
    }

    public static void debug(String message)
    {
        android.util.Log.d(TAG, message);
    }

    public static void debug(String message, Throwable t)
    {
        android.util.Log.d(TAG, message, t);
    }

    public static void info(String message)
    {
        android.util.Log.i(TAG, message);
    }

    public static void warn(String message)
    {
        android.util.Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t)
    {
        android.util.Log.w(TAG, message, t);
    }

    /**
     * SDK-internal traces, kept at the lowest level.
     */
    public static void internal(String message)
    {
        android.util.Log.v(TAG, message);
    }

    public static void internal(String message, Throwable t)
    {
        android.util.Log.v(TAG, message, t);
    }
}
