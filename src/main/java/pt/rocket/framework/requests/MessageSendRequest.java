/*
 * Posts a message as a URL-encoded form to message/send/ and expects a MessageSend inside a
 * GenericResponse, reporting the outcome as SEND_MESSAGE_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.MessageSend;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class MessageSendRequest extends BaseRequest<GenericResponse<MessageSend>, MessageSend> {
    @Override
    protected void callAPIRequest() {
        IMessageSend api = mRetrofit.create(IMessageSend.class);
        // The call runs asynchronously, so its result arrives through mCallback rather than as a
        // return value; the form body is whatever getFormData yields.
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.SEND_MESSAGE_EVENT;
    }

    public interface IMessageSend {
        @FormUrlEncoded
        @POST("message/send/")
        Call<GenericResponse<MessageSend>> call(@FieldMap Map<String, String> params);
    }
}
