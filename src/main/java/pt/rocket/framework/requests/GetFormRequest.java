/*
 * Loads a list of Form definitions with a GET to the path held in mUrlPath. prepareRequest marks
 * the request with "use_full_path". callAPIRequest then splits the query string out of mUrlPath
 * and hands path and queries to Retrofit separately, and the reply is delivered as GET_FORM_EVENT.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.forms.Form;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Form Request, to processed the request of a form with Retrofit 2.0
 * <p>
 * receives:
 * Response: GenericResponse<ArrayList<Form>> response
 * <p>
 * Returns the list of Form
 */
public class GetFormRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {

    @Override
    protected void callAPIRequest() {
        IGetForm getForm = mRetrofit.create(IGetForm.class);
        HashMap<String, String> _queries = new HashMap<>();

        // mUrlPath is overwritten with the path alone, and its query pairs move into _queries.
        mUrlPath = extractUrlParameters(mUrlPath, _queries);
        Call<GenericResponse<ArrayList<Form>>> call = getForm.call(mUrlPath, _queries);
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_FORM_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle bundle = super.prepareRequest(parameters);
        // Nothing in this class reads "use_full_path"; it only travels in the prepared bundle.
        bundle.putBoolean("use_full_path", true);
        return bundle;
    }

    public interface IGetForm {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Form>>> call(@Path(encoded = true, value = "request") String url, @QueryMap HashMap<String, String> keyValue);
    }
}
