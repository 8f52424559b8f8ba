/*
 * Keeps a list of nested events and turns it into, and back from, a JSON array stored under a
 * class key. parse and fromJSON both lead to decode, which sends each array entry through the
 * generic event type, so an entry may be a coded event or another composite. toJSON writes each
 * nested event through the converter under this instance's own key, and composites report no code
 * or value.
 */
package com.ad4screen.sdk.service.modules.inapp.events.composite;

import com.ad4screen.sdk.common.json.JsonConverter;
import com.ad4screen.sdk.service.modules.inapp.model.events.EventBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CompositeEvent extends EventBase {
    protected List<EventBase> events;

    @Override
    public EventBase parse(String value) throws JSONException {
        return decode(value);
    }

    @Override
    public Object fromJSON(String value) throws JSONException {
        return decode(value);
    }

    public CompositeEvent() {
    }

    public CompositeEvent(List<EventBase> events) {
        this.events = events;
    }

    /**
     * Checks both variant keys in turn; if both arrays exist, their entries are merged, first key
     * first, and this object is returned either way.
     */
    public CompositeEvent decode(String value) throws JSONException {
        CompositeEvent[] instances = {new AllCompositeEvent(), new AnyCompositeEvent()};
        JsonConverter converter = new JsonConverter();
        JSONObject root = new JSONObject(value);
        // A new list per call means a second decode replaces, rather than extends, the earlier
        // entries.
        this.events = new ArrayList();
        for (int i = 0; i < 2; i++) {
            CompositeEvent event = instances[i];
            if (!root.isNull(event.getClassKey())) {
                JSONArray eventArray = root.getJSONArray(event.getClassKey());
                for (int j = 0; j < eventArray.length(); j++) {
                    JSONObject eventJson = eventArray.getJSONObject(j);
                    // Each nested entry is read through the generic event type, which picks the concrete one
                    this.events.add(converter.read(eventJson.toString(), new EventBase()));
                }
            }
        }
        return this;
    }

    /**
     * Requires events to be set by decode or by the list constructor; an empty list writes an
     * empty array under the key.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JsonConverter converter = new JsonConverter();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (EventBase event : this.events) {
            array.put(converter.write(event));
        }
        json.put(getClassKey(), array);
        return json;
    }

    @Override
    public Long getCode() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    public List<EventBase> getEvents() {
        return this.events;
    }
}
