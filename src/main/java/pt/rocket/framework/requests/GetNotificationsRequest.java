/*
 * Requests the notification list with a GET to notification/getnotifications/. Every entry of the
 * request parameters is sent as a string query parameter. The result is reported as
 * GET_NOTIFICATIONS_LIST.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Notification;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * This class is used to communicate with the API and request notifications
 */

public class GetNotificationsRequest extends BaseRequest<BaseResponse<Notification>, Notification> {

    /**
     * Key name for callers; this class never reads it.
     */
    public static String NOTIFICATIONS_LIST = "notifications_list";

    @Override
    protected void callAPIRequest() {
        HashMap<String, String> _parameters = new HashMap<>();
        Set<String> _keys = mParameters.keySet();
        // Every Bundle entry becomes a query pair through String.valueOf, e.g. an int 2 becomes
        // "2" and a null value becomes "null".
        for (String key : _keys) {
            _parameters.put(key, String.valueOf(mParameters.get(key)));
        }
        IGetNotifications iGetNotifications = mRetrofit.create(IGetNotifications.class);
        Call<BaseResponse<Notification>> call = iGetNotifications.call(_parameters);
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_NOTIFICATIONS_LIST;
    }

    public interface IGetNotifications {
        /**
         * No fixed parameters are declared; the endpoint gets exactly the map built above.
         */
        @GET("notification/getnotifications/")
        Call<BaseResponse<Notification>> call(@QueryMap Map<String, String> keyValue);
    }
}
