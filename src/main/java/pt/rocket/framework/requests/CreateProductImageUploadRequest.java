/*
 * Uploads one image file for the product-creation flow. It reads the file path from the form_data
 * ContentValues, wraps the file as a multipart part named image, and posts it. The server's list
 * of string maps comes back through the shared callback.
 */
package pt.rocket.framework.requests;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class CreateProductImageUploadRequest extends BaseRequest<GenericResponse<ArrayList<HashMap<String, String>>>, ArrayList<HashMap<String, String>>> {


    @Override
    protected void callAPIRequest() {
        ImageUpload upload =  mRetrofit.create(ImageUpload.class);
        // form_data must be a ContentValues holding an image path. A missing entry makes the
        // getAsString call throw a NullPointerException, and a null path makes the File
        // constructor throw one too.
        String path = ((ContentValues) mParameters.getParcelable("form_data")).getAsString("image");

        File image = new File(path);
        // The part is named image and carries the file's own name. RequestBody.create with a File
        // reads the bytes only when the request body is written, so a missing file fails at send
        // time.
        RequestBody imgBody = RequestBody.create(MediaType.parse("multipart/form-data"), image);
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("image", image.getName(), imgBody);


        // execute the request
        upload.call(imgPart).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.UPLOAD_IMAGE_EVENT;
    }

    public interface ImageUpload {
        @Multipart
        @POST("createproduct/imageupload/")
        Call<GenericResponse<ArrayList<HashMap<String, String>>>> call(
                @Part MultipartBody.Part file);
    }


}
