/*
 * Submits a form to a server path given by the caller: prepareRequest normalizes the url parameter
 * and marks it as full-path, and callAPIRequest then POSTs getFormData to mUrlPath, expecting no
 * data in the reply.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class SendFormDataRequest extends BaseRequest<GenericResponse<Void>, Void> {
    @Override
    protected void callAPIRequest() {
        ISendFormData api = mRetrofit.create(ISendFormData.class);
        api.call(mUrlPath, getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.SEND_FORM_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle params = super.prepareRequest(parameters);
        String url = params.getString("url");
        String newUrl;
        // A single leading slash is removed so the path stays relative to the base URL; for
        // example /form/submit becomes form/submit, while a null url stays null.
        if (url != null && url.startsWith("/")) {
            newUrl = url.substring(1);
        } else {
            newUrl = url;
        }
        params.putString("url", newUrl);
        params.putBoolean("use_full_path", true);
        return params;
    }

    public interface ISendFormData {
        /**
         * Both the path and the field map are marked encoded, so their values must already be
         * URL-encoded; Retrofit will not escape them again.
         */
        @FormUrlEncoded
        @POST("{request}")
        Call<GenericResponse<Void>> call(
                @Path(value = "request", encoded = true)
                        String path,
                @FieldMap(encoded = true) Map<String, String> params);
    }
}
