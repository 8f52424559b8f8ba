/*
 * Fetches all message threads with a GET whose query string is built from the String entries of
 * the request bundle. On success it adds the unread and total counts from the response metadata to
 * a copy of the parameters. The method makes no updateResponseObject call.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.MessageThread;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class MessageGetAllMessagesRequest extends
        BaseRequest<GenericResponse<ArrayList<MessageThread>>, ArrayList<MessageThread>> {

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_ALL_MESSAGES_EVENT;
    }

    @Override
    protected void callAPIRequest() {
        IGetAllMessages api = mRetrofit.create(IGetAllMessages.class);
        Call<GenericResponse<ArrayList<MessageThread>>> call = api.call(getParameters());
        call.enqueue(mCallback);
    }

    @Override
    protected Bundle parseSuccessResponse(
            GenericResponse<ArrayList<MessageThread>> response, Response rawResponse) {
        Bundle result = new Bundle(mParameters); // Saves previous bundle data to the newer bundle
        // Both counts are read straight from the response metadata, not counted from the returned
        // thread list.
        result.putInt("unread_count",
                response.getMetadata().getUnreadMessageCount());
        result.putInt("total_messages",
                response.getMetadata().getTotalMessagesCount());

        return result;
    }

    /**
     * Only String values become query parameters; ints, booleans and other types are skipped. For
     * example, {"page": "2", "limit": 20} gives page=2 only. Null mParameters gives an empty map,
     * so the request goes out with no query.
     */
    private Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        if (mParameters != null) {
            for (String key : mParameters.keySet()) {
                if (mParameters.get(key) instanceof String) {
                    parameters.put(key, mParameters.getString(key));
                }
            }
        }
        return parameters;
    }

    public interface IGetAllMessages {
        @GET("message/getallmessages/")
        Call<GenericResponse<ArrayList<MessageThread>>> call(@QueryMap Map<String, String> data);
    }
}
