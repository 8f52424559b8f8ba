/*
 * Stand-in for Google Tag Manager's data layer, which no registry serves: not the real library;
 * pushed values are merged into an in-memory model and sent nowhere.
 */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    private final Map<String, Object> mModel = new HashMap<String, Object>();

    DataLayer() {
    }

    /**
     * Builds a map from alternating keys and values.
     */
    public static Map<String, Object> mapOf(Object... objects) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < objects.length; i += 2) {
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public static List<Object> listOf(Object... objects) {
        return new ArrayList<Object>(Arrays.asList(objects));
    }

    public synchronized void push(Map<String, Object> update) {
        mModel.putAll(update);
    }

    public void push(String key, Object value) {
        push(mapOf(key, value));
    }

    public void pushEvent(String event, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put("event", event);
        push(map);
    }
}
