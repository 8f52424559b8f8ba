/*
 * Fetches the content behind a link as a CMSItem with a GET to mUrlPath. On success, the item from
 * the response metadata is placed under "response" next to a copy of the request parameters.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.CMSItem;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Class to request the content from a link using Retrofit 2.0
 */
public class MainGetAboutBlocksContentRequest extends BaseRequest<GenericResponse<CMSItem>, CMSItem> {

    @Override
    protected void callAPIRequest() {
        IGetAboutBlockContent iGetAboutBlockContent = mRetrofit.create(IGetAboutBlockContent.class);
        // Unlike the other full-path requests, mUrlPath is passed whole, with no query pairs split
        // out into a map.
        Call<GenericResponse<CMSItem>> call = iGetAboutBlockContent.call(mUrlPath);
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_ABOUT_BLOCKS;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle bundle = super.prepareRequest(parameters);
        // Marks the prepared bundle with "use_full_path"; this class does not read it.
        bundle.putBoolean("use_full_path", true);
        return bundle;
    }

    @Nullable
    @Override
    protected Bundle parseSuccessResponse(GenericResponse<CMSItem> response, Response rawResponse) {
        // The copied request parameters travel with the result, and the CMSItem is added as a
        // Parcelable under "response".
        Bundle bundle = new Bundle(mParameters);
        bundle.putParcelable("response", response.getMetadata().getData());
        return bundle;
    }

    /**
     * Interface used to communicate with the API
     */
    public interface IGetAboutBlockContent {
        /**
         * Only a path is taken; any query must already be part of the string.
         */
        @GET("{request}")
        Call<GenericResponse<CMSItem>> call(@Path(encoded = true, value = "request") String url);
    }
}
