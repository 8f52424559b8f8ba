/*
 * Loads the address-edit form definitions under GET_EDIT_ADDRESS_FORM_EVENT. It takes the URL from
 * the form registry entry for this event's action when FormsIndexRequest has stored one. Otherwise
 * it assigns the fixed forms/addressedit/ path directly to mUrlPath, which callAPIRequest sends
 * unchanged.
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

public class FormsAddressEditRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {

    @Override
    protected void callAPIRequest() {
        final IAddressEdit api = mRetrofit.create(IAddressEdit.class);
        api.call(mUrlPath).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_EDIT_ADDRESS_FORM_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);

        final FormData localData = CustomApplication.INSTANCE.getFormDataRegistry().get(
                EventType.GET_EDIT_ADDRESS_FORM_EVENT.action
        );
        if (localData != null) {
            parameters.putString("url", localData.getUrl());
            parameters.putBoolean("use_full_path", true);
        } else {
            // This is assigned after super.prepareRequest, so the fixed path is in mUrlPath when
            // callAPIRequest reads it. use_full_path is left as the caller set it.
            mUrlPath = "forms/addressedit/";
        }
        return parameters;
    }

    public interface IAddressEdit {
        @GET("{request}")
        Call<GenericResponse<ArrayList<Form>>> call(@Path(
                value = "request", encoded = true) String request);
    }

}
