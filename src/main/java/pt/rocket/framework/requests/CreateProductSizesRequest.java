/*
 * Fetches the size options for one attribute set with a GET whose single query parameter is the
 * request's attribute_set argument, and returns a list of DatasetObject.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.DatasetObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CreateProductSizesRequest extends BaseRequest<GenericResponse<ArrayList<DatasetObject>>, ArrayList<DatasetObject>> {
    public interface IProductSizes {
        @GET("createproduct/dataset/sizes/")
        Call<GenericResponse<ArrayList<DatasetObject>>> call(@Query("attribute_set") String attribute_set);
    }

    @Override
    protected void callAPIRequest() {
        // If attribute_set is absent, getString yields null and Retrofit leaves a null @Query
        // value out, so the request is sent without the filter.
        mRetrofit.create(IProductSizes.class).call(mParameters.getString("attribute_set")).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_SIZES_EVENT;
    }

}
