/*
 * Sends a form-encoded POST that marks a notification as read. Its fields come from getFormData in
 * BaseRequest, and the response carries no data.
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

public class MarkNotificationAsRead extends BaseRequest<GenericResponse<Void>, Void> {

    public static String NOTIFICATION_ID = "notification_id";

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.MARK_NOTIFICATION_READ;
    }

    @Override
    protected void callAPIRequest() {
        IMarkAsRead markAsRead = mRetrofit.create(IMarkAsRead.class);
        Call<GenericResponse<Void>> call = markAsRead.call(getFormData());
        call.enqueue(mCallback);
    }

    public interface IMarkAsRead {
        @FormUrlEncoded
        @POST("notification/markasread/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> data);
    }
}
