/*
 * Stand-in for the push/in-app SDK's entry point, whose library no registry serves: not the real
 * library; keeps what the app tells it (view, states, device info, events) in memory and sends
 * nothing. It works before the application hook has run.
 */
package com.ad4screen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.ad4screen.sdk.analytics.Lead;
import com.ad4screen.sdk.analytics.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class A4S {

    public interface Callback<T> {
        void onResult(T result);

        void onError(int error, String message);
    }

    private static A4S sInstance;

    private final Context mContext;
    private final Bundle mDeviceInfo = new Bundle();
    private final Map<String, String> mStates = new HashMap<String, String>();
    private final List<String> mEvents = new ArrayList<String>();
    private final List<Lead> mLeads = new ArrayList<Lead>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private String mView;
    private String mActivity;
    private Location mLocation;
    private boolean mPushEnabled = true;
    private boolean mPushNotificationLocked;
    private boolean mInAppDisplayLocked;

    private A4S(Context context) {
        mContext = context;
    }

    public static synchronized A4S get(Context context) {
        if (sInstance == null) {
            sInstance = new A4S(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The id is made once per install and kept in the SDK's preferences.
     */
    public void getA4SId(Callback<String> callback) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.ad4screen.sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        callback.onResult(id);
    }

    public synchronized void updateDeviceInfo(Bundle info) {
        mDeviceInfo.putAll(info);
    }

    public void setPushEnabled(boolean enabled) {
        mPushEnabled = enabled;
    }

    public void setPushNotificationLocked(boolean locked) {
        mPushNotificationLocked = locked;
    }

    public void setInAppDisplayLocked(boolean locked) {
        mInAppDisplayLocked = locked;
    }

    /**
     * The activity is known by its {@link Tag} name, or by its class name when it has none.
     */
    public void startActivity(Activity activity) {
        Tag tag = activity.getClass().getAnnotation(Tag.class);
        mActivity = tag != null ? tag.name() : activity.getClass().getSimpleName();
    }

    public void stopActivity(Activity activity) {
        mActivity = null;
    }

    public synchronized void putState(String name, String value) {
        mStates.put(name, value);
    }

    public void setView(String view) {
        mView = view;
    }

    public synchronized void trackEvent(long eventId, String... values) {
        StringBuilder event = new StringBuilder().append(eventId);
        for (String value : values) {
            event.append('|').append(value);
        }
        mEvents.add(event.toString());
    }

    public synchronized void trackLead(Lead lead) {
        mLeads.add(lead);
    }

    public synchronized void trackPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public void updateGeolocation(Location location) {
        mLocation = location;
    }
}
