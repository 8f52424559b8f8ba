/*
 * Reads a page of ratings and reviews with a GET to rating/getratings/, turning selected Bundle
 * entries into query strings and parsing the reply as a RatingReview under GET_RATINGS.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.RatingReview;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class RatingGetRatingsRequest extends BaseRequest<GenericResponse<RatingReview>, RatingReview> {
    @Override
    protected void callAPIRequest() {
        IGetRatings api = mRetrofit.create(IGetRatings.class);
        HashMap<String, String> requestVariablesForMap = new HashMap<>();


        //Hardcoded Parameters

        requestVariablesForMap.put("action", mParameters
                .getString("action"));
        // action and page are always sent; page is read with getInt, so it must be stored as an
        // int, and it becomes "0" when missing.
        requestVariablesForMap.put("page", String.valueOf(mParameters
                .getInt("page")));

        // Optional keys are added only when present, so nothing is sent for them otherwise; for
        // example page 2 with itemsPerPage 10 yields action, page=2 and itemsPerPage=10.
        if (mParameters.containsKey("itemsPerPage")) {
            requestVariablesForMap.put("itemsPerPage", String.valueOf(mParameters
                    .getInt("itemsPerPage")));
        }

        if (mParameters.containsKey("type")) {
            requestVariablesForMap.put("type", mParameters
                    .getString("type"));
        }

        api.call(requestVariablesForMap)
                .enqueue(mCallback);

    }

    public interface IGetRatings {
        @GET("rating/getratings/")
        Call<GenericResponse<RatingReview>> call(@QueryMap
                                                         Map<String, String> params);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.GET_RATINGS;
    }

}
