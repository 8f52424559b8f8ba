/*
 * Fetches popular members with a parameterless GET to social/popularmembers/, enqueues it on
 * mCallback, and types the payload as FollowUsers under the GET_POPULAR_MEMBERS event.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.FollowUsers;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Get the most popular members in the app.
 */
public class SocialPopularMembersRequest
        extends BaseRequest<BaseResponse<FollowUsers>,FollowUsers> {

    @Override protected void callAPIRequest() {
        IPopularMembers apiServices = mRetrofit.create(IPopularMembers.class);
        // No parameters are read from mParameters, so the request is always a bare GET.
        apiServices.call().enqueue(mCallback);
    }

    @NonNull @Override public EventType getEventType() {
        return EventType.GET_POPULAR_MEMBERS;
    }

    public interface IPopularMembers {
        @GET("social/popularmembers/")
        Call<BaseResponse<FollowUsers>> call();
    }
}
