/*
 * Loads the address-creation form definitions under GET_CREATE_ADDRESS_FORM_EVENT. prepareRequest
 * looks up this event's action in the application form registry, which FormsIndexRequest fills. If
 * an entry exists, its URL is used in full-path mode; otherwise callAPIRequest falls back to
 * forms/addresscreate/.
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

public class FormsAddressCreateRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {

    @Override
    protected void callAPIRequest() {
        String url = mUrlPath;
        // Unless full-path mode is on, the fixed path replaces mUrlPath regardless of what the
        // caller supplied.
        if (!mUseFullPath)
            url = "forms/addresscreate/";

        final IFormAddressCreate api = mRetrofit.create(IFormAddressCreate.class);
        api.call(url).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_CREATE_ADDRESS_FORM_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle bundle = super.prepareRequest(arguments);

        final FormData localData = CustomApplication.INSTANCE.getFormDataRegistry().get(
                EventType.GET_CREATE_ADDRESS_FORM_EVENT.action
        );
        // Only a registry entry turns on full-path mode here; without one the caller's bundle is
        // returned as prepared by super.
        if (localData != null) {
            bundle.putBoolean("use_full_path", true);
            bundle.putString("url", localData.getUrl());
        }
        return bundle;
    }

    public interface IFormAddressCreate {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Form>>> call(@Path(
                value = "request", encoded = true) String request);
    }

}
