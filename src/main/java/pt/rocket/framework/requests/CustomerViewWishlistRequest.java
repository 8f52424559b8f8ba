/*
 * Fetches the customer's wish list from wishlist/viewwishlist/ with a GET whose query string
 * mirrors all of mParameters, and reports it as GET_CUSTOMER_WISHLIST_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Wishlist;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class CustomerViewWishlistRequest extends BaseRequest<GenericResponse<Wishlist>,Wishlist> {

	@Override
	protected void callAPIRequest() {
		HashMap<String, String> parameters = new HashMap<>();
		for (String key : mParameters.keySet()) {
			// String.valueOf accepts null values and turns them into the text "null" instead of
			// failing; a value such as 2 becomes "2".
			parameters.put(key, String.valueOf(mParameters.get(key)));
		}
		IViewWishlist iViewWishlist = mRetrofit.create(IViewWishlist.class);
		iViewWishlist.wishlistWishlist(parameters).enqueue(mCallback);
	}

	public interface IViewWishlist {

		@GET("wishlist/viewwishlist/")
		Call<GenericResponse<Wishlist>> wishlistWishlist(@QueryMap Map<String, String> options);
	}


	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.GET_CUSTOMER_WISHLIST_EVENT;
	}
}
