/*
 * Loads the customer's saved addresses with a GET that has no parameters and delivers them as a
 * list of Address through the inherited callback, as GET_CUSTOMER_ADDRESSES_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Address;

import retrofit2.Call;
import retrofit2.http.GET;

public class CustomerAddressListRequest extends BaseRequest<GenericResponse<ArrayList<Address>>, ArrayList<Address>> {

    public interface IAddressList {
        @GET("customer/address/list/")
        Call<GenericResponse<ArrayList<Address>>> call();
    }

    @Override
    protected void callAPIRequest() {
        // Nothing from mParameters is sent, because the call has neither a query nor a body.
        Call<GenericResponse<ArrayList<Address>>> call = mRetrofit.create(IAddressList.class).call();

        call.enqueue(mCallback);

    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_ADDRESSES_EVENT;
    }
}
