/*
 * Records a state as a name and an identifier, and also serves as a condition that matches a
 * recorded state with the same name and an identifier equal apart from case. In JSON the
 * identifier sits under id, inside a key ending in State. decode fills this instance and returns
 * it.
 */
package com.ad4screen.sdk.service.modules.inapp.states;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleState extends StateBase {
    public String identifier;
    public String name;

    @Override
    public StateBase parse(String content) throws JSONException {
        return decode(content);
    }

    @Override
    public Object fromJSON(String content) throws JSONException {
        return decode(content);
    }

    public SimpleState() {
    }

    public SimpleState(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    /**
     * The map is keyed by state name. A missing entry, a null name or identifier here, or a stored
     * state whose own name differs all give false. For example, identifier "Home" matches a stored
     * "HOME".
     */
    @Override
    public boolean matches(Map<String, SimpleState> states) {
        SimpleState state = states.get(this.name);
        if (state == null) {
            return false;
        }
        if (this.name == null || this.identifier == null) {
            return false;
        }
        if (!this.name.equals(state.name)) {
            return false;
        }
        return this.identifier.equalsIgnoreCase(state.identifier);
    }

    public SimpleState decode(String content) throws JSONException {
        JSONObject superContainer = new JSONObject(content);
        JSONObject stateJson = superContainer.getJSONObject("com.ad4screen.sdk.service.modules.inapp.model.states.State");
        this.name = stateJson.getString("name");
        this.identifier = stateJson.getString("id");
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject superContainer = new JSONObject();
        JSONObject content = new JSONObject();
        content.put("name", this.name);
        content.put("id", this.identifier);
        superContainer.put("com.ad4screen.sdk.service.modules.inapp.model.states.State", content);
        return superContainer;
    }

    @Override
    public String getClassKey() {
        return "com.ad4screen.sdk.service.modules.inapp.model.states.State";
    }
}
