/*
 * Calls a caller-supplied order-action path with GET and expects no data payload, so it reports
 * only success or failure under EXECUTE_ORDER_ACTION. Any query string on that path is moved into
 * the query map before the call.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class ExecuteOrderActionRequest extends BaseRequest<GenericResponse<Void>, Void> {

    @Override
    protected void callAPIRequest() {
        final IOrderAction api = mRetrofit.create(IOrderAction.class);
        HashMap<String, String> params = new HashMap<>();
        // Passes an empty map to extractUrlParameters, then stores the returned path back into
        // mUrlPath. The path and whatever the helper put into the map become the encoded path and
        // the query parameters.
        mUrlPath = extractUrlParameters(mUrlPath, params);
        api.call(mUrlPath, params).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.EXECUTE_ORDER_ACTION;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);
        // Defaults use_full_path to true only when the caller did not set it, so an explicit false
        // is kept.
        parameters.putBoolean("use_full_path", parameters.getBoolean("use_full_path", true));
        return parameters;
    }

    public interface IOrderAction {
        @GET("{request}")
        Call<GenericResponse<Void>> call(@Path(value = "request", encoded = true) String request, @QueryMap Map<String, String> args);
    }
}
