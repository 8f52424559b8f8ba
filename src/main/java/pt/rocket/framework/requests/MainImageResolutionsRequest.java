/*
 * Downloads the list of image resolutions and hands it to
 * ImageResolutionTableHelper.replaceAllImageResolutions for local storage. No response object is
 * published, so the data reaches the rest of the app only through that table.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.ImageResolutionTableHelper;
import pt.rocket.view.objects.ImageResolution;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainImageResolutionsRequest extends
        BaseRequest<GenericResponse<ArrayList<ImageResolution>>, ArrayList<ImageResolution>> {

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_RESOLUTIONS;
    }

    @Override
    protected void callAPIRequest() {
        IGetImageResolutions getImageResolutions = mRetrofit.create(IGetImageResolutions.class);
        Call<GenericResponse<ArrayList<ImageResolution>>> call = getImageResolutions.call();
        call.enqueue(mCallback);
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<ImageResolution>> response,
            Response rawResponse) {

        // The table is written before the result bundle is built, so storage has already happened
        // when the method returns.
        ImageResolutionTableHelper.replaceAllImageResolutions(response.getMetadata().getData());

        // A copy of mParameters with no keys added, so the caller gets back only its own inputs.
        return new Bundle(mParameters);
    }

    /**
     * Interface used for connection to send request
     */
    public interface IGetImageResolutions {
        @GET("main/imageresolutions/")
        Call<GenericResponse<ArrayList<ImageResolution>>> call();
    }
}
