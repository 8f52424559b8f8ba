/*
 * Logs a customer in through a social account by posting the form data, url-encoded, to
 * customer/socialauthentication/ and reporting the result as FACEBOOK_LOGIN_EVENT. On error it
 * extends the base error bundle with a suggested screen name when the server sends one.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Customer;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CustomerFacebookLoginRequest extends CustomerBaseRequest {

    @Override
    protected void callAPIRequest() {
        IFacebookLogin iFacebookLogin = mRetrofit.create(IFacebookLogin.class);
        iFacebookLogin.callWithoutImage(getFormData()).enqueue(mCallback);
    }

    public interface IFacebookLogin {
        @FormUrlEncoded
        @POST("customer/socialauthentication/")
        Call<GenericResponse<Customer>> callWithoutImage(@FieldMap Map<String, String> options);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.FACEBOOK_LOGIN_EVENT;
    }

    @Override
    protected Bundle parseErrorResponse(GenericResponse<Customer> response) {

        Bundle bundle = super.parseErrorResponse(response);

        // "suggestedScreenName" is added only when the metadata carries a non-null, non-empty
        // value; an empty string leaves the bundle exactly as the base class built it.
        if (response != null
                && response.getMetadata() != null
                && response.getMetadata().getData() != null
                && response.getMetadata().getData().getSuggestedScreenName() != null
                && !response.getMetadata().getData().getSuggestedScreenName().isEmpty()) {
            bundle.putString("suggestedScreenName", response.getMetadata().getData()
                    .getSuggestedScreenName());
        }
        return bundle;
    }
}
