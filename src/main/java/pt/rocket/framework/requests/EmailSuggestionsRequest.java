/*
 * Sends the "email" parameter as the email query of a GET to newsletter/suggestDomain/. The
 * resulting list of SimpleDatasetObject is delivered under GET_EMAIL_SUGGESTIONS_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.SimpleDatasetObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class EmailSuggestionsRequest extends BaseRequest<GenericResponse<ArrayList<SimpleDatasetObject>>, ArrayList<SimpleDatasetObject>> {

    @Override
    protected void callAPIRequest() {
        final IEmailSugest api = mRetrofit.create(IEmailSugest.class);
        // Reads the "email" key from the prepared parameters. If the key is missing the value is
        // null, and Retrofit leaves a null @Query value out of the URL.
        api.call(mParameters.getString("email")).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_EMAIL_SUGGESTIONS_EVENT;
    }

    public interface IEmailSugest {
        @GET("newsletter/suggestDomain/")
        Call<GenericResponse<ArrayList<SimpleDatasetObject>>> call(@Query("email") String email);
    }

}
