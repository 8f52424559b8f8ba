/*
 * Fetches the shipment change data with a GET to the full path in mUrlPath, with that path's query
 * string sent as a separate query map. On success, the ShipmentChange from the response metadata
 * is placed under "response" next to a copy of the request parameters.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.ShipmentChange;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Request action, to change the shipment
 */
public class GetShipmentChangeRequest extends BaseRequest<GenericResponse<ShipmentChange>, ShipmentChange> {

    @Override
    protected void callAPIRequest() {
        IGetShippingChangeAction iGetShippingChangeAction = mRetrofit.create(IGetShippingChangeAction.class);
        HashMap<String, String> _queries = new HashMap<>();
        // Splits mUrlPath into its path, which replaces mUrlPath, and its query pairs, which fill
        // _queries.
        mUrlPath = extractUrlParameters(mUrlPath, _queries);
        Call<GenericResponse<ShipmentChange>> call = iGetShippingChangeAction.call(mUrlPath, _queries);
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_SHIPMENT_CHANGE;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle bundle = super.prepareRequest(parameters);
        // Marks the prepared bundle with "use_full_path"; this class does not read it.
        bundle.putBoolean("use_full_path", true);
        return bundle;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ShipmentChange> response, Response rawResponse) {
        // The payload is the data of the response metadata; it is put in the result bundle as a
        // Parcelable under "response".
        ShipmentChange shipmentChange = response.getMetadata().getData();
        Bundle bundleResponse = new Bundle(mParameters);
        bundleResponse.putParcelable("response", shipmentChange);
        return bundleResponse;
    }

    public interface IGetShippingChangeAction {
        /**
         * Path is inserted unencoded and the queries travel separately.
         */
        @GET("{request}")
        Call<GenericResponse<ShipmentChange>> call(@Path(encoded = true, value = "request") String url, @QueryMap HashMap<String, String> keyValue);
    }
}
