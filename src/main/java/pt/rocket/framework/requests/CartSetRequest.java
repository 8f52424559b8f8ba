/*
 * Sends the cart to the server either as a fresh set or as a change. prepareRequest must run
 * first, because it reads the action type that callAPIRequest later switches on to choose the
 * endpoint. Both endpoints take the same URL-encoded form data and return a CartOrder under the
 * set-cart event.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.CartOrder;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CartSetRequest extends BaseRequest<GenericResponse<CartOrder>, CartOrder> {
    /**
     * The per-product key patterns take the product index: String.format(PRODUCT_SKU, 2) gives
     * products[2][sku], and PRODUCT_QUANTITY gives products[2][quantity].
     */
    public static String PRODUCT_SKU = "products[%d][sku]";
    public static String PRODUCT_QUANTITY = "products[%d][quantity]";
    public static String PRODUCT_SHIPPING = "products[%d][shipping_method_id]";
    public static String ADDRESS_ID = "address_id";
    public static String PAYMENT_METHOD_ID = "payment_method_id";
    public static String PICKUP_STATION_ID = "pickup_station_id";
    public static String PICKUP_STATION_CITY_ID = "pickup_station_city_id";
    public static String VOUCHER = "voucher_code";
    private ActionTypes mAction;

    @Override
    protected void callAPIRequest() {
        ISetCart cart = mRetrofit.create(ISetCart.class);
        // mAction is assigned only in prepareRequest. Switching on a null enum throws a
        // NullPointerException, so the call order matters.
        switch (mAction) {
            case SET:
                cart.set(getFormData()).enqueue(mCallback);
                break;
            case CHANGE:
                cart.change(getFormData()).enqueue(mCallback);
                break;
        }
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        // action_type holds the enum ordinal: 0 picks SET and 1 picks CHANGE. A missing key reads
        // as 0, so it picks SET, and any other number throws ArrayIndexOutOfBoundsException.
        mAction = ActionTypes.values()[parameters.getInt("action_type")];
        return super.prepareRequest(parameters);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.SET_CART;
    }


    public interface ISetCart {
        @POST("cart/set/")
        @FormUrlEncoded
        Call<GenericResponse<CartOrder>> set(@FieldMap Map<String, String> parameters);

        @POST("cart/change/")
        @FormUrlEncoded
        Call<GenericResponse<CartOrder>> change(@FieldMap Map<String, String> parameters);
    }

    /**
     * The ordinals travel through the bundle, so reordering these constants changes which endpoint
     * a stored number selects.
     */
    public enum ActionTypes {SET, CHANGE}

}
