/*
 * Sends edited account settings to customer/editaccountsettings/ as a multipart POST, optionally
 * with an image file. callAPIRequest takes an "image" path out of mFormData, turns it into a file
 * part, and picks the interface method by whether a path was present. The Customer response goes
 * to mCallback under CHANGE_ACCOUNT_SETTINGS.
 */
package pt.rocket.framework.requests;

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
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Request to send data to edit customer's account settings
 */
public class CustomerEditAccountSettingsRequest extends
        BaseRequest<GenericResponse<Customer>, Customer> {

    @Override
    protected void callAPIRequest() {
        IEditAccountSettings iEditAccountSettings = mRetrofit
                .create(IEditAccountSettings.class);

        File file = null;
        // The "image" entry holds a file path, not bytes. It is removed before
        // getFormMultiPartData() runs below, so after this method mFormData no longer holds it.
        if (mFormData.getAsString("image") != null) {
            file = new File(mFormData.getAsString("image"));
            mFormData.remove("image");
        }
        Call<GenericResponse<Customer>> call;
        if (file != null) {
            // The file is streamed with the multipart/form-data media type as a part named "image"
            // whose filename is the last path element, e.g. "/sdcard/pic.jpg" gives "pic.jpg".
            final RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("image", file.getName(), requestFile);

            // Both branches use multipart encoding, so the form fields travel the same way with or
            // without an image; only the file part differs.
            call = iEditAccountSettings.call(getFormMultiPartData(), body);
        } else
            call = iEditAccountSettings.callWithoutImage(getFormMultiPartData());

        call.enqueue(mCallback);
    }

    /**
     * Both methods post to the same path, and Retrofit sends each map entry as its own part.
     */
    public interface IEditAccountSettings {

        @Multipart
        @POST("customer/editaccountsettings/")
        Call<GenericResponse<Customer>> call(@PartMap Map<String, RequestBody> options,
                                             @Part MultipartBody.Part file);

        @Multipart
        @POST("customer/editaccountsettings/")
        Call<GenericResponse<Customer>> callWithoutImage(@PartMap Map<String, RequestBody> options);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.CHANGE_ACCOUNT_SETTINGS;
    }

}
