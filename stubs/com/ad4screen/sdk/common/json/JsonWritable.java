// Stand-in for the push SDK's JsonWritable, which no registry serves: an object that writes itself as JSON under its
// class key.
package com.ad4screen.sdk.common.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable
{
    JSONObject toJSON() throws JSONException;

    String getClassKey();
}
