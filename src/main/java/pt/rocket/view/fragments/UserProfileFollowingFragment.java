/*
 * Supplies the "following" tab of a user profile to the generic follow-list base fragment. It
 * names the request class and passes the profile's screen_name as the request argument. The total
 * comes from the parent profile's seller information, and the empty-list text is replaced with a
 * "not following" message. The first page is loaded on resume; when the tab becomes visible and a
 * refresh action from the profile has set the flag, paging resets and page 1 is fetched again,
 * and the flag is cleared by the visibility handler.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SocialMemberFollowingRequest;
import pt.rocket.view.R;
import pt.rocket.view.utils.tracking.TrackingManager;

public class UserProfileFollowingFragment extends UserProfileFollowBaseFragment<SocialMemberFollowingRequest> {

    /**
     * Should refresh data
     */
    private boolean mRefreshData;

    /**
     * Builds a new instance of {@link pt.rocket.view.fragments.UserProfileFollowingFragment}.
     */
    public UserProfileFollowingFragment() {
        super();
        this.mRefreshData = false;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_PROFILE_FOLLOWING;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final Bundle values = new Bundle();
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PROFILE_FOLLOWINGS, values);

        // Assigned after the base view is built, so code that runs inside super.onCreateView still
        // sees the previous tab value.
        this.mCurrentTab = UserProfileFragment.Tabs.FOLLOWING_TAB;

        assert view != null;
        TextView tv = (TextView) view.findViewById(R.id.profile_follow_empty_text);
        tv.setText(getString(R.string.STRING_PROFILE_NOT_FOLLOWING1));

        return view;
    }

    @Override
    protected Class<SocialMemberFollowingRequest> getRequestClass() {
        return SocialMemberFollowingRequest.class;
    }

    @Override
    protected Bundle getRequestArguments() {
        Bundle values = new Bundle();
        // The fragment must have been created with arguments; if they lack screen_name, a null
        // value is put into the request bundle.
        values.putString("screen_name", getArguments().getString("screen_name"));
        return values;
    }

    @Override
    protected int getTotalUsers() {
        // Falls back to 0 while there is no parent or its seller information has not been loaded
        // yet.
        return (mParent != null && null != mParent.getCurrentSellerInformation()) ? mParent.getCurrentSellerInformation().getNumberFollows() : 0;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only when the tab becomes visible and a refresh is pending; then paging restarts
        // and data is reloaded from the first page.
        if (isVisibleToUser && this.mRefreshData) {
            this.mRefreshData = false;
            mCurrentPage = 1;
            getUsers(1);
        }
    }

    @Override
    public void sendValuesToFragment(final int action, final Object value) {
        if (action == UserProfileFragment.ProfileActions.ACTION_REFRESH.ordinal()) {
            this.mRefreshData = true;
        }
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        super.onSuccessEvent(request);
    }

    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        super.onErrorEvent(request);
        return false;
    }
}
