/*
 * Posts the form data url-encoded to customer/resendconfirmationcode/ to ask for a new
 * confirmation code and reports the outcome as RESEND_SMS_CODE_EVENT. The body is typed Void, so
 * only the envelope carries a result.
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

/**
 * Requests SMS confirmation code for a customer with a pending confirmation
 */
public class CustomerResendConfirmationCodeRequest extends
		BaseRequest<GenericResponse<Void>, Void> {

	@Override
	protected void callAPIRequest() {
		IResendConfirmationCode api = mRetrofit
				.create(IResendConfirmationCode.class);
		// The form data is sent unchanged; no entries are added or removed here.
		api.call(getFormData()).enqueue(mCallback);
	}

	public interface IResendConfirmationCode {
		@FormUrlEncoded
		@POST("customer/resendconfirmationcode/")
		Call<GenericResponse<Void>> call(@FieldMap Map<String, String> options);
	}

	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.RESEND_SMS_CODE_EVENT;
	}

}
