/*
 * Generic entry point for reading any state from JSON, and a fallback condition that never
 * matches. parse tries the regex, simple, all and any state types in that order and lets the
 * converter read the content into the first one whose class key is present.
 */
package com.ad4screen.sdk.service.modules.inapp.states;

import com.ad4screen.sdk.common.json.JsonReadable;
import com.ad4screen.sdk.common.json.JsonWritable;
import com.ad4screen.sdk.common.json.JsonConverter;
import com.ad4screen.sdk.service.modules.inapp.states.composite.AllState;
import com.ad4screen.sdk.service.modules.inapp.states.composite.AnyState;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StateBase implements JsonReadable, JsonWritable {
    private JsonConverter converter = new JsonConverter();

    @Override
    public Object fromJSON(String content) throws JSONException {
        return parse(content);
    }

    public StateBase parse(String content) throws JSONException {
        StateBase[] instances = {new RegexState(), new SimpleState(), new AllState(), new AnyState()};
        JSONObject json = new JSONObject(content);
        // The first state type whose class key is present reads the content
        for (int i = 0; i < 4; i++) {
            StateBase stateBase = instances[i];
            if (!json.isNull(stateBase.getClassKey())) {
                return this.converter.read(json.toString(), stateBase);
            }
        }
        // When no known key is found, this bare object is returned; its matches gives false and
        // its toJSON gives null.
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }

    @Override
    public String getClassKey() {
        return null;
    }

    public boolean matches(Map<String, SimpleState> states) {
        return false;
    }
}
