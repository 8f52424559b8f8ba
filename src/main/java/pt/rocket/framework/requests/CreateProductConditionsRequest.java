/*
 * Fetches the item conditions for the product-creation flow. The attribute_set value from the
 * request parameters is sent as a query, and the options come back as a GenericObject list through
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

public class CreateProductConditionsRequest extends BaseRequest<GenericResponse<ArrayList<GenericObject>>, ArrayList<GenericObject>> {


    @Override
    protected void callAPIRequest() {
        // Retrofit leaves out a null attribute_set query, so a missing key sends the request
        // without it.
        mRetrofit.create(IConditions.class).call(mParameters.getString("attribute_set")).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_CONDITIONS_EVENT;
    }

    public interface IConditions {
        @GET("createproduct/dataset/conditions/")
        Call<GenericResponse<ArrayList<GenericObject>>> call(@Query("attribute_set") String attributeSet);
    }


}
