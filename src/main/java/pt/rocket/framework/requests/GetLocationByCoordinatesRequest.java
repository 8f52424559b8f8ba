/*
 * Looks up a location from a latitude and longitude pair with a GET to
 * createproduct/dataset/location/. It reads "lat" and "long" from the request parameters, sends
 * them as query parameters, and reports the result as GET_LOCATION_BY_COORDINATES_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.LocationByCoordinates;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Class used to call the Request to get the region by coordinates (lat, long)
 * <p>
 */
public class GetLocationByCoordinatesRequest extends BaseRequest<GenericResponse<LocationByCoordinates>, LocationByCoordinates> {

    @Override
    protected void callAPIRequest() {
        IGetLocationByCoordinatesRequest iLocationByCoordinatesRequest = mRetrofit.create(IGetLocationByCoordinatesRequest.class);
        Call<GenericResponse<LocationByCoordinates>> call =
                iLocationByCoordinatesRequest.call(mParameters.getDouble("lat"), mParameters.getDouble("long"));
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_LOCATION_BY_COORDINATES_EVENT;
    }

    /**
     * The requests that will be sent to the API in the createproduct/dataset/location/ call.
     */
    public interface IGetLocationByCoordinatesRequest {
        /**
         * Each Double goes out as its own query value, e.g. lat=1.5&long=-2.0.
         */
        @GET("createproduct/dataset/location/")
        Call<GenericResponse<LocationByCoordinates>> call(@Query("lat") Double latitude, @Query("long") Double longitude);
    }
}
