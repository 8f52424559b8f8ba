/*
 * Rebuilds FrameLayout.LayoutParams from JSON nested under the
 * "android.widget.FrameLayout.LayoutParameters" key. parseParams builds the params from width,
 * height and gravity, then applies the left, top, right and bottom margins. On API 17 and later it
 * also applies layout direction and the start and end margins. Every value is read with getInt, so
 * a missing or non-numeric key throws JSONException instead of falling back to a default.
 */
package com.ad4screen.sdk.common.json.adapters;

import android.annotation.SuppressLint;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.widget.FrameLayout.LayoutParams;

import com.ad4screen.sdk.common.json.adapters.base.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutParamsDeserializer extends JsonAdapter{

    private final String classKey = "android.widget.FrameLayout.LayoutParameters";

    private final String widthKey = "width";
    private final String heightKey = "height";
    private final String gravityKey = "gravity";

    private final String bottomKey = "bottom";
    private final String leftKey = "left";
    private final String rightKey = "right";
    private final String topKey = "top";

    private final String directionKey = "direction";
    private final String endKey = "end";
    private final String startKey = "start";

    @Override
    public Object fromJSON( String json ) throws JSONException {
        return parseParams( json );
    }

    @SuppressLint( "NewApi" )
    public LayoutParams parseParams(String json ) throws JSONException {

        JSONObject classElement = new JSONObject( json );
        JSONObject dataElement = classElement.getJSONObject( classKey );

        // Width and height can hold the size constants as well as pixel values; for example, -1
        // gives MATCH_PARENT and -2 gives WRAP_CONTENT.
        LayoutParams parsedParams = new LayoutParams( dataElement.getInt( widthKey ), dataElement.getInt( heightKey ), dataElement.getInt( gravityKey ) );
        parsedParams.setMargins( dataElement.getInt( leftKey ), dataElement.getInt( topKey ), dataElement.getInt( rightKey ), dataElement.getInt( bottomKey ) );
        // Below API 17 the direction, end and start keys are never read, so they may be absent
        // there; this check is why the NewApi lint warning is suppressed.
        if(VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1){
            parsedParams.setLayoutDirection( dataElement.getInt( directionKey ) );
            parsedParams.setMarginEnd( dataElement.getInt( endKey ) );
            parsedParams.setMarginStart( dataElement.getInt( startKey ) );
        }
        return parsedParams;
    }

    public String getClassKey() {
        return classKey;
    }
}
