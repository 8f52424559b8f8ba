/*
 * Logs a customer in with email and password by posting exactly two url-encoded fields to
 * customer/login/ and reporting the result as LOGIN_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Customer;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Login a user with email and password
 */
public class CustomerLoginRequest extends CustomerBaseRequest {

    @Override
    protected void callAPIRequest() {
        ICustomerLogin iCustomerLogin = mRetrofit.create(ICustomerLogin.class);
        // Only the "LoginForm[email]" and "LoginForm[password]" entries are read from mFormData
        // and sent under the same field names; any other form entries are ignored.
        iCustomerLogin.call(mFormData.getAsString("LoginForm[email]"),
                mFormData.getAsString("LoginForm[password]")).enqueue(
                mCallback);
    }

    public interface ICustomerLogin {
        @FormUrlEncoded
        @POST("customer/login/")
        Call<GenericResponse<Customer>> call(@Field("LoginForm[email]") String username,
                                             @Field("LoginForm[password]") String password);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.LOGIN_EVENT;
    }

}
