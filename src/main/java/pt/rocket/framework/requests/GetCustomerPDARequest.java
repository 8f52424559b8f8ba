/*
 * Fetches the customer's PDA order history with a GET to customer/pdaorders/. Every prepared
 * parameter is forwarded as a query parameter, and the result is reported under
 * GET_CUSTOMER_PDA_ORDERS. The success bundle carries the request parameters rather than the
 * parsed OrdersHistoricGroup.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.OrdersHistoricGroup;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class GetCustomerPDARequest extends BaseRequest<GenericResponse<OrdersHistoricGroup>, OrdersHistoricGroup> {

    @Override
    protected void callAPIRequest() {
        final IPDACall api = mRetrofit.create(IPDACall.class);
        HashMap<String, String> params = new HashMap<String, String>();
        // Each parameter value becomes a string through toString; for example, an int 2 becomes
        // "2". Every value in the bundle must therefore be non-null, or the loop throws.
        for (String key : mParameters.keySet())
            params.put(key, mParameters.get(key).toString());
        api.call(params).enqueue(mCallback);
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<OrdersHistoricGroup> response, Response rawResponse) {
        // Returns a copy, so later changes to mParameters do not affect the delivered bundle.
        return new Bundle(mParameters);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_PDA_ORDERS;
    }

    public interface IPDACall {
        @GET("customer/pdaorders/")
        Call<GenericResponse<OrdersHistoricGroup>> call(@QueryMap Map<String, String> args);
    }
}
