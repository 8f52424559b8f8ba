/*
 * Registers a customer through a Google account at customer/socialregister/. callAPIRequest pulls
 * an optional "image" path out of mFormData. With a path it sends a multipart request with the
 * form fields plus an "image" file part, otherwise a url-encoded form. The response wraps a
 * Customer, and error parsing copies a suggested screen name into the error bundle when the server
 * supplies one.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Customer;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public class CustomerGoogleRegisterRequest extends CustomerBaseRequest {

	@Override
	protected void callAPIRequest() {
		IGoogleRegister iGoogleRegister = mRetrofit.create(IGoogleRegister.class);

		File file = null;
		// The path is removed from mFormData before getFormData() runs in either branch, and is
		// gone from mFormData after this method.
		if (mFormData.getAsString("image") != null) {
			file=new File(mFormData.getAsString("image"));
			mFormData.remove("image");
		}
		Call<GenericResponse<Customer>> call;
		if (file != null) {
			final RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

			// The part is named "image" and keeps only the file's own name, so "/sdcard/a.png" is
			// sent with filename "a.png".
			MultipartBody.Part body =
					MultipartBody.Part.createFormData("image", file.getName(), requestFile);

			call = iGoogleRegister.call(getFormData(), body);
		} else
			call = iGoogleRegister.callWithoutImage(getFormData());

		call.enqueue(mCallback);
	}

	public interface IGoogleRegister {
		@Multipart
		@POST("customer/socialregister/")
		Call<GenericResponse<Customer>> call(@PartMap Map<String, String> options,
											 @Part MultipartBody.Part file);

		@FormUrlEncoded
		@POST("customer/socialregister/")
		Call<GenericResponse<Customer>> callWithoutImage(@FieldMap Map<String, String> options);
	}

	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.GOOGLE_REGISTER_EVENT;
	}

	@Override
	protected Bundle parseErrorResponse(GenericResponse<Customer> response) {

		Bundle bundle = super.parseErrorResponse(response);

		// Only a non-empty suggestion is added under "suggestedScreenName".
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
