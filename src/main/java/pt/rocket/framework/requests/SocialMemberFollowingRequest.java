/*
 * Fetches the members a user follows with a GET to social/memberfollowing/ and enqueues it on
 * mCallback. Every entry of the map that getMapParameters returns is sent as a query value, and
 * the payload is typed as FollowUsers.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.FollowUsers;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Get people a user is following.
 */
public class SocialMemberFollowingRequest
        extends BaseRequest<BaseResponse<FollowUsers>,FollowUsers> {

    @Override protected void callAPIRequest() {
        IMemberFollowing apiService = mRetrofit.create(IMemberFollowing.class);
        apiService.call(getMapParameters()).enqueue(mCallback);
    }

    @NonNull @Override public EventType getEventType() {
        return EventType.GET_FOLLOWING;
    }

    public interface IMemberFollowing {
        /**
         * QueryMap adds each map entry as a separate query parameter.
         */
        @GET("social/memberfollowing/")
        Call<BaseResponse<FollowUsers>> call(@QueryMap Map<String, String> data);
    }
}
