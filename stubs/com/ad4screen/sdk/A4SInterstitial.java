// Stand-in for the push SDK's A4SInterstitial, which no registry serves: builds the intent that shows a rich push,
// here a VIEW of the rich push page carrying the push payload.
package com.ad4screen.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ad4screen.sdk.model.display.RichPush;

public final class A4SInterstitial
{
    private A4SInterstitial()
    {
    }

    /**
     * @param displayMode how the SDK's own interstitial screen would lay the page out; a VIEW intent has no such mode
     */
    public static Intent build(Context context, int displayMode, RichPush richPush, Bundle payload)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(richPush.getUrl()));
        intent.putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload);
        return intent;
    }
}
