/*
 * Builds a dashboard of three counts: ratings given, ratings received and ratings waiting. On view
 * creation it fires three rating requests, one per action, each asking for page 1 with one item,
 * because only the total count is read. All three share one callback, which uses the request's
 * "action" parameter to choose which container to fill. A container with a nonzero count becomes
 * clickable and opens the list screen for its action, with tab tracking. The activity loading
 * indicator shown before the requests is hidden when the "waiting" response arrives or when any
 * request fails.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.EnumSet;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.RatingGetRatingsRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.RatingReview;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class RatingsAndFeedbackFragment extends BaseFragment {

  public RatingsAndFeedbackFragment() {
    // Title string plus a cart item in the action bar.
    super(R.string.STRING_NAV_RATINGS_LABEL, EnumSet.of(ActionBarMenuItem.CART), false);
  }

  @Override
  public FragmentType getFragmentType() {
    return FragmentType.RATINGS_AND_FEEDBACK;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The requests start before the layout is inflated. Their results are written into views
    // looked up through the activity, not through this returned view.
    fetchData();
    return inflater.inflate(R.layout.ratings_and_feedback_fragment_layout, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    Bundle screenBundle = new Bundle();
    screenBundle.putString("screen_name", getString(R.string.gtm_screen_ratings));
    TrackingManager.trackScreen(TrackingManager.TrackingScreen.RATINGS, screenBundle);
  }

  /**
   * type is the "action" parameter of the finished request. An unrecognised value changes nothing.
   * Only the "waiting" branch hides the loading indicator, because that request is the last one
   * queued.
   */
  private void setUpDashBoardButtons(String type, int count) {
    ViewGroup rateContainer;

    switch (type) {
      case "given":
        rateContainer = (ViewGroup) (getBaseActivity().findViewById(R.id.rating_given_container));
        setUpButtonsContents(rateContainer, count, type, "Ratings Given");
        break;

      case "received":
        rateContainer = (ViewGroup) (getBaseActivity().findViewById(R.id.rating_receive_container));
        setUpButtonsContents(rateContainer, count, type, "Ratings Received");
        break;

      case "waiting":
        rateContainer = (ViewGroup) (getBaseActivity().findViewById(R.id.rating_watting_container));
        setUpButtonsContents(rateContainer, count, type, "Ratings Waiting");
        getBaseActivity().hideLoading();
        break;
    }
  }

  /**
   * Expects the container's first two children to be CustomTextViews: the count, then the label. A
   * null container, meaning the view was not found in the activity, is skipped. The tag stores the
   * type so the shared click listener knows which list to open.
   */
  private void setUpButtonsContents(ViewGroup rateContainer, int count, String type, String label) {
    if (rateContainer != null) {
      rateContainer.setTag(type);
      rateContainer.setVisibility(View.VISIBLE);
      // first child shows the count, second one the label
      ((CustomTextView) rateContainer.getChildAt(0)).setText(String.valueOf(count));
      ((CustomTextView) rateContainer.getChildAt(1)).setText(label);
      // A zero count attaches no listener, so an empty category cannot be opened. For example,
      // waiting=3 shows a red "3" and is clickable, while given=0 shows a grey "0" and does
      // nothing.
      if (count > 0) {
        rateContainer.setOnClickListener(mOnClickListener);
        if (type.equals("waiting")) {// waiting count is highlighted
          ((CustomTextView) rateContainer.getChildAt(0)).setTextColor(0xFFE31711);
        }
      } else {// zero count is grayed out
        ((CustomTextView) rateContainer.getChildAt(0)).setTextColor(0xFFBDBDBD);
      }
    }
  }

  private void fetchData() {
    // Shows the activity-wide loading indicator. It is hidden again in setUpDashBoardButtons for
    // "waiting" or in onErrorEvent.
    getBaseActivity().showLoading(true);
    // get received rates
    Bundle receivedBundle = new Bundle();
    receivedBundle.putInt("page", 1);
    // One item per page is enough, because only getCountTotal is used from the response.
    receivedBundle.putInt("itemsPerPage", 1);
    receivedBundle.putString("action", "received");
    BaseRequest receivedRequest = RequestManager.newRequest(new RatingGetRatingsRequest())
        .setParameters(receivedBundle)
        .setCallback(mResponseCallback)
        .execute();

    // get given rates request
    Bundle givenBundle = new Bundle();
    givenBundle.putString("action", "given");
    givenBundle.putInt("page", 1);
    givenBundle.putInt("itemsPerPage", 1);
    // Each later request is passed the MD5 of the one before it, chaining received → given →
    // waiting through RequestManager.
    BaseRequest givenRequest = RequestManager.newRequest(new RatingGetRatingsRequest())
        .setParameters(givenBundle)
        .setMD5DependentRequest(receivedRequest.getMD5())
        .setCallback(mResponseCallback)
        .execute();

    Bundle waitingBundle = new Bundle();
    waitingBundle.putInt("page", 1);
    waitingBundle.putInt("itemsPerPage", 1);
    waitingBundle.putString("action", "waiting");

    RequestManager.newRequest(new RatingGetRatingsRequest())
        .setParameters(waitingBundle)
        .setMD5DependentRequest(givenRequest.getMD5())
        .setCallback(mResponseCallback)
        .execute();
  }

  @Override
  protected void onSuccessEvent(BaseRequest request) {
    RatingReview ratingReview = ((RatingGetRatingsRequest) request).getResponse();
    int count = ratingReview.getCountTotal();
    // All three requests share mResponseCallback, so the "action" put in the parameters is the
    // only thing that identifies which count arrived.
    String type = request.getRequestParameters().getString("action");

    setUpDashBoardButtons(type, count);
  }

  @Override
  protected boolean onErrorEvent(BaseRequest request) {
    getBaseActivity().hideLoading();
    // Passes back whatever the activity's error handler decided.
    return getBaseActivity().handleErrorResponse(request.getResponseBundle());
  }

  private void openRatingsList(String type) {
    Bundle listArgs = new Bundle();
    listArgs.putString("action", type);
    ScreenManager.newScreen(FragmentType.RATINGS_AND_FEEDBACK_LIST)
        .setParameters(listArgs)
        .addToBackstack()
        .show(getBaseActivity());
  }

  /**
   * Shared by all three containers. The tag set in setUpButtonsContents selects the list, and each
   * case opens that list and tracks it under the same name.
   */
  final View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      String type = (String) v.getTag();
      switch (type) {
        case "waiting":
          openRatingsList(type);
          trackReviewTabViewed(type);

          break;

        case "given":
          openRatingsList(type);
          trackReviewTabViewed(type);
          break;
        case "received":
          openRatingsList(type);
          trackReviewTabViewed(type);

          break;
      }
    }
  };

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Sends a RATINGS screen event named after the chosen tab. An id outside the three known ones
   * sends an empty screen name.
   */
  public void trackReviewTabViewed(String tabId) {
    String tabName = "";
    switch (tabId) {
      case "given":
        tabName = getString(R.string.gtm_review_given);
        break;

      case "received":
        tabName = getString(R.string.gtm_review_received);
        break;

      case "waiting":
        tabName = getString(R.string.gtm_review_waiting);
        break;
    }
    Bundle tabScreenBundle = new Bundle();
    tabScreenBundle.putString("screen_name", tabName);
    TrackingManager.trackScreen(TrackingManager.TrackingScreen.RATINGS, tabScreenBundle);
  }

}
