/*
 * Shows a seller's received reviews in a one-column RecyclerView, loading them 10 per page from
 * the "feedback_url" argument with RatingSellerRequest. mCurrentPage holds the next page to fetch,
 * or -1 once a short page or the total count shows everything is loaded, and mIsLoadingMore stops
 * the scroll listener from starting overlapping fetches near the end of the list. Results flow
 * from onSuccessEvent to displayFeedbackInformation to setAdapter, which appends them to the
 * adapter and to mAllReviews. onSaveInstanceState stores the accumulated reviews, page and scroll
 * position, and onCreateView rebuilds the list from them instead of refetching. Clicking an item
 * opens a detail screen and remembers position and page so the list can scroll back.
 */
package pt.rocket.view.fragments;

import android.content.res.Configuration;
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

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.RatingSellerRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.UserProfileFeedbackAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Review;
import pt.rocket.view.objects.SellerReviews;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.TrackingManager;

public class UserProfileFeedbackFragment extends BaseFragment {
    /**
     * Looked up by tag in onCreate; supplies the seller's rating count and receives a collapse
     * action when a restore happens on a landscape tablet.
     */
    private UserProfileFragment mParent;

    private RecyclerView mReviewsRecyclerView;

    private View mNoFeedbackView;

    private String mSellerScreenName;

    private boolean mIsCurrentUser;

    private SellerReviews mSellerReviews;

    private int mTotalFeedbackItems;

    private View mLoading;

    /**
     * When null, the empty view is shown and no request is ever made.
     */
    private String mFeedbackListUrl;

    private LinearLayout mFeedbackContainer;

    /**
     * One-based; -1 means no more pages, which disables the scroll listener's fetch.
     */
    protected int mCurrentPage;

    /**
     * Position of the last clicked item; 0 means there is no scroll to restore in setAdapter.
     */
    private int mCurrentScrollPosition;

    /**
     * Value of mCurrentPage at the time of the click, compared with it in setAdapter's delayed
     * scroll.
     */
    private int mLoadedPage = 1;

    /**
     * Every review loaded so far, saved as a parcelable list so a recreated view can show them
     * without a request.
     */
    private ArrayList<Review> mAllReviews = new ArrayList<Review>();

    /**
     * Kept from onCreate so onCreateView and its posted scroll runnable can restore from it;
     * cleared in onPause.
     */
    private Bundle mSavedInstanceState;

    /**
     * True while a page request is in flight or a restored scroll is pending.
     */
    private boolean mIsLoadingMore;

    public UserProfileFeedbackFragment() {

        super(true);
        mCurrentPage = 1;
    }

    @Override
    public FragmentType getFragmentType() {

        return FragmentType.USER_PROFILE_FEEDBACK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // Retrieving the values from the bundle
        Bundle extras = getArguments();
        if (extras != null) {
            // The tag is the parent's fragment type string followed by the "unique_md5_key"
            // argument; the result is cast to UserProfileFragment.
            mParent = (UserProfileFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(
                    extras.getSerializable("parent_fragment").toString() + extras.getString("unique_md5_key"));
            mSellerScreenName = extras.getString("seller_screen_name");
        }

        // if have seller available
        if (mParent != null) {
            if (null != mParent.getCurrentSellerInformation()) {
                mTotalFeedbackItems = mParent.getCurrentSellerInformation().getNumberRatings();
            }
        }

        // True when no seller name was given or it equals the logged-in customer's screen name;
        // this hides the second empty-state text for other sellers and picks the tracking screen
        // name.
        mIsCurrentUser = (mSellerScreenName == null
                || (CustomApplication.CUSTOMER != null && mSellerScreenName.equals(CustomApplication.CUSTOMER
                        .getScreenName()))) ? true : false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.mReviewsRecyclerView != null && mReviewsRecyclerView.getLayoutManager() != null) {
            // The cast assumes a GridLayoutManager, the kind this class installs on the grid.
            outState.putInt("scroll_position", ((GridLayoutManager)mReviewsRecyclerView.getLayoutManager())
                    .findLastVisibleItemPosition());
        }
        if (mAllReviews != null) {
            outState.putParcelableArrayList("current_reviews", mAllReviews);
            // The page is saved with the list so a restore continues from the next unloaded page.
            outState.putInt("current_page", mCurrentPage);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.user_profile_feedback_layout_default, container, false);
        mLoading = view.findViewById(R.id.profile_feedback_loading_overlay);
        mNoFeedbackView = view.findViewById(R.id.profile_products_no_products_container);
        mFeedbackContainer = (LinearLayout) view.findViewById(R.id.profile_feedback_container);
        mReviewsRecyclerView = (RecyclerView) view.findViewById(R.id.profile_feedback_grid);
        mReviewsRecyclerView.addOnScrollListener(mOnScrollChangedListener);
        mReviewsRecyclerView.addItemDecoration(new SpacesItemDecoration(6));
        setRecyclerView(mReviewsRecyclerView, 1);

        // Retrieving the values from the bundle
        Bundle extras = getArguments();
        if (extras != null) {
            mFeedbackListUrl = extras.getString("feedback_url");
        }

        if (!mIsCurrentUser) {
            view.findViewById(R.id.profile_feedback_empty_text2).setVisibility(View.GONE);
        }

        if (!isDetached()) {
            // close the keyboard (if open)
            getBaseActivity().hideSoftKeyboard();

            if (mFeedbackListUrl != null) {
                showLoading();

                /*
                 * restoring the current state
                 */
                if (mSavedInstanceState != null) {
                    if (mSavedInstanceState.containsKey("current_reviews")) {
                        // Restore path: no request is made; the list is rebuilt from the saved
                        // reviews.
                        mCurrentPage = mSavedInstanceState.getInt("current_page");
                        mAllReviews = mSavedInstanceState.getParcelableArrayList("current_reviews");
                        UserProfileFeedbackAdapter adapter = new UserProfileFeedbackAdapter(
                                getBaseActivity(), mAllReviews, this.mOnItemClickListener);
                        mReviewsRecyclerView.setAdapter(adapter);
                        mReviewsRecyclerView.setVisibility(View.VISIBLE);

                        if (null == mReviewsRecyclerView.getLayoutManager()) {
                            mReviewsRecyclerView.setLayoutManager(new GridLayoutManager(getBaseActivity(), 1));
                            mReviewsRecyclerView.setVerticalScrollBarEnabled(true);
                        }

                        // Blocks the scroll listener while the restored scroll is pending; the
                        // posted runnable sets it back after scrolling.
                        mIsLoadingMore = true;

                        /*
                         * performing the scroll to the last position
                         */
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSavedInstanceState.containsKey("scroll_position")) {
                                    int scrollPosition = mSavedInstanceState.getInt("scroll_position");
                                    if (mReviewsRecyclerView.getLayoutManager() != null) {

                                        mReviewsRecyclerView.getLayoutManager().scrollToPosition(scrollPosition);
                                        // On tablets in landscape, the parent is asked to collapse
                                        // after the restore.
                                        if (getResources().getBoolean(R.bool.isTablet)
                                                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            if (mParent != null) {
                                                mParent.sendValuesToFragment(
                                                        UserProfileFragment.ProfileActions.ACTION_COLLAPSE.ordinal(),
                                                        null);
                                            }
                                        }
                                        mIsLoadingMore = false;
                                    }
                                }
                            }
                        });

                        getBaseActivity().hideLoading();
                    }

                } else if (null == mReviewsRecyclerView.getAdapter()) {
                    // First load: start over from page 1 with an empty list.
                    mCurrentPage = 1;
                    mAllReviews.clear();
                    getFeedback(mCurrentPage);
                } else {
                    // The grid already has an adapter, so nothing is requested and both loading
                    // indicators are hidden.
                    hideLoading();
                    getBaseActivity().hideLoading();
                }
            } else {
                mNoFeedbackView.setVisibility(View.VISIBLE);
                mFeedbackContainer.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // After a pause the saved state is dropped, so a later view creation does not restore
        // stale data.
        if (mSavedInstanceState != null) {
            mSavedInstanceState = null;
        }
    }

    /**
     * Opens the detailed review screen for the clicked review and records its position and the
     * current page for setAdapter's scroll restore.
     */
    UserProfileFragment.IUserProfileClick mOnItemClickListener = new UserProfileFragment.IUserProfileClick() {

        @Override
        public void onClickListener(int position) {
            UserProfileFeedbackAdapter adapter = (UserProfileFeedbackAdapter) mReviewsRecyclerView.getAdapter();
            Bundle bundle = new Bundle();
            bundle.putParcelable("review_detailed", adapter.getItem(position));
            bundle.putString("title", getString(R.string.STRING_PROFILE_FEEDBACK_TAB));
            bundle.putString("type", "received");

            ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK_DETAILED)
                    .setParent(FragmentType.USER_PROFILE).setParameters(bundle).addToBackstack()
                    .show(getBaseActivity());
            mCurrentScrollPosition = position;
            mLoadedPage = mCurrentPage;
        }
    };

    private final RecyclerView.OnScrollListener mOnScrollChangedListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager())
                    .findLastVisibleItemPosition();
            // Loads once the last visible item is within the last four; e.g. with 20 items, index
            // 16 or higher triggers page mCurrentPage, unless a fetch is running or paging has
            // ended.
            if (lastVisiblePosition > (recyclerView.getLayoutManager().getItemCount() - 5) && !mIsLoadingMore && mCurrentPage != -1) {
                getFeedback(mCurrentPage);
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onSuccessEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        switch (request.getEventType()) {
        // The response is a SellerReviews for the page that was requested.
        case GET_SELLER_REVIEWS_EVENT:
            RatingSellerRequest reviewsRequest = (RatingSellerRequest) request;
            mSellerReviews = reviewsRequest.getResponse();
            displayFeedbackInformation();
            hideLoading();
            break;
        default:
            break;
        }
    }

    /**
     * Lets the activity handle the error response; if it is not handled the
     * empty feedback view is shown.
     *
     * @param request indicates the request object reference.
     * @return always true.
     */
    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        // Try to recover from failure
        boolean errorHandled = getBaseActivity().handleErrorResponse(request.getResponseBundle());
        // A handled error leaves the views as they are; an unhandled one shows the empty view.
        if (!errorHandled) {
            mNoFeedbackView.setVisibility(View.VISIBLE);
            mFeedbackContainer.setVisibility(View.GONE);
            hideLoading();
        }

        return true;
    }

    /*
     * Method responsible with making the request for the given url to
     * get the feedback list for a specific page
     */
    private void getFeedback(int page) {
        if (!isDetached()) {

            // Set before the request so further scroll events during the fetch do not repeat it.
            mIsLoadingMore = true;

            // Creating the request to retrieve the seller reviews
            final RatingSellerRequest reviewsRequest = new RatingSellerRequest();

            final Bundle bundle = new Bundle();
            bundle.putString("seller_url", mFeedbackListUrl);
            bundle.putInt("page", page);
            // The page size of 10 matches the short-page check in displayFeedbackInformation.
            bundle.putInt("itemsPerPage", 10);

            RequestManager.newRequest(reviewsRequest).setParameters(bundle).setCallback(mResponseCallback).execute();
        }
    }

    /**
     * The overlay is looked up lazily because getView() may still be null; until a view exists
     * nothing is hidden.
     */
    private void hideLoading() {
        // if the loading view is not initialised
        if (null == mLoading) {
            View view = getView();
            if (null != view) {
                // get it
                mLoading = view.findViewById(R.id.profile_feedback_loading_overlay);
            }
        }
        if (null != mLoading) {
            // hide it
            mLoading.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        // if the loading view is not initialised
        if (null == mLoading) {
            View view = getView();
            if (null != view) {
                // get it
                mLoading = view.findViewById(R.id.profile_feedback_loading_overlay);
            }
        }
        if (null != mLoading) {
            // show it
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void displayFeedbackInformation() {

        // A null or empty page falls to the else branch for any page; the empty view is shown only
        // when no reviews were loaded before.
        if ((mSellerReviews != null) && (!mSellerReviews.getReviews().isEmpty())) {

            // track paging feedbacks
            int tempListSize = mSellerReviews.getReviews().size();
            // Only pages after the first are tracked, before the counter moves on.
            if ((mCurrentPage != 1)) {

                trackPagingFeedbacks();
            }
            // check if has less than requested(10)
            if (tempListSize < 10) {
                // mark that no more is available
                mCurrentPage = -1;
            }
            // else increment the page
            else {
                ++mCurrentPage;
            }

            if (null == mReviewsRecyclerView.getLayoutManager()) {
                mReviewsRecyclerView.setLayoutManager(new GridLayoutManager(getBaseActivity(), 1));
                mReviewsRecyclerView.setVerticalScrollBarEnabled(true);
            }
            // mCurrentPage has already moved to the next page or to -1 here, so the adapter is
            // only replaced when the grid has none.
            setAdapter(mCurrentPage == 1);

            // Grows with the same reviews given to the adapter, ready for onSaveInstanceState.
            mAllReviews.addAll(mSellerReviews.getReviews());
            mIsLoadingMore = false;

            if (!isDetached() && isVisible()) {
                mNoFeedbackView.setVisibility(View.GONE);
                mFeedbackContainer.setVisibility(View.VISIBLE);
                hideLoading();
            }
        } else {
            if (mAllReviews.isEmpty()) {
                mNoFeedbackView.setVisibility(View.VISIBLE);
                mFeedbackContainer.setVisibility(View.GONE);
            }
            mCurrentPage = -1;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("begin_time", mBeginRequestMillis);
        // Timing is reported after every page, whether it had reviews or not.
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.PDV_RATINGS, bundle);
    }

    private void setAdapter(boolean isFirstPage) {

        UserProfileFeedbackAdapter adapter = (UserProfileFeedbackAdapter) mReviewsRecyclerView.getAdapter();
        // The first adapter wraps the page's list; later pages are appended to it.
        if (adapter == null || isFirstPage) { // first time loading
            adapter = new UserProfileFeedbackAdapter(getBaseActivity(), mSellerReviews.getReviews(),
                    mOnItemClickListener);
            mReviewsRecyclerView.setAdapter(adapter);
            mReviewsRecyclerView.setVisibility(View.VISIBLE);
        } else { // for the other elements just add the new difference
            adapter.addAll(mSellerReviews.getReviews());
            adapter.notifyDataSetChanged();
        }

        // check if the list has been loaded completely
        if (adapter.getItemCount() >= mSellerReviews.getReviewsCount()) {
            mCurrentPage = -1;
        }

        // Returning from the detail screen, the scroll to the clicked item runs after 750 ms.
        // While pages remain and the page differs from the one at click time, the position is kept
        // for later loads; otherwise it is cleared so no further scroll happens.
        if (mCurrentScrollPosition != 0) {
            Handler handler = new Handler();
            // restore the scroll position of the last clicked item after a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLoadedPage != mCurrentPage && mCurrentPage != -1) {
                        mReviewsRecyclerView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                    } else {
                        mReviewsRecyclerView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                        mCurrentScrollPosition = 0;
                    }

                    // The activity's loading is hidden only after the scroll, so the overlay stays
                    // up until then.
                    getBaseActivity().hideLoading();
                }
            }, 750);
        } else {
            getBaseActivity().hideLoading();
        }
    }

    private void trackPagingFeedbacks() {
        Bundle bundle = new Bundle();

        String feedbacksScreenName = "";
        // Same rule as mIsCurrentUser: the customer's own profile or another seller's page.
        if (mSellerScreenName == null
                || (CustomApplication.CUSTOMER != null && mSellerScreenName.equals(CustomApplication.CUSTOMER
                        .getScreenName()))) {
            feedbacksScreenName = getString(R.string.gtm_screen_profile_feedbacks);
        } else {
            feedbacksScreenName = getString(R.string.gtm_screen_seller_page_feedbacks);
        }
        // we need to add the sellerName > feedback > page#
        String screenName = feedbacksScreenName + mSellerScreenName + " | " + getString(R.string.gtm_screen_page)
                + mCurrentPage;
        bundle.putString("screen_name", screenName);
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, bundle);
    }

}
