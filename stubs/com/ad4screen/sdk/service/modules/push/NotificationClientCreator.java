// Stand-in for the push SDK's NotificationClientCreator, which no registry serves: the app's hook that chooses the
// activity a notification click opens.
package com.ad4screen.sdk.service.modules.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface NotificationClientCreator
{
    /**
     * @return the intent for a click on the notification body, or null for the SDK's default
     */
    Intent getMainIntent(Context context, Bundle payload);

    /**
     * @return the intent for a click on button number {@code button}, or null for the SDK's default
     */
    Intent getIntentForButton(Context context, int button, Bundle payload);
}
