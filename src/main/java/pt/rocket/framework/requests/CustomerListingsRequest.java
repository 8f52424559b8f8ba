/*
 * Fetches groups of listings from customer/listings/ with a GET built from mParameters. On success
 * each group updates its listing item types before the list is handed to updateResponseObject. The
 * success bundle repeats the request parameters.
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
import pt.rocket.view.objects.ListingsGroup;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class CustomerListingsRequest
        extends
        BaseRequest<GenericResponse<ArrayList<ListingsGroup>>, ArrayList<ListingsGroup>> {

    @Override
    protected void callAPIRequest() {
        HashMap<String, String> parameters = new HashMap<>();
        for (String key : mParameters.keySet()) {
            // toString is called on every value, so each entry in mParameters must be non-null.
            parameters.put(key, mParameters.get(key).toString());
        }

        ICustomerListing api = mRetrofit
                .create(ICustomerListing.class);

        api.call(parameters).enqueue(mCallback);

    }

    @Override
    protected Bundle parseSuccessResponse(
            GenericResponse<ArrayList<ListingsGroup>> response, Response rawResponse) {
        ArrayList<ListingsGroup> data = response.getMetadata().getData();

        /*
         * Updating listings item types
         */
        for (ListingsGroup listingsGroup : data) {
            // Types are updated first, so updateResponseObject receives groups that already hold
            // the updated items.
            listingsGroup.updateListingItemTypes();
        }

        updateResponseObject(data);

        // The result bundle is a new Bundle built from mParameters, carrying the request
        // parameters back with the result.
        return new Bundle(mParameters);
    }


    public interface ICustomerListing {
		@GET("customer/listings/")
		Call<GenericResponse<ArrayList<ListingsGroup>>> call(
                @QueryMap Map<String, String> options);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_LISTINGS_EVENT;
    }

}
