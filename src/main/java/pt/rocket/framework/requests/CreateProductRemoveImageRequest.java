/*
 * Removes an uploaded image in the product-creation flow. The inherited multipart form data is
 * posted with one part per map entry, and the reply carries no payload beyond success or failure.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import okhttp3.RequestBody;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public class CreateProductRemoveImageRequest extends BaseRequest<GenericResponse<Void>, Void> {


    @Override
    protected void callAPIRequest() {
        // Each map entry is sent as a multipart part named by its key. The RequestBody values are
        // built by getFormMultiPartData.
        mRetrofit.create(IRemoveImage.class).call(getFormMultiPartData()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.REMOVE_IMAGE_EVENT;
    }

    public interface IRemoveImage {
        @Multipart
        @POST("createproduct/removeimage/")
        Call<GenericResponse<Void>> call(@PartMap() Map<String, RequestBody> partMap);
    }


}
