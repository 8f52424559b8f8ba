/*
 * Stand-in for the push/in-app SDK's purchase, whose library no registry serves: not the real
 * library; an id, a currency code and a total.
 */
package com.ad4screen.sdk.analytics;

public class Purchase {

    private final String mId;
    private final String mCurrency;
    private final double mTotalPrice;

    public Purchase(String id, String currency, double totalPrice) {
        mId = id;
        mCurrency = currency;
        mTotalPrice = totalPrice;
    }
}
