/*
 * Fetches the list of countries the app can use and keeps a local countries table in step with it.
 * Outside functional tests, prepareRequest points the request at a full URL built from resources.
 * callAPIRequest then sends the stored path. On success the table is rewritten with the server
 * list, or refilled with the old rows when the server sends none. On error, the stored rows are
 * returned instead.
 */
package pt.rocket.framework.requests;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.database.CountriesTableHelper;
import pt.rocket.view.objects.Country;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class AvailableCountriesRequest extends BaseRequest<GenericResponse<ArrayList<Country>>, ArrayList<Country>> {

    @Override
    protected void callAPIRequest() {
        IGetAvailableCountries countries = mRetrofit.create(IGetAvailableCountries.class);
        // A null path becomes an empty string, so the {request} path placeholder always gets a
        // value.
        if(mUrlPath == null){
            mUrlPath = "";
        }
        countries.call(mUrlPath).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_AVAILABLE_COUNTRIES;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle finalParams =  super.prepareRequest(parameters);
        if(!CustomApplication.INSTANCE.isFunctionalTests()) {
            Context context = CustomApplication.INSTANCE.getApplicationContext();
            // Only the first entry of the servers array and of the shop_mode array is used. The
            // URL is that server plus the event's action, plus the shop mode only when it is
            // non-empty.
            String host = context.getResources().getStringArray(R.array.servers)[0];
            String url = host + EventType.GET_AVAILABLE_COUNTRIES.action;
            String paramUrl = context.getResources().getStringArray(R.array.shop_mode)[0];
            if(paramUrl != null && !paramUrl.isEmpty()){
                url += paramUrl;
            }

            finalParams.putString("host", host);
            finalParams.putString("url", url);
            finalParams.putBoolean("use_full_path", true);
        }
        return finalParams;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<Country>> result, Response response) {
        Bundle params = new Bundle(mParameters);
        // The stored rows are read before the table is cleared, so they can be written back if the
        // reply holds no countries.
        ArrayList<Country> alActualCountries = CountriesTableHelper.getCountries();
        CountriesTableHelper.clearCountries(null);
        ArrayList<Country> alApiCountries = result.getMetadata().getData();
        if(alApiCountries==null || alApiCountries.isEmpty()){
            // An empty or null server list hands the previous rows to updateResponseObject, and
            // they are saved again. Callers then get the old countries rather than nothing.
            updateResponseObject(alActualCountries);
            //restore old countries- api does not return new ones
            CountriesTableHelper.saveCountries(alActualCountries);
        } else {
            // With a non-empty list the table holds only the server's countries. The response
            // object is left as the parser produced it.
            CountriesTableHelper.saveCountries(alApiCountries);
        }
        return params;
    }

    @Override
    protected Bundle parseErrorResponse(GenericResponse<ArrayList<Country>> result) {
        Bundle params = new Bundle(mParameters);
        // On failure the bundle's response key carries whatever countries the table currently
        // holds.
        params.putParcelableArrayList("response", CountriesTableHelper.getCountries());
        return params;
    }

    public interface IGetAvailableCountries {
        /**
         * encoded = true keeps slashes in the path unescaped, so a multi-segment path is sent as
         * written.
         */
        @GET("{request}")
        Call<GenericResponse<ArrayList<Country>>> call(@Path(value = "request", encoded = true) String path);
    }
}
