/*
 * Shows a paged list of ratings for one action, "given", "received" or "waiting", taken from the
 * arguments. onResume loads page 1 with 15 items when nothing is cached or a refresh was
 * requested. Otherwise it rebuilds the adapter from the cached response. The first response is
 * kept whole, and later pages are appended to its seller or buyer list before the adapter is
 * notified. Scrolling near the end asks for the next page until a short page marks the end.
 * Tapping an item opens the feedback screen for "waiting" and the detail screen otherwise.
 * refreshRatings makes the next resume reload, and the screen closes itself when that reload comes
 * back empty.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.RatingGetRatingsRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.RatingsAndFeedbackListAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.RatingReview;
import pt.rocket.view.objects.Review;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class RatingsAndFeedbackListFragment extends BaseFragment {

  /**
   * Holds the first-page response. Later pages are appended to its seller or buyer list rather
   * than replacing it.
   */
  private RatingReview mRatingReviewObject;

  private ListView mRatingsAndFeedbackListView;

  private View mContent;
  private View mLoading;
  private View mNoRatingsView;

  private RatingsAndFeedbackListAdapter mRatingsAndFeedbackListAdapter;

  private String mAction;
  /**
   * True only for "received", which reads seller reviews. Every other action reads buyer reviews.
   */
  private boolean mFetchSeller;
  /**
   * The last page requested. -1 means a short page has arrived and scrolling must not request
   * more.
   */
  private int mCurrentPage;
  /**
   * Set by refreshRatings. Cleared when an item is tapped and after every successful response that
   * does not close the screen.
   */
  private boolean mRefreshList;
  /**
   * The last tapped row, restored by setupLayout whenever the adapter is rebuilt.
   */
  private int mListPosition = 0;

  public RatingsAndFeedbackListFragment() {
    super(false);
  }

  final private View.OnClickListener mOnRateClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {}
  };

  public void rateProduct(Review mReview) {
    // A null review does nothing. Otherwise the seller or buyer "started" event is tracked first,
    // then the feedback screen opens with the review and the current action.
    if (mReview != null) {
      if (mReview.getUserType().equals(RatingReview.UserType.SELLER)) {
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_SELLER_STARTED,null);
      } else {
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_BUYER_STARTED,null);
      }
      Bundle feedbackArgs = new Bundle();
      feedbackArgs.putParcelable("review", mReview);
      feedbackArgs.putString("type", mAction);
      ScreenManager.newScreen(FragmentType.FEEDBACK_SCREEN)
          .setParameters(feedbackArgs)
          .setParent(FragmentType.RATINGS_AND_FEEDBACK_LIST)
          .addToBackstack()
          .show(getBaseActivity());
    }
  }

  final private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
      // Assumes the list's adapter is a RatingsAndFeedbackListAdapter, which setupLayout always
      // installs.
      Review rating = (Review) ((RatingsAndFeedbackListAdapter) av.getAdapter()).getItem(position);
      // prevent onResume reloading
      mRefreshList = false;

      // A "waiting" item has not been rated yet, so it opens the feedback form instead of the
      // detail view.
      if (mAction.equalsIgnoreCase("waiting")) {
        rateProduct(rating);
      } else {
        Bundle detailArgs = new Bundle();
        detailArgs.putParcelable("review_detailed", rating);
        detailArgs.putString("type", mAction);
        ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK_DETAILED)
                     .setParameters(detailArgs)
                     .setParent(FragmentType.RATINGS_AND_FEEDBACK_LIST)
                     .addToBackstack()
                     .show(getBaseActivity());



      }

      mListPosition = position;// for coming back at the same position.
    }
  };

  boolean mRefreshReceiverRegistered = false;

  @Override
  public FragmentType getFragmentType() {
    return FragmentType.RATINGS_AND_FEEDBACK_LIST;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The start time is taken before the base onCreate runs.
    mBeginRequestMillis = System.currentTimeMillis();
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Requires an "action" argument. It sets the title, the seller/buyer choice and every
    // request's action.
    mAction = getArguments().getString("action");
    setToolbarTitle(mAction);
    mFetchSeller = "received".equals(mAction);

    final View v = inflater.inflate(R.layout.ratings_and_feedback_list_fragment_layout, container, false);

    mRatingsAndFeedbackListView = (ListView) v.findViewById(R.id.ratings_list_view);
    mRatingsAndFeedbackListView.setOnScrollListener(mOnScrollListener);
    mLoading = v.findViewById(R.id.loading_overlay);
    mContent = v.findViewById(R.id.ratings_content_container);
    mNoRatingsView = v.findViewById(R.id.ratingsfeedback_no_ratings_container);
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    getBaseActivity().hideSoftKeyboard();
    getBaseActivity().enableActionBarBackButton(true);

    // in case we came from the feedback screen and refresh the list
    if (mRefreshList) {
      // Dropping both the cached response and the adapter forces the fresh page-1 load below.
      mRatingReviewObject = null;
      mRatingsAndFeedbackListAdapter = null;
    }

    // Both are null on the first show or after a refresh, so page 1 is loaded. Coming back from a
    // detail screen keeps both, so only the adapter is rebuilt and the tapped row is reselected.
    if (mRatingReviewObject == null && mRatingsAndFeedbackListAdapter == null) {
      mCurrentPage = 1;
      showLoading();
      getRatingsAndReviews();
    } else {
      setupLayout();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private boolean mIsLoadingRatings = false;

  @Override
  protected void onSuccessEvent(BaseRequest request) {
    hideLoading();
    getBaseActivity().hideLoading();
    mIsLoadingRatings = false;
    RatingReview tempRatingReview = ((RatingGetRatingsRequest) request).getResponse();
    // Every response, including later pages, updates the customer's pending-review total.
    CustomApplication.CUSTOMER.setTotalPendingReviews(tempRatingReview.getTotalPendingReviews());

    // in case we came back from the feedback screen and refresh the list
    // and there are no more orders
    if (mRefreshList && tempRatingReview.getCountTotal() == 0) {
      getActivity().onBackPressed();
      return;
    }
    mRefreshList = false;

    // A null cache means this is the page-1 response. With no ratings it shows the empty view, and
    // no adapter is created, so later responses are not appended.
    if (mRatingReviewObject == null) {
      mRatingReviewObject = tempRatingReview;
      if (mRatingReviewObject.getCountTotal() > 0) {
        setupLayout();
      } else {
        mNoRatingsView.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.GONE);
        getBaseActivity().hideLoading();
        getBaseActivity().showContentContainer();
      }
    } else if (mRatingsAndFeedbackListAdapter != null) {
      if (mFetchSeller) {
        if (!tempRatingReview.getSellerReviews().isEmpty()) {
          mRatingReviewObject.getSellerReviews().addAll(tempRatingReview.getSellerReviews());
        }
        // A page shorter than 15 is the last one. For example, page 3 returning 7 items sets -1.
        // If the last page holds exactly 15, one more request is made, and its empty result sets
        // -1.
        if (15 > tempRatingReview.getSellerReviews().size()) {
          mCurrentPage = -1;
        }
      } else {
        if (!tempRatingReview.getBuyerReviews().isEmpty()) {
          mRatingReviewObject.getBuyerReviews().addAll(tempRatingReview.getBuyerReviews());
        }
        if (15 > tempRatingReview.getBuyerReviews().size()) {
          mCurrentPage = -1;
        }
      }
      mRatingsAndFeedbackListAdapter.notifyDataSetChanged();
    }
  }

  private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      loadMoreItemsWhenScrolling(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void loadMoreItemsWhenScrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Loads when the first visible row passes total minus three screens. For example, total 30
      // and visible 5 give a threshold of 15, so row 16 triggers a load. Total 15 and visible 8
      // give -9, so any position triggers one.
      boolean loadMore = firstVisibleItem > (totalItemCount - (visibleItemCount * 3));
      // mIsLoadingRatings is set when a request starts and cleared on success or error, so fast
      // scrolling cannot send the same page twice.
      if (loadMore && (-1 != mCurrentPage) && !mIsLoadingRatings) {
        mCurrentPage++;
        getRatingsAndReviews(null, mCurrentPage);
      }
    }

  };

  @Override
  protected boolean onErrorEvent(BaseRequest request) {

    // Clears all loading indicators and the in-flight flag before deciding what to show.
    getBaseActivity().showContentContainer();
    getBaseActivity().hideLoading();// Hide the progress bar

    hideLoading();
    hideContent();
    mIsLoadingRatings = false;

    Bundle bundle = request.getResponseBundle();

    if (!getBaseActivity().handleErrorResponse(bundle)) {

      // For 'no ratings & feedback message
      if (!request.getErrorCode().isNetworkError() && ErrorCode.REQUEST_ERROR == request.getErrorCode()) {
        mContent.setVisibility(View.INVISIBLE);
        mNoRatingsView.setVisibility(View.VISIBLE);
      } else {
        getBaseActivity().showGenericError(bundle);
      }
      getBaseActivity().hideLoading();
      hideLoading();
    }

    // Always reports the error as handled, whichever branch ran.
    return true;
  }

  /**
   * An action outside the three known ones leaves the title empty.
   */
  private void setToolbarTitle(String param) {
    String headerTitle = "";
    switch (param) {
      case "given":
        headerTitle = getString(R.string.gtm_review_given);
        break;

      case "received":
        headerTitle = getString(R.string.gtm_review_received);
        break;

      case "waiting":
        headerTitle = getString(R.string.gtm_review_waiting);
        break;
    }
    getBaseActivity().setTitle(headerTitle);
  }

  /**
   * Builds a new adapter on every call over the list that matches mFetchSeller, then restores the
   * saved row.
   */
  private void setupLayout() {

    ArrayList<Review> list;
    if (mFetchSeller) {
      list = mRatingReviewObject.getSellerReviews();
    } else {
      list = mRatingReviewObject.getBuyerReviews();
    }
    mRatingsAndFeedbackListAdapter = new RatingsAndFeedbackListAdapter(getBaseActivity(), list, mAction);
    mRatingsAndFeedbackListView.setAdapter(mRatingsAndFeedbackListAdapter);
    mRatingsAndFeedbackListView.setOnItemClickListener(mOnItemClickListener);
    mRatingsAndFeedbackListView.setSelection(mListPosition);
  }

  private void showLoading() {
    // The views are looked up again from getView if the fields are null, for example when called
    // before onCreateView has stored them.
    if (mLoading == null) {
      View v = getView();
      mLoading = v.findViewById(R.id.loading_overlay);
      mContent = v.findViewById(R.id.ratings_content_container);
    }
    mLoading.setVisibility(View.VISIBLE);
    mContent.setVisibility(View.INVISIBLE);
  }

  private void hideLoading() {
    if (mLoading == null) {
      View v = getView();
      mLoading = v.findViewById(R.id.loading_overlay);
      mContent = v.findViewById(R.id.ratings_content_container);
    }
    mContent.setVisibility(View.VISIBLE);
    mLoading.setVisibility(View.GONE);
    getBaseActivity().hideGenericErrorView();
  }

  private void hideContent() {
    if (mNoRatingsView == null) {
      View v = getView();
      mContent = v.findViewById(R.id.ratings_content_container);
      mNoRatingsView = v.findViewById(R.id.ratingsfeedback_no_ratings_container);
    }
    mNoRatingsView.setVisibility(View.VISIBLE);
    mContent.setVisibility(View.GONE);

  }

  private void getRatingsAndReviews() {
    getRatingsAndReviews(null, mCurrentPage);
  }

  /**
   * Every caller in this class passes null for type, so "type" is never sent.
   */
  private void getRatingsAndReviews(String type, int currentPage) {
    mIsLoadingRatings = true;
    Bundle bundle = new Bundle();
    bundle.putString("action", mAction);
    bundle.putInt("page", currentPage);
    if (type != null)
      bundle.putString("type", type);
    // Must stay equal to the 15 used in onSuccessEvent to detect the last page.
    bundle.putInt("itemsPerPage", 15);
    RequestManager.newRequest(new RatingGetRatingsRequest())
        .setParameters(bundle)
        .setCallback(mResponseCallback)
        .execute();
  }

  public void refreshRatings() {
    // Only sets a flag. The reload happens on the next onResume.
    mRefreshList = true;
  }

}
