/*
 * Fetches districts, either from a url supplied with the request or from the customer address
 * districts list filtered by city. prepareRequest chooses the path and clears the city when a url
 * is given, so it must run before callAPIRequest, which picks the filtered or the plain call from
 * mCityName.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.District;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class CustomerAddressDistrictsRequest extends BaseRequest<GenericResponse<ArrayList<District>>, ArrayList<District>> {

    public interface IAddressDistricts {
        @GET("{request}")
        Call<GenericResponse<ArrayList<District>>> callWithCity(@Path(value = "request", encoded = true) String request, @Query("city") String city);

        @GET("{request}")
        Call<GenericResponse<ArrayList<District>>> call(@Path(value = "request", encoded = true) String request);

    }

    /**
     * Holds the city filter read from the "city" argument, and is emptied when a url is supplied.
     */
    private String mCityName;

    @Override
    protected void callAPIRequest() {
        IAddressDistricts api = mRetrofit.create(IAddressDistricts.class);

        Call<GenericResponse<ArrayList<District>>> call;

        // TextUtils.isEmpty treats null and "" the same way, so both a missing city and a cleared
        // one send no city query.
        if (TextUtils.isEmpty(mCityName)) {
            call = api.call(mUrlPath);
        } else {
            call = api.callWithCity(mUrlPath, mCityName);
        }

        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_DISTRICTS_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle args) {
        Bundle bundle = super.prepareRequest(args);
        mCityName = bundle.getString("city");

        // A url always takes priority over a city, so when both are present the url is called with
        // no filter.
        if(bundle.containsKey("url")){
            bundle.putString("url", bundle.getString("url"));
            mCityName = "";
        } else {
            bundle.putString("url", "customer/address/districts/");
        }
        bundle.putBoolean("use_full_path", true);

        return bundle;
    }

}
