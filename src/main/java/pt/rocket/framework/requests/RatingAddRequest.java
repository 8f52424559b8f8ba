/*
 * Submits a rating by POSTing form data to rating/add/; the server replies with a Survey inside a
 * GenericResponse, and the outcome is reported as ADD_RATING.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Survey;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class RatingAddRequest extends BaseRequest<GenericResponse<Survey>, Survey> {

    @Override
    protected void callAPIRequest() {
        IRatingAdd api = mRetrofit.create(IRatingAdd.class);
        // Enqueued, so the Survey reaches mCallback asynchronously instead of being returned here.
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.ADD_RATING;
    }

    public interface IRatingAdd {
        @FormUrlEncoded
        @POST("rating/add/")
        Call<GenericResponse<Survey>> call(@FieldMap Map<String, String> params);
    }
}
