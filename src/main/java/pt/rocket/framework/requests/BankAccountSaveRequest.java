/*
 * Saves changes to an existing customer bank account. The inherited form data is posted as a
 * URL-encoded body, and the reply carries no payload, only success or failure under the
 * edit-bank-account event.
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

public class BankAccountSaveRequest extends BaseRequest<GenericResponse<Void>, Void> {


    @Override
    protected void callAPIRequest() {
        // Each form-data entry becomes one url-encoded field. enqueue is asynchronous and reports
        // to mCallback.
        mRetrofit.create(IBankAccountSave.class).call(getFormData()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.EDIT_BANK_ACCOUNT;
    }

    public interface IBankAccountSave {
        @POST("customer/bankaccount/save/")
        @FormUrlEncoded
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> formData);
    }
}
