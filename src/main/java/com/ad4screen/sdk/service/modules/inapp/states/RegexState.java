/*
 * State condition that picks a recorded state by name and tests its identifier against a
 * case-insensitive regular expression. It is stored in JSON as name and regex fields under its
 * class key, and decode builds a new instance from them rather than filling this one.
 */
package com.ad4screen.sdk.service.modules.inapp.states;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegexState extends StateBase {
    public String name;
    public Pattern pattern;

    @Override
    public StateBase parse(String content) throws JSONException {
        return decode(content);
    }

    @Override
    public Object fromJSON(String content) throws JSONException {
        return decode(content);
    }

    public RegexState() {
    }

    /**
     * Pattern.compile throws PatternSyntaxException on an invalid expression, so a bad regex also
     * makes decode fail.
     */
    public RegexState(String name, String pattern) {
        this.name = name;
        // flag 2 is Pattern.CASE_INSENSITIVE
        this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    /**
     * The map lookup and the stored state's own name must both give this name, and the pattern
     * must cover the whole identifier: "home.*" accepts "HomeScreen", but "screen" does not,
     * because matches() allows no partial hit.
     */
    @Override
    public boolean matches(Map<String, SimpleState> states) {
        SimpleState simpleState = states.get(this.name);
        if (simpleState == null) {
            return false;
        }
        if (this.name == null) {
            return false;
        }
        if (!this.name.equals(simpleState.name)) {
            return false;
        }
        if (this.pattern == null) {
            return false;
        }
        return this.pattern.matcher(simpleState.identifier).matches();
    }

    public RegexState decode(String content) throws JSONException {
        JSONObject regexJSON = new JSONObject(content).getJSONObject("com.ad4screen.sdk.service.modules.inapp.model.states.RegexState");
        return new RegexState(regexJSON.getString("name"), regexJSON.getString("regex"));
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject superContainer = new JSONObject();
        JSONObject regexJSON = new JSONObject();
        regexJSON.put("name", this.name);
        regexJSON.put("regex", this.pattern.pattern());
        superContainer.put("com.ad4screen.sdk.service.modules.inapp.model.states.RegexState", regexJSON);
        return superContainer;
    }

    @Override
    public String getClassKey() {
        return "com.ad4screen.sdk.service.modules.inapp.model.states.RegexState";
    }
}
