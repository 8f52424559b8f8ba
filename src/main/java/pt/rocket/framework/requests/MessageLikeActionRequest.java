/*
 * Calls whatever URL path the bundle gives under "url" and reports which item it was for under
 * "unique_id". prepareRequest must run first: it stores the path and the id and puts
 * "use_full_path" on the bundle.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.CustomerQuestions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class MessageLikeActionRequest extends
        BaseRequest<GenericResponse<CustomerQuestions>, CustomerQuestions> {

    /**
     * Copied back into the result so the caller can match the response to its item; it is 0 if the
     * bundle has no "unique_id".
     */
    private int mUniqueId;

    @Override
    public Bundle prepareRequest(Bundle data) {
        data = super.prepareRequest(data);

        mUniqueId = data.getInt("unique_id");
        mUrlPath = data.getString("url");

        // Written after super.prepareRequest, so the flag is in the returned bundle but was not
        // there during the base preparation.
        data.putBoolean("use_full_path", true);

        return data;
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.LIKE_ACTION;
    }

    @Override
    protected void callAPIRequest() {
        ILikeAction api = mRetrofit.create(ILikeAction.class);
        Call<GenericResponse<CustomerQuestions>> call = api.call(mUrlPath);
        call.enqueue(mCallback);
    }

    @Override
    protected Bundle parseSuccessResponse(
            GenericResponse<CustomerQuestions> response, Response rawResponse) {
        Bundle result = new Bundle(mParameters); // Saves previous bundle data to the newer bundle
        result.putInt("unique_id", mUniqueId);
        return result;
    }

    public interface ILikeAction {
        /**
         * encoded = true passes the path through as it is, so slashes and query characters in the
         * stored URL are not escaped.
         */
        @GET("{request}")
        Call<GenericResponse<CustomerQuestions>> call(
                @Path(value = "request", encoded = true) String path);
    }
}
