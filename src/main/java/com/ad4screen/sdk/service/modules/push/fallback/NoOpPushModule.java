/*
 * Every void method has an empty body, so registration, messages, open/close events, format and
 * creator settings are all ignored, while only the two getters return fixed values.
 */
package com.ad4screen.sdk.service.modules.push.fallback;

import android.os.Bundle;

import com.ad4screen.sdk.common.push.PushFormat;
import com.ad4screen.sdk.service.modules.push.PushModule;

/**
 * Push module that does nothing; push is reported as disabled and no token is available.
 */
public class NoOpPushModule implements PushModule
{

    @Override
    public void onInit()
    {
    }

    @Override
    public void updateRegistration(Bundle pushRegistrationInfo)
    {
    }

    /**
     * Incoming message bundles are dropped without being read.
     */
    @Override
    public void handleMessage(Bundle apsStruct)
    {
       
    }

    @Override
    public void openedPush(Bundle additionalInfo)
    {
    }

    @Override
    public void closedPush(Bundle additionalInfo)
    {
    }
    
    @Override
    public boolean isEnabled()
    {
        // Stays false even after setEnabled(true), because setEnabled stores nothing.
        return false;
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
    }
    
    @Override
    public void setFormat(PushFormat format)
    {
    }
    

    @Override
    public void onStop()
    {
    }

    @Override
    public String getPushToken()
    {
        // Callers always get null, so any code using the token must handle its absence.
        return null;
    }

    @Override
    public void setNotificationClientCreatorClassName(String notificationClientCreatorClassName)
    {
    }
}
