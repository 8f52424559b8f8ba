/*
 * Loads the push-notification settings form under GET_PUSH_NOTIFICATIONS_FORM. The URL comes from
 * the form registry entry for the event's action, which FormsIndexRequest fills, or else from the
 * action string itself. Full-path mode is always on, and callAPIRequest sends mUrlPath as an
 * encoded path.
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

public class FormsPushNotificationsSettingsRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {

    /**
     * The fallback path is the same string as the registry lookup key, so the request works before
     * the form index has loaded.
     */
    private static final String URL = EventType.GET_PUSH_NOTIFICATIONS_FORM.action;

    @Override
    protected void callAPIRequest() {
        final IFormPushSettings api = mRetrofit.create(IFormPushSettings.class);
        api.call(mUrlPath).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_PUSH_NOTIFICATIONS_FORM;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);

        final FormData localData = CustomApplication.INSTANCE.getFormDataRegistry().get(
                EventType.GET_PUSH_NOTIFICATIONS_FORM.action
        );
        if (localData != null) {
            parameters.putString("url", localData.getUrl());
        } else {
            parameters.putString("url", URL);
        }
        // Forced on in both branches, so the caller cannot switch full-path mode off for this
        // request.
        parameters.putBoolean("use_full_path", true);
        return parameters;
    }

    public interface IFormPushSettings {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Form>>> call(@Path(
                value = "request", encoded = true) String request);
    }

}
