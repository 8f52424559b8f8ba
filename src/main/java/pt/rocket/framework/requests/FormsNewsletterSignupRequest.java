/*
 * Loads the newsletter signup form under GET_NEWSLETTER_FORM_EVENT. prepareRequest picks the URL
 * from the form registry entry for this event's action, or from forms/newslettersignup/ when there
 * is no entry. Full-path mode is always on, so callAPIRequest sends mUrlPath as an encoded path.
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

public class FormsNewsletterSignupRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {

    @Override
    protected void callAPIRequest() {
        final IFormNewsletterSignup api = mRetrofit.create(IFormNewsletterSignup.class);
        api.call(mUrlPath).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_NEWSLETTER_FORM_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);

        final FormData localData = CustomApplication.INSTANCE.getFormDataRegistry().get(
                EventType.GET_NEWSLETTER_FORM_EVENT.action
        );
        // Entries exist only after FormsIndexRequest has stored this action's descriptor.
        if (localData != null) {
            parameters.putString("url", localData.getUrl());
        } else {
            parameters.putString("url", "forms/newslettersignup/");
        }
        // Set in both branches, so any use_full_path value from the caller is overridden.
        parameters.putBoolean("use_full_path", true);

        return parameters;
    }

    public interface IFormNewsletterSignup {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Form>>> call(@Path(
                value = "request", encoded = true) String request);
    }

}
