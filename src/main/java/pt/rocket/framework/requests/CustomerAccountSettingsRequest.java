/*
 * Loads the current customer's account settings with a GET that has no parameters and hands the
 * CustomerAccountInfo to the inherited callback as GET_CUSTOMER_ACCOUNT_SETTINGS.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.CustomerAccountInfo;

import retrofit2.Call;
import retrofit2.http.GET;

public class CustomerAccountSettingsRequest extends BaseRequest<GenericResponse<CustomerAccountInfo>, CustomerAccountInfo> {

    public interface IAccountSettings {
        @GET("customer/accountsettings/")
        Call<GenericResponse<CustomerAccountInfo>> call();
    }

    @Override
    protected void callAPIRequest() {
        // Creating the proxy and enqueueing return at once, and the parsed body or a failure is
        // delivered later on mCallback.
        Call<GenericResponse<CustomerAccountInfo>> call = mRetrofit.create(IAccountSettings.class).call();
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_ACCOUNT_SETTINGS;
    }

}
