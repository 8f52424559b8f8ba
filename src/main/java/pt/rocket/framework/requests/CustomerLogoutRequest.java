/*
 * Logs the customer out by posting the stored credentials url-encoded to customer/logout/.
 * prepareRequest puts the credentials into the request bundle before the call, and a successful
 * response clears them through the customer utilities.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.app.CustomApplication;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CustomerLogoutRequest extends
		BaseRequest<GenericResponse<Void>, Void> {

	@Override
	protected void callAPIRequest() {
		ICustomerLogout api = mRetrofit.create(ICustomerLogout.class);
		api.call(getFormData()).enqueue(mCallback);
	}

	public interface ICustomerLogout {
		@FormUrlEncoded
		@POST("customer/logout/")
		Call<GenericResponse<Void>> call(@FieldMap Map<String, String> options);
	}

	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.LOGOUT_EVENT;
	}

	@Override
	public Bundle prepareRequest(Bundle data) {
		Bundle bundle = super.prepareRequest(data);
		// Placed after super.prepareRequest, so the stored credentials replace any "form_data"
		// already in the bundle.
		bundle.putParcelable("form_data",
				CustomApplication.INSTANCE.getCustomerUtils().getCredentials());
		return bundle;
	}
	

	@Override
	protected Bundle parseSuccessResponse(GenericResponse<Void> response,Response rawResponse) {
		// Credentials are cleared only here in the success path, after the server has answered,
		// not before the request is sent.
		CustomApplication.INSTANCE.getCustomerUtils().clearCredentials();
		return new Bundle(mParameters);
	}
}
