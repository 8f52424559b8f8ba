/*
 * Loads the newsletter unsubscribe form under GET_UNSUBSCRIBE_NEWSLETTER_FORM_EVENT. It takes the
 * URL from the registry entry that FormsIndexRequest stores for this event's action, falling back
 * to forms/newsletterunsubscribe/. Full-path mode is always on, and callAPIRequest sends mUrlPath
 * unescaped.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class FormsNewsletterUnsubscribeRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {

    @Override
    protected void callAPIRequest() {
        final IFormNewsletterUnsubscribe api = mRetrofit.create(IFormNewsletterUnsubscribe.class);
        api.call(mUrlPath).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_UNSUBSCRIBE_NEWSLETTER_FORM_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);

        final FormData localData = CustomApplication.INSTANCE.getFormDataRegistry().get(
                EventType.GET_UNSUBSCRIBE_NEWSLETTER_FORM_EVENT.action
        );
        // A registry hit means the server-provided URL takes precedence over the fixed fallback
        // path.
        if (localData != null) {
            parameters.putString("url", localData.getUrl());
        } else {
            parameters.putString("url", "forms/newsletterunsubscribe/");
        }
        // Applied in both branches, overriding any use_full_path value the caller passed in.
        parameters.putBoolean("use_full_path", true);

        return parameters;
    }

    public interface IFormNewsletterUnsubscribe {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Form>>> call(@Path(
                value = "request", encoded = true) String request);
    }

}
