/*
 * Fetches a list of GenericObject items from a URL passed in the request parameters under
 * "dataset_url". callAPIRequest splits any query string off that URL and sends a GET through
 * Retrofit. The result comes back through mCallback as a GET_DATASET_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.GenericObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Class implementation of the Get Dataset Request, receives:
 * GenericResponse<ArrayList<GenericObject>> response
 * return The list of GenericObject
 */

public class GetDatasetRequest extends BaseRequest<GenericResponse<ArrayList<GenericObject>>, ArrayList<GenericObject>> {

    @Override
    protected void callAPIRequest() {
        // A missing "dataset_url" becomes an empty string, so the startsWith check below has a
        // string to work on.
        String urlRequest = mParameters.getString("dataset_url");
        if(urlRequest == null) urlRequest = "";
        // Drops one leading slash so the value fills "{request}" as a relative path, e.g.
        // "/a/b?x=1" becomes "a/b?x=1".
        if (urlRequest.startsWith("/")) {
            urlRequest = urlRequest.substring(1);
        }
        try {
            IGetDataset getDataset = mRetrofit.create(IGetDataset.class);

            HashMap<String, String> _queries = new HashMap<>();
            // The query parameters go into _queries and the returned path replaces urlRequest.
            urlRequest =extractUrlParameters(urlRequest, _queries);
            Call<GenericResponse<ArrayList<GenericObject>>> call = getDataset.call(urlRequest, _queries);
            call.enqueue(mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_DATASET_EVENT;
    }

    /**
     * IGetDataset Interface used to communicate with the API
     */
    public interface IGetDataset {
        /**
         * encoded = true substitutes the path as given, so its slashes are not percent-encoded.
         */
        @GET("{request}")
        Call<GenericResponse<ArrayList<GenericObject>>> call(@Path(encoded = true, value = "request") String url, @QueryMap Map<String, String> keyValue);
    }
}
