// Stand-in for the push SDK's JsonConverter, which no registry serves: reads and writes JSON through the instance
// given, never by looking classes up from their keys.
package com.ad4screen.sdk.common.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter
{
    /**
     * Reads json with the given instance and returns what its fromJSON returns, which may be a new object.
     */
    @SuppressWarnings("unchecked")
    public <T extends JsonReadable> T read(String json, T instance) throws JSONException
    {
        return (T) instance.fromJSON(json);
    }

    /**
     * Returns the object's JSON as a JSONObject, so arrays of written objects can be read back element by element.
     */
    public JSONObject write(JsonWritable object) throws JSONException
    {
        return object.toJSON();
    }
}
