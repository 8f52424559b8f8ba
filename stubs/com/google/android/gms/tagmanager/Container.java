/*
 * Stand-in for Google Tag Manager's container, which no registry serves: not the real library;
 * only its id.
 */
package com.google.android.gms.tagmanager;

public class Container {

    private final String mContainerId;

    Container(String containerId) {
        mContainerId = containerId;
    }

    public String getContainerId() {
        return mContainerId;
    }
}
