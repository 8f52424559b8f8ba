/*
 * Logs a customer in with a Google account by posting the url-encoded form data to
 * customer/socialauthentication/, the same path the Facebook login uses, and reports the result as
 * GOOGLE_LOGIN_EVENT.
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

public class CustomerGoogleLoginRequest extends CustomerBaseRequest {

	@Override
	protected void callAPIRequest() {
		IGoogleLogin iGoogleLogin = mRetrofit.create(IGoogleLogin.class);
		// The interface has a single url-encoded method, so no file part is ever sent here.
		iGoogleLogin.callWithoutImage(getFormData()).enqueue(mCallback);
	}

	public interface IGoogleLogin {
		@FormUrlEncoded
		@POST("customer/socialauthentication/")
		Call<GenericResponse<Customer>> callWithoutImage(@FieldMap Map<String, String> options);
	}

	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.GOOGLE_LOGIN_EVENT;
	}

	@Override
	protected Bundle parseErrorResponse(GenericResponse<Customer> response) {

		Bundle bundle = super.parseErrorResponse(response);

		// The suggestion is copied into the error bundle only when present and non-empty;
		// otherwise the base bundle is returned unchanged.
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
