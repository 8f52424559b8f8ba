/*
 * Requests the shipping methods offered for a product being created, copying request arguments
 * into query-string entries. Without attribute_set the GET goes out with an empty query. With it,
 * the query carries measure, price range, region, city, an optional district and every payment
 * method, and the list of DatasetShippingObject comes back through the inherited callback.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.DatasetPaymentObject;
import pt.rocket.view.objects.DatasetShippingObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class CreateProductShippingMethodsRequest extends BaseRequest<GenericResponse<ArrayList<DatasetShippingObject>>, ArrayList<DatasetShippingObject>> {
    public interface IShippingMethods {
        @GET("createproduct/dataset/shippingmethods/")
        Call<GenericResponse<ArrayList<DatasetShippingObject>>> call(@QueryMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        HashMap<String, String> searchMap = new HashMap<String, String>();
        // attribute_set switches the whole filter on. Retrofit's QueryMap rejects null values, so
        // when attribute_set is present every key copied below except the district must also be
        // present.
        if(mParameters.containsKey("attribute_set")){
            searchMap.put("attribute_set", mParameters.getString("attribute_set"));
            searchMap.put("measure_type", mParameters.getString("measure_type"));
            searchMap.put("measure_value", mParameters.getString("measure_value"));
            searchMap.put("fk_customer_address_region", mParameters.getString("fk_customer_address_region"));
            searchMap.put("fk_customer_address_city", mParameters.getString("fk_customer_address_city"));
            searchMap.put("min_price", mParameters.getString("min_price"));
            searchMap.put("max_price", mParameters.getString("max_price"));
            int i = 0;
            // Payment methods become indexed keys, so payment keys 3 and 7 give
            // payment_methods[0]=3 and payment_methods[1]=7. The list must be present, because
            // iterating a null list throws.
            for(DatasetPaymentObject payment: mParameters.<DatasetPaymentObject>getParcelableArrayList("payment_methods")){
                searchMap.put("payment_methods[" + (i++) + "]", String.valueOf(payment.getKey()));
            }
            // The district is optional and is added only when it is non-null, which keeps a null
            // value out of the query map.
            if(null != mParameters.getString("fk_customer_address_district")){
                searchMap.put("fk_customer_address_district", mParameters.getString("fk_customer_address_district"));
            }
        }
        mRetrofit.create(IShippingMethods.class).call(searchMap).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_SHIPPING_METHODS_EVENT;
    }
}
