/*
 * Stand-in for the New Relic agent, which no registry serves: not the real library; keeps the
 * token, settings and noticed requests in memory and sends nothing.
 */
package com.newrelic.agent.android;

import android.content.Context;

import com.newrelic.agent.android.util.NetworkFailure;

import java.util.ArrayList;
import java.util.List;

public class NewRelic {

    private static final List<String> sNoticed = new ArrayList<String>();
    private static boolean sStarted;

    private final String mToken;
    private boolean mLoggingEnabled;

    private NewRelic(String token) {
        mToken = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public NewRelic withLoggingEnabled(boolean enabled) {
        mLoggingEnabled = enabled;
        return this;
    }

    public void start(Context context) {
        sStarted = true;
    }

    public static synchronized void noticeHttpTransaction(String url, int statusCode, long startTime, long endTime,
            long bytesSent, long bytesReceived) {
        sNoticed.add(statusCode + " " + url + " " + (endTime - startTime) + "ms " + bytesReceived + "b");
    }

    public static synchronized void noticeNetworkFailure(String url, long startTime, long endTime, NetworkFailure failure) {
        sNoticed.add(failure + " " + url + " " + (endTime - startTime) + "ms");
    }
}
