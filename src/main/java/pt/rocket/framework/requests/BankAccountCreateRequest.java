/*
 * Creates a customer bank account. The inherited form data is posted as a URL-encoded body through
 * the shared callback, and the reply carries no payload, only success or failure under the
 * add-bank-account event.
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

public class BankAccountCreateRequest extends BaseRequest<GenericResponse<Void>, Void> {


    @Override
    protected void callAPIRequest() {
        // Each form-data entry becomes one url-encoded field. enqueue is asynchronous and reports
        // to mCallback.
        mRetrofit.create(IBankAccountCreate.class).call(getFormData()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.ADD_BANK_ACCOUNT;
    }

    public interface IBankAccountCreate {
        @POST("customer/bankaccount/create/")
        @FormUrlEncoded
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> formData);
    }
}
