/*
 * Follows or unfollows a member by screen name. prepareRequest must run first: it turns the
 * "action_type" int into an ActionTypes value in mAction, and that value picks both the endpoint
 * in callAPIRequest and the reported event type. A successful reply produces no result bundle.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.Response;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Follow and unfollow members
 */
public class SocialFollowUnfollowMemberRequest
        extends BaseRequest<BaseResponse<Void>, Void> {
    private ActionTypes mAction;

    @Override protected void callAPIRequest() {
        IFollowUnfollowMember apiService = mRetrofit.create(IFollowUnfollowMember.class);
        // mAction must be set by prepareRequest before this runs, because a switch on a null enum
        // throws a NullPointerException.
        switch (mAction) {
            case FOLLOW:
                apiService.follow(mParameters.getString("screen_name")).enqueue(mCallback);
                break;
            case UNFOLLOW:
                apiService.unfollow(mParameters.getString("screen_name")).enqueue(mCallback);
                break;
        }
    }

    @Override public Bundle prepareRequest(final Bundle data) {
        // The int is an index into values(): 0 is FOLLOW and 1 is UNFOLLOW. A missing key reads as
        // 0 and so means FOLLOW, and any other value throws ArrayIndexOutOfBoundsException.
        mAction = ActionTypes.values()[data.getInt("action_type")];
        return super.prepareRequest(data);
    }

    @NonNull @Override public EventType getEventType() {
        // Any other state, including a null mAction, reports UNFOLLOW_USER.
        if (mAction == ActionTypes.FOLLOW) {
            return EventType.FOLLOW_USER;
        } else {
            return EventType.UNFOLLOW_USER;
        }
    }

    @Nullable @Override
    protected Bundle parseSuccessResponse(final BaseResponse<Void> baseResponse, final Response response) {
        return null;
    }

    public enum ActionTypes {
        FOLLOW, UNFOLLOW
    }

    public interface IFollowUnfollowMember {
        @FormUrlEncoded @POST("social/followmember/")
        Call<BaseResponse<Void>> follow(@Field("screen_name") String screenName);

        @FormUrlEncoded @POST("social/unfollowmember/")
        Call<BaseResponse<Void>> unfollow(@Field("screen_name") String screenName);
    }
}
