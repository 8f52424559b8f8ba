/*
 * Fetches the reasons a user may give for cancelling a newsletter, using a plain GET to
 * newsletter/cancelreasons/ with no parameters, and parses the reply as a list of CancelReason.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.CancelReason;

import retrofit2.Call;
import retrofit2.http.GET;

public class NewsletterCancelReasonsRequest extends BaseRequest<GenericResponse<ArrayList<CancelReason>>, ArrayList<CancelReason>> {
    @Override
    protected void callAPIRequest() {
        ICancelReasons api = mRetrofit.create(ICancelReasons.class);
        // No form data or query is attached, so entries in mParameters never reach this call.
        api.call().enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.GET_NEWSLETTER_CANCEL_REASONS;
    }

    public interface ICancelReasons {
        @GET("newsletter/cancelreasons/")
        Call<GenericResponse<ArrayList<CancelReason>>> call();
    }

}
