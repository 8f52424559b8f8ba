package pt.rocket.view.utils;

import java.util.concurrent.ConcurrentHashMap;

import pt.rocket.framework.utils.EventType;

/**
 * Times requests for the network monitoring: start is called when a request is sent, stop when
 * its answer or failure arrives, both with the request's MD5 key.
 */
public class Chronograph {

    private static final ConcurrentHashMap<String, Item> sItems = new ConcurrentHashMap<>();

    /**
     * Start and end of one request, in milliseconds since the epoch.
     */
    public static class Item {
        public final EventType eventType;
        public final long start;
        public long end;

        Item(EventType eventType, long start) {
            this.eventType = eventType;
            this.start = start;
        }
    }

    /**
     * Starts timing the request with this key; a request started again restarts its timing.
     */
    public static void start(String md5, EventType eventType) {
        sItems.put(md5, new Item(eventType, System.currentTimeMillis()));
    }

    /**
     * Stops timing the request with this key and returns its item, or null if it was never
     * started (or was already stopped).
     */
    public static Item stop(String md5) {
        Item item = sItems.remove(md5);
        if (item != null) {
            item.end = System.currentTimeMillis();
        }
        return item;
    }
}
