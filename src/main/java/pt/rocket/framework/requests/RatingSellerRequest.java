/*
 * Fetches seller reviews with a GET to rating/seller/, forwarding the request parameters as query
 * strings. When a seller_url is supplied, prepareRequest first marks the request as full-path and
 * copies that URL into url; callAPIRequest later strips these helper keys and pulls the query
 * values out of mUrlPath instead.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.SellerReviews;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class RatingSellerRequest extends BaseRequest<BaseResponse<SellerReviews>, SellerReviews> {

    @Override
    protected void callAPIRequest() {
        IRatingSeller api = mRetrofit.create(IRatingSeller.class);
        HashMap<String, String> requestVariablesForMap = new HashMap<>();
        for (String key :
                mParameters.keySet()) {
            // Every Bundle value, whatever its type, is converted with String.valueOf, so ints and
            // booleans go out as their text forms.
            requestVariablesForMap.put(key, String.valueOf(mParameters.get(key)));
        }
        if (mParameters.containsKey("seller_url")) {
            // Dropped so the helper keys are not sent as query values; this relies on
            // prepareRequest having run first and added use_full_path and url.
            requestVariablesForMap.remove("seller_url");
            requestVariablesForMap.remove("use_full_path");
            requestVariablesForMap.remove("url");
            extractUrlParameters(mUrlPath, requestVariablesForMap);
        }
        api.call(requestVariablesForMap).enqueue(mCallback);
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle mParams = super.prepareRequest(parameters);
        if (mParams.containsKey("seller_url")) {
            mParams.putBoolean("use_full_path", true);
            mParams.putString("url", mParams.getString("seller_url"));
        }
        return mParams;
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.GET_SELLER_REVIEWS_EVENT;
    }

    public interface IRatingSeller {
        @GET("rating/seller/")
        Call<BaseResponse<SellerReviews>> call(@QueryMap
                                                       Map<String, String> params);
    }
}
