/*
 * Posts a form-encoded listing action, which is cancel, edit or relist. prepareRequest reads the
 * action from the "action_type" parameter into mActionType. callAPIRequest uses it to pick the
 * endpoint for the same getFormData() fields, and getEventType uses it to pick the matching event.
 * prepareRequest must therefore run before the other two.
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

/**
 * Listing actions request (cancel, edit, relist)
 */
public class ListingActionsRequest extends BaseRequest<GenericResponse<Void>, Void> {
    /**
     * Null until prepareRequest runs; both switches below depend on it.
     */
    private ActionType mActionType;

    @Override
    protected void callAPIRequest() {
        IListingAction iListingAction = mRetrofit.create(IListingAction.class);
        Call<GenericResponse<Void>> call = null;
        // Each action sends the same form fields to its own endpoint.
        switch (mActionType) {
            case CANCEL_ACTION:
                call = iListingAction.callCancelListing(getFormData());
                break;
            case RELIST_ACTION:
                call = iListingAction.callRelistListing(getFormData());
                break;
            case EDIT_CANCEL:
                call = iListingAction.callEditListing(getFormData());
                break;
        }
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        EventType eventType;
        // The default case makes any value not listed report CANCEL_LISTING.
        switch (mActionType) {
            case CANCEL_ACTION:
                eventType = EventType.CANCEL_LISTING;
                break;
            case RELIST_ACTION:
                eventType = EventType.RELIST_LISTING;
                break;
            case EDIT_CANCEL:
                eventType = EventType.EDIT_LISTING;
                break;
            default:
                eventType = EventType.CANCEL_LISTING;
                break;
        }
        return eventType;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle bundle = super.prepareRequest(parameters);
        // The caller must put an ActionType Serializable under "action_type".
        mActionType = (ActionType) bundle.getSerializable("action_type");
        return bundle;
    }

    /**
     * IListingAction Interface that communicates with the API
     */
    public interface IListingAction {
        @FormUrlEncoded
        @POST("customer/cancellisting/")
        Call<GenericResponse<Void>> callCancelListing(@FieldMap Map<String, String> keyMap);

        @FormUrlEncoded
        @POST("customer/editlisting/")
        Call<GenericResponse<Void>> callEditListing(@FieldMap Map<String, String> keyMap);

        @FormUrlEncoded
        @POST("customer/relisting/")
        Call<GenericResponse<Void>> callRelistListing(@FieldMap Map<String, String> keyMap);
    }

    public enum ActionType {
        /**
         * EDIT_CANCEL is the value that selects the edit endpoint and EDIT_LISTING.
         */
        CANCEL_ACTION, EDIT_CANCEL, RELIST_ACTION
    }
}
