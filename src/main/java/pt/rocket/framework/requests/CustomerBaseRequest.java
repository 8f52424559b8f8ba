/*
 * Shared success step for requests that return a Customer. It makes that customer current,
 * refreshes the unread message and notification counts, and stores credentials when the request
 * asked for autologin. It then returns the arguments, including any next step, for chaining.
 */
package pt.rocket.framework.requests;

import android.content.ContentValues;
import android.os.Bundle;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Customer;

public abstract class CustomerBaseRequest extends BaseRequest<GenericResponse<Customer>, Customer> {

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<Customer> response, Response rawResponse) {
        // This expects a non-null response and non-null metadata, and throws here if either is
        // null.
        CustomApplication.setCustomer(response.getMetadata().getData());
        CustomApplication.INSTANCE.setNumberOfUnreadMessages(CustomApplication.CUSTOMER.getNumberOfUnreadMessages());
        CustomApplication.INSTANCE.setNumberOfUnreadNotifications(CustomApplication.CUSTOMER.getNumberOfUnreadNotifications());

        // The copy keeps the request's own mFormData unchanged by the puts below.
        ContentValues formData = new ContentValues(mFormData);
        // getBoolean defaults to false, so credentials are stored only when the flag was set to
        // true.
        if (mParameters.getBoolean("__autologin_requested__")) {
            formData.put("facebook_login", false);
            formData.put("apiToken", CustomApplication.CUSTOMER.getApiToken());
            CustomApplication.INSTANCE.getCustomerUtils().storeCredentials(formData);
        }

        Bundle chainedStep = new Bundle(mParameters);
        if(null != mParameters.getSerializable("next_step")){
            chainedStep.putSerializable("next_step", mParameters.getSerializable("next_step"));
            chainedStep.putBundle("next_step_args", mParameters.getBundle("next_step_args"));
        }
        return chainedStep;
    }

}
