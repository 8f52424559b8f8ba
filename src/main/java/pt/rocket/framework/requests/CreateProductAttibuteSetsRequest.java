/*
 * Fetches the attribute sets for the product-creation flow. The category string from the request
 * parameters is sent as a query parameter, and the matching GenericObject list comes back through
 * the shared callback.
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

public class CreateProductAttibuteSetsRequest extends BaseRequest<GenericResponse<ArrayList<GenericObject>>, ArrayList<GenericObject>> {


    @Override
    protected void callAPIRequest() {
        // The category value is read from mParameters when the call is made. Retrofit leaves out a
        // @Query whose value is null, so a missing key sends no category.
        mRetrofit.create(IAttibuteSets.class).call(mParameters.getString("category"))
                .enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_ATTRIBUTE_SETS_EVENT;
    }

    public interface IAttibuteSets {
        @GET("createproduct/dataset/attributesets/")
        Call<GenericResponse<ArrayList<GenericObject>>> call(@Query("category") String category);
    }


}
