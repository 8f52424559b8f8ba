/*
 * Searches message threads with a GET whose query string holds every key of the request bundle. On
 * success it returns a copy of the parameters with the unread count from the response metadata
 * added.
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

public class MessageSearchRequest extends
        BaseRequest<GenericResponse<ArrayList<MessageThread>>, ArrayList<MessageThread>> {


    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.SEARCH_MESSAGES_EVENT;
    }

    @Override
    protected void callAPIRequest() {
        IMessageSearch messageSearchEvent = mRetrofit.create(IMessageSearch.class);
        Call<GenericResponse<ArrayList<MessageThread>>> call = messageSearchEvent.call(getParameters());
        call.enqueue(mCallback);
    }

    @Override
    protected Bundle parseSuccessResponse(
            GenericResponse<ArrayList<MessageThread>> response, Response rawResponse) {
        Bundle result = new Bundle(mParameters); // Saves previous bundle data to the newer bundle
        // Unlike MessageGetAllMessagesRequest, only the unread count is added; there is no total.
        result.putInt("unread_count",
                response.getMetadata().getUnreadMessageCount());
        return result;
    }

    /**
     * Every key is copied through getString with no type filter, unlike the String-only filter in
     * MessageGetAllMessagesRequest. Null mParameters gives an empty map and a search with no
     * query.
     */
    private Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        if (mParameters != null) {
            for (String key : mParameters.keySet()) {
                parameters.put(key, mParameters.getString(key));
            }
        }
        return parameters;
    }

    /**
     * Interface used to connection Retrofit to request search
     */
    public interface IMessageSearch {
        @GET("message/search/")
        Call<GenericResponse<ArrayList<MessageThread>>> call(@QueryMap Map<String, String> data);
    }
}
