/*
 * Fetches one ListingItem from customer/listing/ with a GET whose query string is built from every
 * entry in mParameters, and reports it as GET_CUSTOMER_LISTING_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Products.ListingItem;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class CustomerListingRequest extends
		BaseRequest<GenericResponse<ListingItem>, ListingItem> {

	@Override
	protected void callAPIRequest() {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Each value is converted with String.valueOf, so a null value is sent as the text "null"
		// and a number such as 5 as "5".
		for (String key : mParameters.keySet()) {
			parameters.put(key, String.valueOf(mParameters.get(key)));
		}
		ICustomerListing iCustomerListing = mRetrofit
				.create(ICustomerListing.class);

		iCustomerListing.call(parameters).enqueue(mCallback);

	}

	public interface ICustomerListing {
		@GET("customer/listing/")
		Call<GenericResponse<ListingItem>> call(
                @QueryMap Map<String, String> options);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_LISTING_EVENT;
    }

}
