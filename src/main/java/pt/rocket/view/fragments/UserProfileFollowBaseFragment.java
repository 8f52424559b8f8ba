/*
 * Shows a paged, single-column grid of members for one profile tab and keeps it in step with
 * follow and unfollow actions. Subclasses supply the request class, its arguments and the total
 * member count. getUsers asks for 18 members per page, and onSuccessEvent routes each response by
 * event type to fillGrid, which advances the page counter and hands the members to setAdapter.
 * mCurrentPage holds the next page to fetch, or -1 once paging is over, and mIsLoadingMore blocks
 * overlapping loads until a page or an error arrives. On the user's own profile an empty list falls
 * back to popular members, and follow clicks from a logged-out user go through login with a bundle
 * that lets the action resume.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SocialFollowUnfollowMemberRequest;
import pt.rocket.framework.requests.SocialMemberFollowersRequest;
import pt.rocket.framework.requests.SocialMemberFollowingRequest;
import pt.rocket.framework.requests.SocialPopularMembersRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.UserProfilerFollowAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.FollowUser;
import pt.rocket.view.objects.FollowUsers;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Generic over the list request so getUsers can create it reflectively from getRequestClass; if
 * that instantiation throws, getUsers shows the empty state instead.
 */
public abstract class UserProfileFollowBaseFragment<T extends BaseRequest> extends BaseFragment {

    /**
     * Owning profile fragment, found by tag in onCreate; it stays null when the fragment has no
     * arguments, so most uses check it first.
     */
    protected UserProfileFragment mParent;
    /**
     * True when the parent has no seller screen name or that name equals the logged-in customer's;
     * it decides the empty-state text, the popular-members fallback and whether the parent is
     * notified of follow changes.
     */
    protected boolean mIsCurrentUser;

    /**
     * Set only by the scroll listener when it asks for another page, so only scroll-driven loads
     * are tracked as paging; cleared after one tracking call.
     */
    private boolean mTrackingAllowed = false;
    /**
     * Adapter position of the last clicked member, restored in setAdapter after returning; 0 means
     * there is nothing to restore.
     */
    private int mCurrentScrollPosition;
    /**
     * Prevents concurrent page requests; set in getUsers and cleared in fillGrid when a
     * non-empty page arrives, when an empty page arrives, or when a request fails.
     */
    private boolean mIsLoadingMore;
    /**
     * Value of mCurrentPage when a member was clicked, compared in setAdapter to decide when the
     * saved scroll position can be dropped.
     */
    private int mLoadedPage = 1;

    protected RecyclerView mFollowGridView;
    protected ArrayList<FollowUser> mFollowUsersList;
    protected LinearLayout mFollowGridContainer;
    protected View mNoFollowView;
    protected View mNoFollowText2;
    private View mLoading;
    /**
     * Next page to request, or -1 when no more pages exist, which stops the scroll listener from
     * fetching.
     */
    protected int mCurrentPage;

    /**
     * Member targeted by the pending follow or unfollow; set in callAPI, used for the confirmation
     * message, then usually cleared.
     */
    protected FollowUser mCurrentUser;
    protected UserProfileFragment.Tabs mCurrentTab;

    public UserProfileFollowBaseFragment() {
        super(Boolean.TRUE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The parent's tag is the parent_fragment value joined to unique_md5_key, so both
            // arguments must match the tag the parent was added with.
            mParent = (UserProfileFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(bundle.getSerializable("parent_fragment") + bundle.getString("unique_md5_key"));
        }

        if (null != mParent) {
            // Example: a null seller name gives true; a seller name equal to the logged-in
            // customer's screen name gives true; with no logged-in customer, any non-null seller
            // name gives false.
            mIsCurrentUser = (null == mParent.getSellerScreenName() || (CustomApplication.CUSTOMER != null && mParent.getSellerScreenName().equals(CustomApplication.CUSTOMER.getScreenName())));
        }
    }

    protected abstract Bundle getRequestArguments();

    protected abstract Class<T> getRequestClass();

    protected abstract int getTotalUsers();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_profile_follow_layout_default, container, false);
        mNoFollowView = rootView.findViewById(R.id.profile_follow_no_followers_container);
        mNoFollowText2 = rootView.findViewById(R.id.profile_follow_empty_text2);
        mFollowGridContainer = (LinearLayout) rootView.findViewById(R.id.profile_follow_container);

        mFollowGridView = (RecyclerView) rootView.findViewById(R.id.profile_follow_grid);
        mFollowGridView.addItemDecoration(new SpacesItemDecoration(6));
        // A span count of 1 makes the grid a single column; the scroll listener casts to
        // GridLayoutManager, so the manager must stay this type.
        mFollowGridView.setLayoutManager(new GridLayoutManager(getBaseActivity(), 1));
        mFollowGridView.addOnScrollListener(mOnScrollChangedListener);
        setRecyclerView(mFollowGridView, 1);

        // If it's not my profile, we just hide this text
        if (!mIsCurrentUser) {
            mNoFollowText2.setVisibility(View.GONE);
        }

        // Restores the list and page saved in onSaveInstanceState; no adapter is restored, so
        // onResume still reloads from page 1.
        if (savedInstanceState != null) {
            mFollowUsersList = savedInstanceState.getParcelableArrayList("key_current_products");
            mCurrentPage = savedInstanceState.getInt("key_current_page");
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isDetached()) {
            return;
        }

        getBaseActivity().hideSoftKeyboard();

        // A missing adapter means nothing is shown yet, so paging restarts at page 1; an existing
        // adapter keeps its data, for example when coming back from a member's profile.
        if (null == mFollowGridView.getAdapter()) {
            mCurrentPage = 1;
            if (mFollowUsersList !=null ) {
                mFollowUsersList.clear();
            }
            showLoading();
            getUsers(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("key_current_products", mFollowUsersList);
        outState.putInt("key_current_page", mCurrentPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * On the user's own profile the empty state triggers a popular-members request whose response
     * fills the grid; on other profiles the overlay is hidden at once.
     */
    protected void showNoFollowers() {
        mNoFollowView.setVisibility(View.VISIBLE);
        if (mIsCurrentUser) {
            // Loading is hidden once the popular members are shown
            RequestManager.newRequest(new SocialPopularMembersRequest()).setCallback(mResponseCallback).execute();
        } else {
            hideLoading();
        }
    }

    protected void hideNoFollowers() {
        mNoFollowView.setVisibility(View.GONE);
        mFollowGridView.setVisibility(View.VISIBLE);
    }

    /**
     * The overlay view is looked up lazily from the root view and cached for later calls.
     */
    protected void hideLoading() {
        if (mLoading == null) {
            View rootView = getView();
            if (rootView != null) {
                mLoading = rootView.findViewById(R.id.profile_follow_loading_overlay);
            }
        }
        mLoading.setVisibility(View.GONE);
        mFollowGridView.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        if (mLoading == null) {
            View rootView = getView();
            if (rootView != null) {
                mLoading = rootView.findViewById(R.id.profile_follow_loading_overlay);
            }
        }
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        FollowUsers response;
        UserProfilerFollowAdapter adapter;
        Bundle result;
        FollowUser tempUser;

        switch (request.getEventType()) {
            case GET_FOLLOWING:
                response = ((SocialMemberFollowingRequest) request).getResponse();

                // An empty or missing list clears mIsLoadingMore, ends paging after the first page,
                // shows the empty state and returns before fillGrid.
                if (null == response.getMembers() || (null != response.getMembers() && response.getMembers().isEmpty())) {
                    mIsLoadingMore = false;
                    if (mCurrentPage > 1) {
                        mCurrentPage = -1;
                    }
                    showNoFollowers();
                    return;
                }
                hideNoFollowers();

                // The tracked page number is the page just requested, because fillGrid increments
                // mCurrentPage only afterwards.
                if (mTrackingAllowed) {
                    trackPagingFollowing();
                    mTrackingAllowed = false;
                }
                fillGrid(response, EventType.GET_FOLLOWING);
                break;

            case GET_FOLLOWERS:
                response = ((SocialMemberFollowersRequest) request).getResponse();

                if (null == response.getMembers() || (null != response.getMembers() && response.getMembers().isEmpty())) {
                    mIsLoadingMore = false;
                    if (mCurrentPage > 1) {
                        mCurrentPage = -1;
                    }
                    showNoFollowers();
                    return;
                }
                hideNoFollowers();

                if (mTrackingAllowed) {
                    trackPagingFollowers();
                    mTrackingAllowed = false;
                }
                fillGrid(response, EventType.GET_FOLLOWERS);

                break;

            case GET_POPULAR_MEMBERS:
                response = ((SocialPopularMembersRequest) request).getResponse();

                // We have shown the 'no followers message, but now we are showing popular users, lets try get our user from the returned users
                if (mCurrentUser != null && response != null) {
                    // Copies the follow state of the member just acted on into its entry among the
                    // popular members, so that entry shows it.
                    FollowUser user = response.getFollowUser(mCurrentUser.getScreenName());
                    // If the user's on the returned list we pass the 'isfollowing' value
                    if (user != null) {
                        user.setIsFollowedByMe(mCurrentUser.isFollowedByMe());
                    }
                }
                mCurrentUser = null;
                // Clearing the list first means that if the existing adapter is reused, the
                // appended popular members replace the old rows.
                if (mFollowUsersList != null) {
                    mFollowUsersList.clear();
                }
                fillGrid(response, EventType.GET_POPULAR_MEMBERS);
                // Set after fillGrid so the popular-members list is never paged by scrolling.
                mCurrentPage = -1;
                break;

            case FOLLOW_USER:
                int followComplete = UserProfileFragment.ProfileActions.ACTION_FOLLOW.ordinal();
                // Only the owner's own profile informs the parent, passing the follow action's
                // ordinal and this tab.
                if (mParent != null && mIsCurrentUser) {
                    mParent.sendValuesToFragment(followComplete, mCurrentTab);
                }

                // Fall back to the user sent with the request
                tempUser = request.getResponseBundle().getParcelable("follow_user");
                if (mCurrentUser == null) {
                    mCurrentUser = tempUser;
                }

                adapter = (UserProfilerFollowAdapter) mFollowGridView.getAdapter();

                if (adapter != null) {
                    // Adds the followed member only if no row has the same screen name, so a
                    // follow from the popular list doesn't duplicate an entry.
                    addElementIfNeeded(tempUser, adapter.getDataset(), adapter);
                    hideNoFollowers();
                }

                BaseActivity activity = getBaseActivity();
                String message = String.format(
                        getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_FOLLOWED), mCurrentUser.getScreenName());
                activity.displayInformationMessage(message, false);
                trackingFollowFeature();
                mCurrentUser = null;

                break;

            case UNFOLLOW_USER:

                result = request.getResponseBundle();
                boolean resetCurrentUser = true;
                int unfollowComplete = UserProfileFragment.ProfileActions.ACTION_UNFOLLOW.ordinal();

                if (mCurrentUser == null) {
                    tempUser = result.getParcelable("follow_user");
                    mCurrentUser = tempUser;
                }

                // If is my profile and it's the Following tab
                if (mIsCurrentUser && mCurrentTab == UserProfileFragment.Tabs.FOLLOWING_TAB) {
                    adapter = (UserProfilerFollowAdapter) mFollowGridView.getAdapter();
                    if (adapter != null) {
                        adapter.remove(mCurrentUser);
                        adapter.notifyDataSetChanged();
                        if (adapter.getItemCount() == 0) {
                            showLoading();
                            resetCurrentUser = false;
                            showNoFollowers();
                        }
                    }
                }

                if (mParent != null && mIsCurrentUser) {
                    mParent.sendValuesToFragment(unfollowComplete, mCurrentTab);
                }

                activity = getBaseActivity();
                message = String.format(
                        getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_UNFOLLOWED), mCurrentUser.getScreenName());
                activity.displayInformationMessage(message, false);

                if (resetCurrentUser) {
                    mCurrentUser = null;
                }
                trackingUnfollowFeature();
                break;

            default:

                break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        mIsLoadingMore = false;
        if (getView() != null) {
            hideLoading();
        }
        Bundle result = request.getResponseBundle();
        // When the activity handles the error, loading is hidden and nothing more is shown.
        // Otherwise the validate messages are joined with a comma, for example a list of "a" and
        // "b" becomes "a, b". The method returns true on both paths.
        if (getBaseActivity().handleErrorResponse(result)) {
            getBaseActivity().hideLoading();
        } else {

            @SuppressWarnings("unchecked")
            HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) result
                    .getSerializable("responseerrormessage");
            StringBuilder validationMessages = new StringBuilder();
            boolean needsSeparator = false;
            if (errorMessages != null && !errorMessages.isEmpty() && errorMessages.get("validate") != null) {
                List<String> messageElements = errorMessages.get("validate");
                for (String value : messageElements) {
                    if (needsSeparator) {
                        validationMessages.append(", ");
                    }
                    validationMessages.append(value);
                    needsSeparator = true;
                }
            }
            getBaseActivity().hideLoading();
            getBaseActivity().displayInformationMessage(validationMessages.toString(), true);
        }
        return true;
    }

    /**
     * Does nothing while a load is in flight. Page 1 first empties the current adapter; paging
     * parameters are sent as strings, so page 3 asks for members 37 to 54.
     */
    protected void getUsers(int currentPage) {
        if (!mIsLoadingMore) {
            if (currentPage == 1) {
                if (mFollowGridView != null) {
                    UserProfilerFollowAdapter adapter = (UserProfilerFollowAdapter) mFollowGridView.getAdapter();
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            try {
                mIsLoadingMore = true;
                Bundle arguments = getRequestArguments();
                arguments.putString("itemsPerPage", String.valueOf(18));
                arguments.putString("page", String.valueOf(currentPage));
                RequestManager.newRequest(getRequestClass().newInstance()).setParameters(arguments)
                        .setCallback(mResponseCallback).execute();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
                showNoFollowers();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                showNoFollowers();
            }
        }
    }

    /**
     * Example: a full page of 18 moves mCurrentPage from 1 to 2; a page of 7 sets it to -1, ending
     * paging. An empty list only ends paging and leaves mIsLoadingMore set.
     */
    private void fillGrid(FollowUsers response, EventType eventType) {
        if (!response.getMembers().isEmpty()) {
            if (response.getMembers().size() < 18) {
                mCurrentPage = -1;
            } else {
                mCurrentPage++;
            }

            // The flag is true only when mCurrentPage ends as 1, so in most cases setAdapter
            // creates a new adapter only when none is attached.
            setAdapter(response, 1 == mCurrentPage);

            mIsLoadingMore = false;

            if (!isDetached() && isVisible()) {
                if (eventType != EventType.GET_POPULAR_MEMBERS) {
                    hideNoFollowers();
                }
                hideLoading();
            }
        } else {
            mCurrentPage = -1;
        }
    }

    /**
     * A reused adapter gets new rows appended to mFollowUsersList, the list it was created with;
     * otherwise the response list becomes mFollowUsersList and a new adapter is attached with both
     * click listeners.
     */
    private void setAdapter(FollowUsers response, boolean isForTheFirstTime) {
        UserProfilerFollowAdapter adapter = (UserProfilerFollowAdapter) mFollowGridView.getAdapter();

        // The adapter is only recreated for the first page
        if (adapter != null && !isForTheFirstTime) {
            mFollowUsersList.addAll(response.getMembers());

            adapter.notifyDataSetChanged();
            mFollowGridView.setVisibility(View.VISIBLE);
        } else {
            mFollowUsersList = response.getMembers();
            adapter = new UserProfilerFollowAdapter(getBaseActivity(), mFollowUsersList, mOnItemClickListener);
            adapter.setOnFollowActionClickListener(mOnFollowActionClickListener);
            mFollowGridView.setAdapter(adapter);
            mFollowGridView.setVisibility(View.VISIBLE);
        }

        // Stops paging once the adapter holds the total reported by the subclass; for example,
        // with 36 followers, two full pages of 18 end it.
        if (adapter.getItemCount() >= getTotalUsers()) {
            mCurrentPage = -1;
        }

        // After a return, the saved position is reapplied 750 ms later to let the rows lay out.
        // Example: a click at position 30 with mCurrentPage 3; after page 1 reloads mCurrentPage
        // is 2, so the position is applied but kept, and after the next page it is 3 and cleared.
        if (mCurrentScrollPosition != 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLoadedPage == mCurrentPage || mCurrentPage == -1) {
                        mFollowGridView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                        mCurrentScrollPosition = 0;
                    } else {
                        mFollowGridView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                    }
                    getBaseActivity().hideLoading();
                }
            }, 750);
        } else {
            getBaseActivity().hideLoading();
        }
    }

    private final RecyclerView.OnScrollListener mOnScrollChangedListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            int totalItemCount = mLayoutManager.getItemCount();

            // Prefetches when the last visible row is among the final five; with 18 rows loaded,
            // index 13 or higher triggers the next page.
            if (lastVisibleItem > totalItemCount - 6) {
                if (!mIsLoadingMore && mCurrentPage != -1) {
                    getUsers(mCurrentPage);
                    mTrackingAllowed = true;
                }
            }
        }
    };

    private final UserProfileFragment.IUserProfileClick mOnItemClickListener = new UserProfileFragment.IUserProfileClick() {
        @Override
        public void onClickListener(int position) {
            // The position indexes mFollowUsersList, the list that backs the adapter's rows.
            FollowUser user = mFollowUsersList.get(position);
            Bundle bundle = new Bundle();
            bundle.putString("seller_screen_name", user.getScreenName());
            ScreenManager.newScreen(FragmentType.USER_PROFILE).setParent(FragmentType.USER_PROFILE)
                    .setParameters(bundle).addToBackstack().show(getBaseActivity());
            // Saves the position and page so setAdapter can scroll back when this screen is shown
            // again.
            mCurrentScrollPosition = position;
            mLoadedPage = mCurrentPage;

        }

    };

    private final UserProfilerFollowAdapter.IOnFollowActionClickListener mOnFollowActionClickListener = new UserProfilerFollowAdapter.IOnFollowActionClickListener() {

        @Override
        public void onFollowUserClick(FollowUser user) {

            Bundle bundle = new Bundle();
            bundle.putInt("action_type", SocialFollowUnfollowMemberRequest.ActionTypes.FOLLOW.ordinal());
            callAPI(user, bundle);
        }

        @Override
        public void onUnfollowUserClick(FollowUser user) {

            Bundle bundle = new Bundle();
            bundle.putInt("action_type", SocialFollowUnfollowMemberRequest.ActionTypes.UNFOLLOW.ordinal());
            callAPI(user, bundle);
        }

        private void callAPI(FollowUser user, Bundle bundle) {

            // Stored before the request so the success handler can name the member in its message.
            mCurrentUser = user;

            bundle.putString("screen_name", user.getScreenName());
            // Read back from the response bundle by onSuccessEvent, so a follow replayed after
            // login still knows its member.
            bundle.putParcelable("follow_user", user);

            if (CustomApplication.INSTANCE.isLoggedIn()) {
                // User's already logged in, we launch the call API
                RequestManager.newRequest(new SocialFollowUnfollowMemberRequest()).setParameters(bundle)
                        .setCallback(mResponseCallback).execute();
            } else {
                // A logged-out user is sent to login; the registration step support then reopens
                // USER_PROFILE with this bundle, and execute_follow_request asks it to replay the
                // action.
                Bundle loginBundle = generateBundleForLogin(mCurrentPage, bundle);
                loginBundle.putString("seller_screen_name", mParent.getSellerScreenName());

                // User's not logged in, we go to login screen, and once the user logs in, we launch the call API
                loginBundle.putBoolean("execute_follow_request", true);
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.USER_PROFILE);
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(loginBundle);
                ScreenManager.newScreen(FragmentType.LOGIN).setParameters(loginBundle).show(getBaseActivity());
            }
        }
    };

    private Bundle generateBundleForLogin(int position, Bundle bundle) {
        // Copies the action bundle so screen_name, action_type and follow_user survive the login
        // step, then adds navigation flags and the current page.
        Bundle loginBundle = new Bundle(bundle);
        loginBundle.putString("fragment_name", getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
        loginBundle.putBoolean("next_step", true);
        loginBundle.putBoolean("execute_follow_request", true);
        loginBundle.putInt("current_page", mCurrentPage);
        loginBundle.putInt("position", position);
        return loginBundle;
    }

    private void trackingFollowFeature() {
        Bundle bundleTracking = new Bundle();
        bundleTracking.putString("pageName", getString(R.string.gtm_pdv_screen));
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.FOLLOW, bundleTracking);
    }

    private void trackingUnfollowFeature() {
        Bundle bundleTracking = new Bundle();
        bundleTracking.putString("pageName", getString(R.string.gtm_pdv_screen));
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.UNFOLLOW, bundleTracking);
    }


    /**
     * Example of the name built here: the following-screen label, then the customer's screen name
     * if logged in, then " | ", the page label and mCurrentPage.
     */
    private void trackPagingFollowing() {
        Bundle bundle = new Bundle();
        String screenName = (mIsCurrentUser ? getString(R.string.gtm_screen_profile_followings) : getString(R.string.gtm_screen_seller_page_following));
        if (CustomApplication.CUSTOMER != null) {
            screenName = screenName + CustomApplication.CUSTOMER.getScreenName();
        }
        screenName = screenName + " | " + getString(R.string.gtm_screen_page) + mCurrentPage;
        bundle.putString("screen_name", screenName);
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, bundle);
    }

    private void trackPagingFollowers() {
        Bundle bundle = new Bundle();
        String screenName = (mIsCurrentUser ? getString(R.string.gtm_screen_profile_followers) : getString(R.string.gtm_screen_seller_page_followers));
        if (CustomApplication.CUSTOMER != null) {
            screenName = screenName + CustomApplication.CUSTOMER.getScreenName();
        }
        screenName = screenName + " | " + getString(R.string.gtm_screen_page) + mCurrentPage;
        bundle.putString("screen_name", screenName);
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, bundle);
    }

    /**
     * Compares screen names without case across the whole list, adds the member only when none
     * match, and always notifies the adapter.
     */
    private void addElementIfNeeded(FollowUser realUser, ArrayList<FollowUser> datasetArrayList, UserProfilerFollowAdapter pAdapter) {
        if (datasetArrayList != null && pAdapter != null) {
            boolean addUser = true;
            for (FollowUser user : datasetArrayList) {
                if (realUser.getScreenName().equalsIgnoreCase(user.getScreenName())) {
                    addUser = false;
                }
            }
            if (addUser) {
                pAdapter.add(realUser);
            }
            pAdapter.notifyDataSetChanged();
        }
    }
}
