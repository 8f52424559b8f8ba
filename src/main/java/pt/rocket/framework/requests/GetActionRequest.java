/*
 * Sends a GET to whatever full path the caller supplies, keeping its slashes unescaped. The
 * returned list of ShippingAction is reported under GET_ORDER_ACTION.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.ShippingAction;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Request to get the actions of an order
 */
public class GetActionRequest extends BaseRequest<GenericResponse<ArrayList<ShippingAction>>, ArrayList<ShippingAction>> {

    @Override
    protected void callAPIRequest() {
        final IGetShippingAction api = mRetrofit.create(IGetShippingAction.class);
        api.call(mUrlPath).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_ORDER_ACTION;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);
        // Always true, overriding any value from the caller, so the supplied path is used as
        // given.
        parameters.putBoolean("use_full_path", true);
        return parameters;
    }

    public interface IGetShippingAction {
        @GET("{request}")
        Call<GenericResponse<ArrayList<ShippingAction>>> call(@Path(
                value = "request", encoded = true) String request);
    }
}
