/*
 * Shared base of the all and any state conditions: holds the nested states and maps them to and
 * from a JSON array under a class key. parse reads arrays under both variant keys and routes every
 * entry through the generic state type, so composites can nest inside composites. toJSON writes
 * each nested state through the converter under this instance's key.
 */
package com.ad4screen.sdk.service.modules.inapp.states.composite;

import com.ad4screen.sdk.common.json.JsonConverter;
import com.ad4screen.sdk.service.modules.inapp.states.SimpleState;
import com.ad4screen.sdk.service.modules.inapp.states.StateBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositeState extends StateBase {
    private JsonConverter converter = new JsonConverter();
    public List<StateBase> states = new ArrayList();

    @Override
    public Object fromJSON(String content) throws JSONException {
        return parse(content);
    }

    /**
     * Entries are appended to the existing list, which is never cleared, so parsing twice into one
     * object keeps both sets. Arrays under both keys merge, with the all-key entries first.
     */
    @Override
    public StateBase parse(String content) throws JSONException {
        CompositeState[] instances = {new AllState(), new AnyState()};
        JSONObject json = new JSONObject(content);
        for (int i = 0; i < 2; i++) {
            CompositeState compositeState = instances[i];
            if (!json.isNull(compositeState.getClassKey())) {
                JSONArray stateArray = json.getJSONArray(compositeState.getClassKey());
                for (int j = 0; j < stateArray.length(); j++) {
                    JSONObject stateJson = stateArray.getJSONObject(j);
                    // Each nested entry is read through the generic state type, which picks the concrete one
                    this.states.add(this.converter.read(stateJson.toString(), new StateBase()));
                }
            }
        }
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (StateBase state : this.states) {
            array.put(this.converter.write(state));
        }
        json.put(getClassKey(), array);
        return json;
    }

    @Override
    public String getClassKey() {
        return null;
    }

    @Override
    public boolean matches(Map<String, SimpleState> states) {
        return false;
    }
}
