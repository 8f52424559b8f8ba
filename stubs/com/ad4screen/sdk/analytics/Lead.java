/*
 * Stand-in for the push/in-app SDK's lead, whose library no registry serves: not the real library;
 * a label and a value.
 */
package com.ad4screen.sdk.analytics;

public class Lead {

    private final String mLabel;
    private final String mValue;

    public Lead(String label, String value) {
        mLabel = label;
        mValue = value;
    }
}
