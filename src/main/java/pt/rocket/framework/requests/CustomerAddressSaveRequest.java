/*
 * Saves changes to a customer address by posting the request's form data as url-encoded fields. No
 * payload is parsed, so the callback reports only success or failure, as EDIT_ADDRESS_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CustomerAddressSaveRequest extends BaseRequest<GenericResponse<Void>, Void> {

    public interface IAddressSave {
        @FormUrlEncoded
        @POST("customer/address/save/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        // FieldMap rejects null keys and null values, so getFormData must contain none.
        Call<GenericResponse<Void>> call = mRetrofit.create(IAddressSave.class).call(getFormData());
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.EDIT_ADDRESS_EVENT;
    }

}
