/*
 * Fetches the customer's order history as groups from customer/orders/ with a GET built from all
 * of mParameters. On success it hands a list that is never null to updateResponseObject and echoes
 * the parameters in the result bundle. Subclasses reuse this flow and change only the event type.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.OrdersHistoricGroup;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Requests customer orders
 */
public class CustomerOrdersRequest
        extends
        BaseRequest<GenericResponse<ArrayList<OrdersHistoricGroup>>, ArrayList<OrdersHistoricGroup>> {

    @Override
    protected void callAPIRequest() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Every value must be non-null, since toString is called on it.
        for (String key : mParameters.keySet()) {
            parameters.put(key, mParameters.get(key).toString());
        }
        IOrdersCall api = mRetrofit.create(IOrdersCall.class);

        api.call(parameters).enqueue(mCallback);
    }

    public interface IOrdersCall {
        @GET("customer/orders/")
        Call<GenericResponse<ArrayList<OrdersHistoricGroup>>> call(
                @QueryMap Map<String, String> options);
    }

    @Override
    protected Bundle parseSuccessResponse(
            GenericResponse<ArrayList<OrdersHistoricGroup>> response, Response rawResponse) {
        ArrayList<OrdersHistoricGroup> entity = null;
        if (null != response.getMetadata()) {
            entity = response.getMetadata().getData();
        }

        // A missing metadata block and a null data list both end up as an empty list: metadata
        // null gives entity null, and updateResponseObject receives an empty ArrayList instead.
        updateResponseObject(entity == null ? new ArrayList<OrdersHistoricGroup>() : entity);
        return new Bundle(mParameters);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_ORDERS_EVENT;
    }

}
