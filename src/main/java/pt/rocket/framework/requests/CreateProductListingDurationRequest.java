/*
 * Fetches the listing-duration options for the product-creation flow. The attribute_set from the
 * request parameters is sent as a query parameter, and the options come back as a GenericObject
 * list through the shared callback.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.GenericObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CreateProductListingDurationRequest extends BaseRequest<GenericResponse<ArrayList<GenericObject>>, ArrayList<GenericObject>> {


    @Override
    protected void callAPIRequest() {
        // The value is read from mParameters when the call is made. Retrofit omits the query
        // entirely when the value is null.
        mRetrofit.create(IListingDuration.class).call(mParameters.getString("attribute_set"))
                .enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_LISTING_DURATION_EVENT;
    }

    public interface IListingDuration {
        @GET("createproduct/dataset/listingduration/")
        Call<GenericResponse<ArrayList<GenericObject>>> call(@Query("attribute_set") String attributeSet);
    }


}
