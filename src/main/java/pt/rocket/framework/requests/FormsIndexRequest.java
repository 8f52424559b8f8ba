/*
 * Fetches the list of form descriptors from forms/index/ and stores each one in the application
 * form registry, keyed by its action. The other form requests read that registry in prepareRequest
 * to pick their URL. They fall back to fixed paths when this request has not yet filled an entry.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.forms.FormData;

import retrofit2.Call;
import retrofit2.http.GET;

public class FormsIndexRequest
        extends BaseRequest<GenericResponse<ArrayList<FormData>>, ArrayList<FormData>> {

    @Override
    protected void callAPIRequest() {
        final IGetForms api = mRetrofit.create(IGetForms.class);
        api.call().enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.INIT_FORMS;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<FormData>> response, Response rawResponse) {
        final HashMap<String, FormData> formDataRegistry = CustomApplication.INSTANCE.getFormDataRegistry();
        // A duplicate action overwrites the earlier entry. The registry is never cleared, so
        // entries missing from this response keep their old values.
        for (FormData data : response.getMetadata().getData()) {
            formDataRegistry.put(data.getAction(), data);
        }

        // Returns a copy of the request parameters, not the forms; the registry holds the data.
        return new Bundle(mParameters);
    }

    public interface IGetForms {
        @GET("forms/index/")
        Call<GenericResponse<ArrayList<FormData>>> call();
    }

}
