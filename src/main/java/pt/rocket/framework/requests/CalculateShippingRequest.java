/*
 * Asks the server to calculate shipping. The inherited form data is posted URL-encoded, and the
 * answer comes back through the shared callback as a ShippingCalculation under the
 * calculate-shipping event.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.ShippingCalculation;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CalculateShippingRequest extends BaseRequest<GenericResponse<ShippingCalculation>, ShippingCalculation> {


    @Override
    protected void callAPIRequest() {
        // The form data supplies every field of the POST body. enqueue returns at once, and the
        // result reaches mCallback later.
        mRetrofit.create(ICalculateShipping.class).call(getFormData()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.CALCULATE_SHIPPING;
    }

    public interface ICalculateShipping {
        @POST("catalog/shippingcalculator/")
        @FormUrlEncoded
        Call<GenericResponse<ShippingCalculation>> call(@FieldMap Map<String, String> formData);
    }

}
