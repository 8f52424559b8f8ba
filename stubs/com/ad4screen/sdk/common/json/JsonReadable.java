// Stand-in for the push SDK's JsonReadable, which no registry serves: an object that reads itself from the JSON
// stored under its class key.
package com.ad4screen.sdk.common.json;

import org.json.JSONException;

public interface JsonReadable
{
    /**
     * @return the object read, which may be this instance or a new one
     */
    Object fromJSON(String json) throws JSONException;

    String getClassKey();
}
