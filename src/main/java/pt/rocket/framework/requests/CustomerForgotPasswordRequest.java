/*
 * Posts the form data url-encoded to customer/forgotpassword/ and reports the answer as
 * FORGET_PASSWORD_EVENT. The body is typed as a list of Void, so only the response envelope
 * carries information.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Map;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Requests a password reset for a given user email
 */
public class CustomerForgotPasswordRequest extends
		BaseRequest<BaseResponse<ArrayList<Void>>, ArrayList<Void>> {

	@Override
	protected void callAPIRequest() {
		IForgetPassword iForgetPassword = mRetrofit.create(IForgetPassword.class);
		// The call is enqueued, so the result reaches mCallback asynchronously and nothing is
		// returned here.
		iForgetPassword.call(getFormData()).enqueue(mCallback);
	}

	public interface IForgetPassword {
		@FormUrlEncoded
		@POST("customer/forgotpassword/")
		Call<BaseResponse<ArrayList<Void>>> call(@FieldMap Map<String, String> options);
	}

	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.FORGET_PASSWORD_EVENT;
	}

}
