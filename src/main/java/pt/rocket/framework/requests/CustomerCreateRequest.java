/*
 * Registers a new customer by posting the request's form data as url-encoded fields, reported as
 * REGISTER_ACCOUNT_EVENT. The returned Customer goes through CustomerBaseRequest's success step,
 * which makes it current and may store credentials.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Customer;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CustomerCreateRequest extends CustomerBaseRequest {

    public interface IRegister {
        @FormUrlEncoded
        @POST("customer/create/")
        Call<GenericResponse<Customer>> call(@FieldMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        // The form fields and the autologin flag both come from the arguments given to the
        // request.
        Call<GenericResponse<Customer>> call = mRetrofit.create(IRegister.class).call(getFormData());
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.REGISTER_ACCOUNT_EVENT;
    }

}
