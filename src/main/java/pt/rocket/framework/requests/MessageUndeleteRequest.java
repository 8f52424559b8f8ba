/*
 * Asks the server to undelete messages by POSTing form fields to message/undelete/; the reply
 * carries no data object, so both generic types are Void.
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

public class MessageUndeleteRequest extends BaseRequest<GenericResponse<Void>, Void> {

    @Override
    protected void callAPIRequest() {
        IUneleteMessage api = mRetrofit.create(IUneleteMessage.class);
        // Enqueued rather than executed, so this returns at once and the outcome is delivered to
        // mCallback under UNDELETE_MESSAGES_EVENT.
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.UNDELETE_MESSAGES_EVENT;
    }

    public interface IUneleteMessage {
        @FormUrlEncoded
        @POST("message/undelete/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> params);
    }
}
