/*
 * Fetches a city list, and prepareRequest chooses both the endpoint and the event type before the
 * call is made. A url on the request domain is used as given, a newsletter flag selects the
 * newsletter city list, and otherwise the customer address list is used, filtered by region when
 * one is given. prepareRequest must therefore run first.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.City;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class CustomerAddressCitiesRequest extends BaseRequest<GenericResponse<ArrayList<City>>, ArrayList<City>> {

    public interface IAddressCities {
        /**
         * encoded = true leaves slashes in the path value unescaped, so a multi-segment value such
         * as customer/address/cities/ stays a path.
         */
        @GET("{request}")
        Call<GenericResponse<ArrayList<City>>> call(@Path(value = "request", encoded = true) String request);

        @GET("{request}")
        Call<GenericResponse<ArrayList<City>>> callWithRegion(@Path(value = "request", encoded = true) String request, @Query("region") String region);
    }

    /**
     * Holds the region filter read from the "region" argument. It is cleared on the url and
     * newsletter routes, so those calls never carry a region query.
     */
    private String mRegion;
    private EventType mType = null;  //returns null. But will be set in override method: public prepareRequest()

    @Override
    protected void callAPIRequest() {
        IAddressCities api = mRetrofit.create(IAddressCities.class);
        Call<GenericResponse<ArrayList<City>>> call;

        // isEmpty is true for null and for "", so both a missing region and a cleared one take the
        // plain call.
        if (TextUtils.isEmpty(mRegion)) {
            Log.d(TAG, "RETRO -> API call without region");
            call = api.call(mUrlPath);
        } else {
            Log.d(TAG, "RETRO -> API call with region");
            call = api.callWithRegion(mUrlPath, mRegion);
        }

        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return mType;
    }

    @Override
    public Bundle prepareRequest(Bundle args) {
        Bundle bundle = super.prepareRequest(args);
        mRegion = bundle.getString("region");

        // A url that lacks the request domain falls through to the other branches and is
        // overwritten; for example, such a url together with newsletter becomes
        // newsletter/cities/.
        if(bundle.containsKey("url") && (bundle.getString("url")).contains(RestContract.getRequestDomain())){
            bundle.putString("url", bundle.getString("url"));
            mRegion = "";
            mType = EventType.GET_CITIES_EVENT;
        } else if (bundle.containsKey("newsletter")) {
            mType = EventType.GET_NEWSLETTER_CITIES_EVENT;
            bundle.putString("url", "newsletter/cities/");
            mRegion = "";
        } else {
            mType = EventType.GET_CITIES_EVENT;
            bundle.putString("url", "customer/address/cities/");
        }
        bundle.putBoolean("use_full_path", true);
        return bundle;
    }

}
