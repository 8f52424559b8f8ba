/*
 * Fetches a message thread in one of two ways. If the parameters contain "thread_use_full_path",
 * it sends a GET to the full mUrlPath with its query string split out. Otherwise it calls
 * message/detail/ with the "thread_id" parameter as the id query. Either way the result arrives as
 * GET_THREAD_BY_ID.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.MessageThread;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Class implementation of the Get Thread By Id Request, using Retrofit 2.0
 * <p>
 * receives:
 * GenericResponse<ArrayList<MessageThread>> response
 */
public class GetThreadByIdRequest extends BaseRequest<GenericResponse<ArrayList<MessageThread>>, ArrayList<MessageThread>> {

    @Override
    protected void callAPIRequest() {
        IGetThreadByIdAction action = mRetrofit.create(IGetThreadByIdAction.class);
        Call<GenericResponse<ArrayList<MessageThread>>> call;
        // Only the key's presence matters, not its value, so even a false flag selects the
        // full-path call.
        if (mParameters.containsKey("thread_use_full_path")) {
            HashMap<String, String> _queries = new HashMap<>();
            mUrlPath = extractUrlParameters(mUrlPath, _queries);
            call = action.callFull(mUrlPath, _queries);
        } else {
            // Bundle.getInt returns 0 for a missing "thread_id", so the call then asks for id=0.
            call = action.call(mParameters.getInt("thread_id"));
        }
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_THREAD_BY_ID;
    }

    /**
     * IGetThreadByIdAction Interface used to communicate with the API
     */
    public interface IGetThreadByIdAction {
        @GET("message/detail/")
        Call<GenericResponse<ArrayList<MessageThread>>> call(@Query("id") int threadId);

        /**
         * Used when a caller already has the thread's full relative path, which is inserted
         * unencoded.
         */
        @GET("{request}")
        Call<GenericResponse<ArrayList<MessageThread>>> callFull(@Path(encoded = true, value = "request") String url, @QueryMap HashMap<String, String> queries);
    }

}
