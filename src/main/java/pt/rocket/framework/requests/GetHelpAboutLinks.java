/*
 * Fetches the help and about link items from the fixed endpoint main/helpabout/ with a
 * parameterless GET. The reply is delivered through mCallback as GET_HELP_ABOUT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.HelpItem;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Request that fetches the help and about links
 */

public class GetHelpAboutLinks extends BaseRequest<GenericResponse<ArrayList<HelpItem>>, ArrayList<HelpItem>> {
    @Override
    protected void callAPIRequest() {
        IGetHelpAboutLinks iGetHelpAboutLinks = mRetrofit.create(IGetHelpAboutLinks.class);
        // No request parameters are used; every call hits the same endpoint.
        Call<GenericResponse<ArrayList<HelpItem>>> callLinks = iGetHelpAboutLinks.call();
        callLinks.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_HELP_ABOUT;
    }

    private interface IGetHelpAboutLinks {
        @GET("main/helpabout/")
        Call<GenericResponse<ArrayList<HelpItem>>> call();
    }
}
