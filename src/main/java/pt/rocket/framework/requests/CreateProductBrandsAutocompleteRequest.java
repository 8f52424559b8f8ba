/*
 * Looks up brand suggestions while a product is being created. The search_brand text from the
 * request parameters is sent as a query, and the matching DatasetObject list comes back through
 * the shared callback.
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

public class CreateProductBrandsAutocompleteRequest extends BaseRequest<GenericResponse<ArrayList<DatasetObject>>, ArrayList<DatasetObject>> {


    @Override
    protected void callAPIRequest() {
        // Retrofit leaves out a null search_brand query. An empty string is still sent as an empty
        // parameter.
        mRetrofit.create(IBrandsAutocomplete.class)
                .call(mParameters.getString("search_brand"))
                .enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_BRANDS_AUTOCOMPLETE;
    }

    public interface IBrandsAutocomplete {
        @GET("createproduct/dataset/brandsautocomplete/")
        Call<GenericResponse<ArrayList<DatasetObject>>> call(@Query("search_brand") String searchBrand);
    }


}
