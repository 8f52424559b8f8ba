// Stand-in for the push SDK's PushModule, which no registry serves: the interface of the module that registers for
// push, receives push messages and shows their notifications.
package com.ad4screen.sdk.service.modules.push;

import android.os.Bundle;

import com.ad4screen.sdk.common.push.PushFormat;

public interface PushModule
{
    void onInit();

    void updateRegistration(Bundle pushRegistrationInfo);

    void handleMessage(Bundle message);

    void openedPush(Bundle additionalInfo);

    void closedPush(Bundle additionalInfo);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setFormat(PushFormat format);

    void onStop();

    /**
     * @return the registration token, or null if there is none
     */
    String getPushToken();

    void setNotificationClientCreatorClassName(String className);
}
