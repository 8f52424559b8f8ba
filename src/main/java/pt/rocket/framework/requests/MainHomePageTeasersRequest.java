/*
 * Loads home page teasers from the local teasers table when it holds any, and otherwise from the
 * server. prepareRequest picks the source by setting mVirtualRequest. parseSuccessResponse then
 * either takes the server list, storing it if the table is empty, or publishes the cached list.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.TeasersTableHelper;
import pt.rocket.view.objects.Teaser;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainHomePageTeasersRequest extends
        BaseRequest<GenericResponse<ArrayList<Teaser>>, ArrayList<Teaser>> {

    /**
     * Holds the teasers from whichever source was chosen; unlike the promo page, it belongs to one
     * instance.
     */
    private ArrayList<Teaser> mTeasers;

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_TEASERS_EVENT;
    }

    @Override
    protected void callAPIRequest() {
        IHomePageTeasers getHomePageTeasersEvent = mRetrofit.create(IHomePageTeasers.class);
        Call<GenericResponse<ArrayList<Teaser>>> call = getHomePageTeasersEvent.call();
        call.enqueue(mCallback);
    }

    @Override
    public Bundle prepareRequest(Bundle data) {
        data = super.prepareRequest(data);

        if (data.containsKey("cache_setting")) {
            // NO_CACHE empties the table and forces the server list to be used; any other value
            // behaves like a missing key.
            if (data.getInt("cache_setting") == RestContract.NO_CACHE) {
                mVirtualRequest = false;
                TeasersTableHelper.clear();
            } else {
                mTeasers = TeasersTableHelper.getTeasers();
                // Any stored teaser makes the request use the cache; an empty or null list falls
                // back to the server.
                mVirtualRequest = mTeasers != null && !mTeasers.isEmpty();
            }
        } else {
            mTeasers = TeasersTableHelper.getTeasers();
            mVirtualRequest = mTeasers != null && !mTeasers.isEmpty();
        }

        return data;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<Teaser>> response,
            Response rawResponse) {
        Bundle result = new Bundle(mParameters);

        if (!mVirtualRequest) {
            mTeasers = response.getMetadata().getData();

            // Saves only into an empty table, so rows already there are kept, not merged; after a
            // NO_CACHE clear the table is empty and the new list is stored.
            if (TeasersTableHelper.getTeasers().isEmpty()) {
                TeasersTableHelper.saveTeasers(mTeasers);
            }
        }

        updateResponseObject(mTeasers);
        return result;
    }

    /**
     * Interface used for connection to send request
     */
    public interface IHomePageTeasers {
        @GET("main/homepageteasers/")
        Call<GenericResponse<ArrayList<Teaser>>> call();
    }
}
