// Stand-in for the push SDK's InAppCheck, which no registry serves: one condition an in-app message must meet to be
// shown. The engine calls initialize before a round of checks, check per message and tracker, onShown after a display.
package com.ad4screen.sdk.service.modules.inapp.checks;

import android.content.Context;

import com.ad4screen.sdk.service.modules.inapp.MessageBox;
import com.ad4screen.sdk.service.modules.inapp.model.DisplayInfos;
import com.ad4screen.sdk.service.modules.inapp.model.GlobalCapping;
import com.ad4screen.sdk.service.modules.inapp.model.InAppMessage;

public interface InAppCheck
{
    void initialize(Context context, MessageBox messageBox);

    /**
     * @return true if the message may be shown for this tracker
     */
    boolean check(GlobalCapping globalCapping, InAppMessage inApp, DisplayInfos displayInfos);

    void onShown(InAppMessage inApp, DisplayInfos displayInfos);

    String getName();
}
