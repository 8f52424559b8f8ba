/*
 * Unsubscribes from the newsletter by POSTing form data to the newsletter/unsign/ endpoint,
 * expecting no data object back and reporting as UNSUBSCRIBE_NEWSLETTER_EVENT.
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

public class NewsletterUnsubscribeRequest extends BaseRequest<GenericResponse<Void>, Void> {

    @Override
    protected void callAPIRequest() {
        INewsletterUnsubscribe api = mRetrofit.create(INewsletterUnsubscribe.class);
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.UNSUBSCRIBE_NEWSLETTER_EVENT;
    }

    /**
     * Each map entry becomes one URL-encoded form field in the POST body; the endpoint segment is
     * unsign, which must stay as written to reach the server.
     */
    public interface INewsletterUnsubscribe {
        @FormUrlEncoded
        @POST("newsletter/unsign/")
        Call<GenericResponse<Void>> call(@FieldMap Map<String, String> params);
    }
}
