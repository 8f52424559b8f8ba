/*
 * Requests one page of the full product catalog. callAPIRequest builds a Retrofit client for
 * IAllProducts and sends the inherited map parameters as the query string. The reply goes to the
 * shared callback and is reported under the products event.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.GenericCatalogPage;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class AllProductsRequest extends BaseRequest<BaseResponse<GenericCatalogPage>, GenericCatalogPage> {


    @Override
    protected void callAPIRequest() {
        // Each entry of the map becomes one query parameter on the GET. enqueue returns at once,
        // and the result arrives later through mCallback.
        mRetrofit.create(IAllProducts.class).call(getMapParameters()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_PRODUCTS_EVENT;
    }

    public interface IAllProducts {
        @GET("all-products/")
        Call<BaseResponse<GenericCatalogPage>> call(@QueryMap Map<String, String> formData);
    }
}
