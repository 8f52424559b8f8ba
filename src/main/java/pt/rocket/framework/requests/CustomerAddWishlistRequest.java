/*
 * Adds items to the wishlist by posting the request's form data as url-encoded fields. The
 * response has no payload, so only success or failure reaches the callback, as
 * ADD_ITEMS_TO_WISHLIST_EVENT.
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

public class CustomerAddWishlistRequest extends BaseRequest<GenericResponse<Void>, Void> {

    public interface IAddWishlist {
        @FormUrlEncoded
        @POST("wishlist/addwishlist/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        // Retrofit's FieldMap rejects null keys and null values, so every entry returned by
        // getFormData must be non-null.
        Call<GenericResponse<Void>> call = mRetrofit.create(IAddWishlist.class).call(getFormData());
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.ADD_ITEMS_TO_WISHLIST_EVENT;
    }

}
