/*
 * Checks the current cart with the server. The inherited form data, keyed per product with
 * PRODUCT_INDEX, is posted URL-encoded, and the refreshed list of cart products comes back through
 * the shared callback.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.ProductCartObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CartRefreshRequest extends BaseRequest<GenericResponse<ArrayList<ProductCartObject>>, ArrayList<ProductCartObject>> {
    /**
     * A format pattern for per-product form keys: String.format(PRODUCT_INDEX, 0) gives
     * products[0].
     */
    public static String PRODUCT_INDEX = "products[%d]";

    @Override
    protected void callAPIRequest() {
        // The keys in the form data must already follow the products[n] pattern, since they are
        // posted unchanged as form fields.
        mRetrofit.create(IRefreshCart.class).call(getFormData()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.REFRESH_CART;
    }


    public interface IRefreshCart {
        @FormUrlEncoded
        @POST("cart/check/")
        Call<GenericResponse<ArrayList<ProductCartObject>>> call(@FieldMap Map<String, String> parameters);
    }

}
