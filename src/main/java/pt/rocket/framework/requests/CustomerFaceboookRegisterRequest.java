/*
 * Registers a customer through a social account at customer/socialregister/. It sends a multipart
 * body with an image file when mFormData holds an "image" path, and a url-encoded form otherwise.
 * Error parsing adds a suggested screen name as the login requests do.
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

public class CustomerFaceboookRegisterRequest extends CustomerBaseRequest {

	@Override
	protected void callAPIRequest() {
		IFacebookRegister iFacebookRegister =mRetrofit.create(IFacebookRegister.class);

		File file = null;
		// The path is removed from mFormData before either form map is built, so after this call
		// mFormData no longer has it.
		if (mFormData.getAsString("image") != null) {
			file=new File(mFormData.getAsString("image"));
			mFormData.remove("image");
		}
		Call<GenericResponse<Customer>> call;
		if (file != null) {
			// The file goes out as a part named "image" carrying only the file's own name, so
			// "/sdcard/a.png" is sent as "a.png".
			final RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

			MultipartBody.Part body =
					MultipartBody.Part.createFormData("image", file.getName(), requestFile);

			// With an image, fields come from getFormMultiPartData() to match the @PartMap method;
			// without one, getFormData() feeds the url-encoded variant.
			call = iFacebookRegister.call(getFormMultiPartData(), body);
		} else
			call = iFacebookRegister.callWithoutImage(getFormData());

		call.enqueue(mCallback);
	}

	/**
	 * Both methods hit the same path and differ only in encoding, multipart against url-encoded.
	 */
	public interface IFacebookRegister {
		@Multipart
		@POST("customer/socialregister/")
		Call<GenericResponse<Customer>> call(@PartMap Map<String, RequestBody> options,
										  @Part MultipartBody.Part file);

		@FormUrlEncoded
		@POST("customer/socialregister/")
		Call<GenericResponse<Customer>> callWithoutImage(@FieldMap Map<String, String> options);
	}

	@NonNull
	@Override
	public EventType getEventType() {
		return EventType.FACEBOOK_REGISTER_EVENT;
	}

	@Override
	protected Bundle parseErrorResponse(GenericResponse<Customer> response) {

		Bundle bundle = super.parseErrorResponse(response);

		// Adds "suggestedScreenName" only for a non-null, non-empty value.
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
