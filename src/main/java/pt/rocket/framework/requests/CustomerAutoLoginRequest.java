/*
 * Logs the customer in again from a stored API token. On success it makes the returned customer
 * current, updates the unread message and notification counts, and stores new credentials. It
 * overrides CustomerBaseRequest's success step with a null-checked version that ignores the
 * autologin flag.
 */
package pt.rocket.framework.requests;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Customer;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CustomerAutoLoginRequest extends CustomerBaseRequest {

    public interface IAutoLogin {
        @FormUrlEncoded
        @POST("customer/autologin/")
        Call<GenericResponse<Customer>> call(@Field("apiToken") String apiToken);
    }

    @Override
    protected void callAPIRequest() {
        // The token comes from the customer utilities rather than from the request arguments.
        String apiToken = CustomApplication.INSTANCE.getCustomerUtils().getToken();
        Call<GenericResponse<Customer>> call = mRetrofit.create(IAutoLogin.class).call(apiToken);
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.AUTO_LOGIN_EVENT;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<Customer> response, Response rawResponse) {
        // A response without metadata leaves the customer and stored credentials unchanged, but
        // the arguments are still returned.
        if (response != null && response.getMetadata() != null) {
            CustomApplication.setCustomer(response.getMetadata().getData());
            CustomApplication.INSTANCE.setNumberOfUnreadMessages(CustomApplication.CUSTOMER.getNumberOfUnreadMessages());
            CustomApplication.INSTANCE.setNumberOfUnreadNotifications(CustomApplication.CUSTOMER.getNumberOfUnreadNotifications());

            ContentValues formData = new ContentValues();
            formData.put("apiToken", mParameters.getString("apiToken"));
            formData.put("id_customer", CustomApplication.CUSTOMER.getIdAsString());
            formData.put("email", CustomApplication.CUSTOMER.getEmail());
            formData.put("facebook_login", false);
            // This put replaces the apiToken taken from mParameters above, so the stored token is
            // the one from the response.
            formData.put("apiToken", CustomApplication.CUSTOMER.getApiToken());
            CustomApplication.INSTANCE.getCustomerUtils().storeCredentials(formData);
        }

        // Returns a copy, so changes to the returned bundle's mappings do not alter mParameters.
        return new Bundle(mParameters);
    }

}
