// Stand-in for the push SDK's BundleDeserializer, which no registry serves: turns a JSON object of extras into a
// Bundle, nested objects becoming nested Bundles.
package com.ad4screen.sdk.common.json.adapters;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleDeserializer
{
    public Bundle parseBundle(String json) throws JSONException
    {
        return toBundle(new JSONObject(json));
    }

    private Bundle toBundle(JSONObject json) throws JSONException
    {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject)
            {
                bundle.putBundle(key, toBundle((JSONObject) value));
            }
            else if (value instanceof Boolean)
            {
                bundle.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Integer)
            {
                bundle.putInt(key, (Integer) value);
            }
            else if (value instanceof Long)
            {
                bundle.putLong(key, (Long) value);
            }
            else if (value instanceof Double)
            {
                bundle.putDouble(key, (Double) value);
            }
            else
            {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
