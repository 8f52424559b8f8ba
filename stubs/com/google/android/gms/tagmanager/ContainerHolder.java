/*
 * Stand-in for Google Tag Manager's container holder, which no registry serves: not the real
 * library; holds one loaded container.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    private final Container mContainer;

    ContainerHolder(Container container) {
        mContainer = container;
    }

    public Container getContainer() {
        return mContainer;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
