/*
 * Followers tab of a profile. It supplies the followers request, the screen_name argument and the
 * follower count from the parent's seller information. When the parent asks for a refresh, it
 * reloads from page 1 the next time the tab becomes visible.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SocialMemberFollowersRequest;

public class UserProfileFollowersFragment extends UserProfileFollowBaseFragment<SocialMemberFollowersRequest> {

    /**
     * Set when the parent sends ACTION_REFRESH; the reload is deferred until the tab is next
     * visible, then the flag is cleared.
     */
    private boolean mRefreshData = false;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_PROFILE_FOLLOWERS;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Set after the base view is built; the base class passes this tab to the parent and
        // checks it when unfollowing.
        mCurrentTab = UserProfileFragment.Tabs.FOLLOWERS_TAB;
        return rootView;
    }

    @Override
    protected Class<SocialMemberFollowersRequest> getRequestClass() {
        return SocialMemberFollowersRequest.class;
    }

    @Override
    protected Bundle getRequestArguments() {
        Bundle arguments = new Bundle();
        arguments.putString("screen_name", getArguments().getString("screen_name"));
        return arguments;
    }

    @Override
    protected int getTotalUsers() {
        // Returns 0 without parent seller information; any item count is then at least 0, so
        // setAdapter ends paging after the first page.
        return mParent != null && null != mParent.getCurrentSellerInformation() ? mParent.getCurrentSellerInformation().getNumberFollowers() : 0;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mRefreshData) {
            mRefreshData = false;
            mCurrentPage = 1;
            // getUsers(1) empties the adapter before requesting, but it does nothing while another
            // load is still in flight.
            getUsers(1);
        }
    }

    @Override
    public void sendValuesToFragment(int action, Object value) {
        if (action == UserProfileFragment.ProfileActions.ACTION_REFRESH.ordinal()) {
            mRefreshData = true;
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        super.onSuccessEvent(request);
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        super.onErrorEvent(request);
        // The base handler's result is ignored and false is returned.
        return false;
    }
}
