/*
 * Posts a new wishlist status to wishlist/edit/ as a form field, enqueues the call on mCallback,
 * and reports EDIT_WISHLIST_EVENT. A success returns no data bundle, because the reply carries a
 * Void payload.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.Response;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Edit the status of the wishlist
 */
public class WishlistEditRequest extends BaseRequest<BaseResponse<Void>,Void> {
    @Override protected void callAPIRequest() {
        IEditWishlist apiService = mRetrofit.create(IEditWishlist.class);
        // The "status" string from mParameters is sent as it is, and a missing key gives null.
        apiService.call(mParameters.getString("status")).enqueue(mCallback);
    }

    @NonNull @Override public EventType getEventType() {
        return EventType.EDIT_WISHLIST_EVENT;
    }

    @Nullable @Override
    protected Bundle parseSuccessResponse(final BaseResponse<Void> baseResponse, final Response response) {
        return null;
    }

    public interface IEditWishlist {
        @FormUrlEncoded @POST("wishlist/edit/")
        Call<BaseResponse<Void>> call(@Field("status") String status);
    }
}
