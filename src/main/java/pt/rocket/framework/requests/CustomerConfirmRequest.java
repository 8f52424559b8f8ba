/*
 * Confirms a user by posting the request's form data as url-encoded fields to customer/confirm/.
 * The body is Void, so the callback learns only success or failure, as CONFIRM_USER_EVENT.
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

public class CustomerConfirmRequest extends BaseRequest<GenericResponse<Void>, Void> {

    public interface IConfirmUser {
        @FormUrlEncoded
        @POST("customer/confirm/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        // The call is enqueued, so the method returns before the server replies.
        Call<GenericResponse<Void>> call = mRetrofit.create(IConfirmUser.class).call(getFormData());
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.CONFIRM_USER_EVENT;
    }

}
