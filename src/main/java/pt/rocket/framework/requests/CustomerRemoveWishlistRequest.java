/*
 * Removes an item from the customer's wish list by posting the url-encoded form data to
 * wishlist/removewishlist/. The response body is typed Void, so only the envelope and status carry
 * a result, reported as REMOVE_ITEM_FROM_WISHLIST_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Request to remove an article from customer's wish list
 */
public class CustomerRemoveWishlistRequest extends
		BaseRequest<GenericResponse<Void>, Void> {

	@Override
	protected void callAPIRequest() {
		IRemoveWishlist iRemoveWishlist = mRetrofit.create(IRemoveWishlist.class);
		// The form data is sent as it is, with nothing added or removed here.
		iRemoveWishlist.call(getFormData()).enqueue(mCallback);
	}

	public interface IRemoveWishlist {
		@FormUrlEncoded
        @POST("wishlist/removewishlist/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> options);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.REMOVE_ITEM_FROM_WISHLIST_EVENT;
    }

}
