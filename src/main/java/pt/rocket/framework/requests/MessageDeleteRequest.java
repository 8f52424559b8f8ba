/*
 * Deletes messages with a multipart POST whose parts come from getFormMultiPartData in
 * BaseRequest. Only success or failure comes back, since the payload type is Void.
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

public class MessageDeleteRequest extends BaseRequest<GenericResponse<Void>, Void> {

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.DELETE_MESSAGES_EVENT;
    }

    @Override
    protected void callAPIRequest() {
        IDeleteMessage api = mRetrofit.create(IDeleteMessage.class);
        // @PartMap on the interface turns each map entry into a separate part named by its key.
        Call<GenericResponse<Void>> call = api.call(getFormMultiPartData());
        call.enqueue(mCallback);
    }

    public interface IDeleteMessage {
        @Multipart
        @POST("message/delete/")
        Call<GenericResponse<Void>> call(@PartMap Map<String, RequestBody> data);
    }
}
