/*
 * Reuses the whole order request, with the same customer/orders/ GET and parsing, and differs only
 * in reporting its result as GET_CUSTOMER_PURCHASES_ORDERS_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.utils.EventType;

/**
 * Requests customer orders purchases
 */
public class CustomerOrdersPurchasesRequest extends CustomerOrdersRequest {
    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_PURCHASES_ORDERS_EVENT;
    }

}
