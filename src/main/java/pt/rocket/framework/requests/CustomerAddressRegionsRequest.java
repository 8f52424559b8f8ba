/*
 * Fetches regions from either a full path carried by the request or the fixed
 * customer/address/regions/ path, chosen by the inherited mUseFullPath flag. The result is a list
 * of Region, reported as GET_REGIONS_EVENT.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.net.URI;
import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Region;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class CustomerAddressRegionsRequest extends BaseRequest<GenericResponse<ArrayList<Region>>, ArrayList<Region>> {

    public interface IAddressRegions {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Region>>> call(@Path(value = "request", encoded = true) String request);
    }

    @Override
    protected void callAPIRequest() {
        Call<GenericResponse<ArrayList<Region>>> call;

        String urlPath = mUrlPath;
        // When the full-path flag is off, mUrlPath is ignored and the fixed path is used instead.
        if(!mUseFullPath){
            urlPath = "customer/address/regions/";
        }
        // URI.create throws IllegalArgumentException on a malformed path, so a bad url fails here
        // before any call is queued, and toString then returns the path unchanged.
        URI uri = URI.create(urlPath);

        call = mRetrofit.create(IAddressRegions.class).call(uri.toString());

        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_REGIONS_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle args) {
        Bundle bundle = super.prepareRequest(args);
        if(bundle.containsKey("url")){
            bundle.putString("url", bundle.getString("url"));
        }
        return bundle;
    }

}
