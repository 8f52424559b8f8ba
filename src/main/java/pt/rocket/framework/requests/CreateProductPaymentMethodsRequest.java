/*
 * Fetches the payment methods allowed for the product-creation flow. The attribute_set from the
 * request parameters is sent as a query parameter, and the reply comes back as a
 * DatasetPaymentObject list through the shared callback.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.DatasetPaymentObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CreateProductPaymentMethodsRequest extends BaseRequest<GenericResponse<ArrayList<DatasetPaymentObject>>, ArrayList<DatasetPaymentObject>> {


    @Override
    protected void callAPIRequest() {
        // A missing attribute_set key reads as null, and Retrofit then leaves the query parameter
        // out of the GET.
        mRetrofit.create(IPaymentMethods.class).call(mParameters.getString("attribute_set")).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_PAYMENT_METHODS_EVENT;
    }

    public interface IPaymentMethods {
        @GET("createproduct/dataset/paymentmethods/")
        Call<GenericResponse<ArrayList<DatasetPaymentObject>>> call(@Query("attribute_set") String attributeSet);
    }


}
