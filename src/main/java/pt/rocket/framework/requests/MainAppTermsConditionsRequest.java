/*
 * Fetches the app's terms and conditions as a list of strings with a GET whose key query is fixed
 * in the annotation. The result is reported as GET_TERMS_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainAppTermsConditionsRequest extends BaseRequest<GenericResponse<ArrayList<String>>, ArrayList<String>> {

    @Override
    protected void callAPIRequest() {
        IAppTermsConditions appTermsConditions = mRetrofit.create(IAppTermsConditions.class);
        Call<GenericResponse<ArrayList<String>>> call = appTermsConditions.call();
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_TERMS_EVENT;
    }

    public interface IAppTermsConditions {
        /**
         * The query string is part of the annotation, so no parameters are passed at call time.
         */
        @GET("main/getstatic?key=mobile_app_terms_and_conditions")
        Call<GenericResponse<ArrayList<String>>> call();
    }
}
