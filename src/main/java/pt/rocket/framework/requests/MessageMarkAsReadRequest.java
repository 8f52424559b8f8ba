/*
 * Marks messages as read through a form-encoded POST with fields from getFormData. It differs from
 * MarkNotificationAsRead only in its endpoint path and event type.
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

public class MessageMarkAsReadRequest extends BaseRequest<GenericResponse<Void>, Void> {

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.MARK_MESSAGES_READ_EVENT;
    }

    @Override
    protected void callAPIRequest() {
        IMarkAsRead markAsRead = mRetrofit.create(IMarkAsRead.class);
        // The local name markAsRead refers to IMarkAsRead nested in this class, not the one in
        // MarkNotificationAsRead.
        Call<GenericResponse<Void>> call = markAsRead.call(getFormData());
        call.enqueue(mCallback);
    }

    public interface IMarkAsRead {
        @FormUrlEncoded
        @POST("message/mark/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> data);
    }
}
