/*
 * Loads seller information with a GET to seller/information/, choosing between two endpoint
 * methods depending on whether a screen_name was supplied.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.SellerInformation;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SellerInformationRequest extends BaseRequest<GenericResponse<SellerInformation>, SellerInformation> {
    @Override
    protected void callAPIRequest() {
        ISellerInformation api = mRetrofit.create(ISellerInformation.class);
        Call<GenericResponse<SellerInformation>> callActive;
        // With screen_name the seller is named in the query; without it, callNoParams requests the
        // same path with no query at all.
        if (mParameters.containsKey("screen_name")) {
            callActive = api.call(mParameters.getString("screen_name"));
        } else {
            callActive = api.callNoParams();
        }
        // Whichever call was chosen is enqueued once, and the reply reaches mCallback as
        // GET_SELLER_INFO.
        callActive.enqueue(mCallback);
    }


    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.GET_SELLER_INFO;
    }

    public interface ISellerInformation {
        @GET("seller/information/")
        Call<GenericResponse<SellerInformation>> call(@Query("screen_name")
                                                      String screenName);

        @GET("seller/information/")
        Call<GenericResponse<SellerInformation>> callNoParams();
    }
}
