/*
 * Rebuilds an Intent from JSON that nests, under the "android.content.Intent" key, an
 * intent-scheme URI string and a serialized extras string. fromJSON hands off to parseIntent,
 * which parses the URI first and then decodes the extras through BundleDeserializer and merges
 * them in. A malformed URI is only logged and makes the result null, while a missing key throws
 * JSONException.
 */
package com.ad4screen.sdk.common.json.adapters;

import android.content.Intent;
import android.os.Bundle;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.json.adapters.base.JsonAdapter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentDeserializer extends JsonAdapter {

    private final String className = "android.content.Intent";
    private final String uriKey = "uri";
    private final String extrasKey = "extras";

    @Override
    public Object fromJSON(String json) throws JSONException {
        return parseIntent( json );
    }

    public Intent parseIntent( String json ) throws JSONException {
        JSONObject classElement = new JSONObject( json );
        JSONObject intentElement = classElement.getJSONObject( className );
        Intent parsedIntent = null;
        try{
            parsedIntent = Intent.parseUri( intentElement.getString( uriKey ), Intent.URI_INTENT_SCHEME );
            Bundle extras = new BundleDeserializer().parseBundle( intentElement.getString( extrasKey ) );
            parsedIntent.putExtras( extras );
        }catch(URISyntaxException e){
            // The extras are skipped here as well, because the bundle is parsed only after the URI
            // succeeds.
            Log.internal("IntentDeserializer|URI is invalid",e);
        }

        return parsedIntent;
    }

    public String getClassKey() {
        return className;
    }
}
