/*
 * Subscribes to the newsletter by POSTing the request's form data to newsletter/signup/; only
 * success or failure matters, so the payload type is Void.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class NewsletterSignupRequest extends BaseRequest<GenericResponse<Void>, Void> {
    @Override
    protected void callAPIRequest() {
        INewsletterSignup api = mRetrofit.create(INewsletterSignup.class);
        // Asynchronous: the reply is routed to mCallback and reported as
        // SUBSCRIBE_NEWSLETTER_EVENT.
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.SUBSCRIBE_NEWSLETTER_EVENT;
    }

    public interface INewsletterSignup {
        @FormUrlEncoded
        @POST("newsletter/signup/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> params);
    }
}
