/*
 * Stand-in for the push/in-app SDK's application class, whose library no registry serves: not the
 * real library; it runs the app's start and end hooks and starts nothing else.
 */
package com.ad4screen.sdk;

import android.app.Application;

public class A4SApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        onApplicationCreate();
    }

    @Override
    public void onTerminate() {
        onApplicationTerminate();
        super.onTerminate();
    }

    public void onApplicationCreate() {
    }

    public void onApplicationTerminate() {
    }
}
