/*
 * Stand-in for the Crashlytics SDK, which no registry serves: not the real library; keeps the
 * values it is given in memory and sends nothing.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, String> sKeys = new HashMap<String, String>();

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
    }

    public static synchronized void setBool(String key, boolean value) {
        sKeys.put(key, String.valueOf(value));
    }
}
