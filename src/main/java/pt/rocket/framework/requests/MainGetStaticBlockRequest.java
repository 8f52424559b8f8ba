/*
 * Fetches the content of one CMS static block, chosen by a key taken from the request bundle, and
 * returns it as a list of strings. prepareRequest must run before callAPIRequest, because it fills
 * in the key that the query uses.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class MainGetStaticBlockRequest extends
        BaseRequest<GenericResponse<ArrayList<String>>, ArrayList<String>> {

    private String mCmsKey;

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CMS_STATIC_PAGE;
    }

    @Override
    protected void callAPIRequest() {
        IGetStaticBlock getStaticBlockEvent = mRetrofit.create(IGetStaticBlock.class);
        Call<GenericResponse<ArrayList<String>>> call = getStaticBlockEvent.call(mCmsKey);
        call.enqueue(mCallback);
    }

    @Override
    public Bundle prepareRequest(Bundle data) {
        mCmsKey = data.getString("cms_key");

        return super.prepareRequest(data);
    }

    /**
     * Interface used for connection to send request
     */
    public interface IGetStaticBlock {
        @GET("main/getstatic/")
        Call<GenericResponse<ArrayList<String>>> call(
                @Query("key") String key);
    }
}
