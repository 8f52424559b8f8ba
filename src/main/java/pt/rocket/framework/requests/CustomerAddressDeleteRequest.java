package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CustomerAddressDeleteRequest extends BaseRequest<GenericResponse<Void>, Void> {

    public interface IAddressDelete {
        @FormUrlEncoded
        @POST("customer/address/delete/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        Call<GenericResponse<Void>> call = mRetrofit.create(IAddressDelete.class).call(getFormData());
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.DELETE_ADDRESS_EVENT;
    }

}
