/*
 * Fetches search suggestions for a partial query with a GET to search/suggest/, sending the
 * searchParam parameter as q and parsing a SearchSuggestion.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.SearchSuggestion;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SearchSugestRequest extends BaseRequest<GenericResponse<SearchSuggestion>, SearchSuggestion> {

    @Override
    protected void callAPIRequest() {
        ISearchSugest api = mRetrofit.create(ISearchSugest.class);
        // The text is passed as it is; Retrofit URL-encodes the q value, and a null value leaves q
        // out of the request.
        api.call(
                mParameters.getString("searchParam"))
                .enqueue(mCallback);
    }

    public interface ISearchSugest {
        @GET("search/suggest/")
        Call<GenericResponse<SearchSuggestion>> call(@Query("q")
                                                     String searchParam);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.GET_SEARCH_SUGGESTIONS_EVENT;
    }

}
