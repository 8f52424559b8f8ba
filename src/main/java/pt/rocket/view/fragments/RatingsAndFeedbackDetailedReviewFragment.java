/*
 * Shows a single review passed in the fragment arguments. It fills in the product name, star
 * rating, reviewer image, screen name, a date line, the product image and the review text. The
 * date wording and the section title depend on the "type" argument. Tapping the reviewer block
 * opens that user's profile, and tapping the product image opens the product by SKU. The fragment
 * issues no requests, so its request callbacks do nothing, and onResume only sends screen and
 * timing tracking.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.Review;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class RatingsAndFeedbackDetailedReviewFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Set only in onCreateView from the "review_detailed" argument and read again later by both
   * click handlers, so those clicks depend on the arguments having been present.
   */
  private Review mReview;

  public RatingsAndFeedbackDetailedReviewFragment() {
    super(R.string.STRING_SELLER_DETAILED_REVIEW, null, true);
  }

  @Override
  public FragmentType getFragmentType() {
    return FragmentType.RATINGS_AND_FEEDBACK_DETAILED;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    final View v = inflater.inflate(R.layout.ratings_and_feedback_detailed_review_layout, container, false);

    // Without arguments the layout is returned unfilled and mReview stays null.
    if (getArguments() != null) {
      mReview = (Review) getArguments().getParcelable("review_detailed");
      String ratingType = getArguments().getString("type");
      ((CustomTextView) v.findViewById(R.id.product_name)).setText(mReview.getProductName());

      ((RatingBar) v.findViewById(R.id.ratingbar)).setRating(Float.valueOf(mReview.getOptionValue()));

      ImageView mUserImage = (ImageView) v.findViewById(R.id.user_image);
      RocketImageLoader.getInstance().loadImage(mReview.getUserImage(), mUserImage, false);

      TextView ratingSectionTitle = (TextView) v.findViewById(R.id.rating_section_title);
      View userDetailsContainer = v.findViewById(R.id.user_details_container);

      CustomTextView userOnDate = (CustomTextView) v.findViewById(R.id.user_on_date);
      // "received" gets the sold wording and keeps the layout's own section title. Any other type,
      // such as "given", gets the bought wording and retitles the section as ratings given.
      if (ratingType.equals("received")) {
        userOnDate.setText(String.format(getString(R.string.STRING_RATING_DETAIL_SOLD), mReview.getDate()));
      } else {
        userOnDate.setText(String.format(getString(R.string.STRING_RATING_DETAIL_BOUGHT), mReview.getDate()));
        ratingSectionTitle.setText(getString(R.string.STRING_RATING_GIVEN));
      }

      ((CustomTextView) v.findViewById(R.id.screenname)).setText(mReview.getScreenName());
      // The listener reads mReview when the click happens, not when it is set, so it always uses
      // the review loaded above.
      userDetailsContainer.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          Bundle profileArgs = new Bundle();
          profileArgs.putSerializable("seller_screen_name", mReview.getScreenName());
          // Opens the profile directly on its products tab rather than its default tab.
          profileArgs.putSerializable("current_tab", UserProfileFragment.Tabs.PRODUCTS_TAB);
          ScreenManager.newScreen(FragmentType.USER_PROFILE)
              .setParameters(profileArgs)
              .show(getBaseActivity());
        }
      });

      CustomNetworkImageView img = (CustomNetworkImageView) v.findViewById(R.id.feeback_item_product_image);
      // The same placeholder serves as both default and error image, so a missing or failed image
      // looks the same as one that is still loading.
      img.setDefaultImageResId(R.drawable.img_placeholder);
      img.setErrorImageResId(R.drawable.img_placeholder);
      // The stored image id is expanded to a full URL at the "img_catalog" size. The progress view
      // is handed over so the loader can show and hide it.
      img.setImageUrl(ImageResolutionHelper.getCompleteImageUrlForId(mReview.getProductImage(), "img_catalog"), RocketImageLoader.instance.getImageLoader(), v.findViewById(R.id.feeback_item_loading_progress));
      img.setOnClickListener(this);

      // An empty detail hides the feedback block with INVISIBLE, so it keeps its space in the
      // layout instead of collapsing.
      if (!mReview.getDetail().isEmpty()) {
        ((CustomTextView) v.findViewById(R.id.review_detail)).setText(mReview.getDetail());
      } else {
        v.findViewById(R.id.feedback_container).setVisibility(View.INVISIBLE);
      }
    }
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    getBaseActivity().enableActionBarBackButton(true);
    Bundle trackingBundle = new Bundle();
    trackingBundle.putString("screen_name", "Rating_detail");
    TrackingManager.trackScreen(TrackingManager.TrackingScreen.RATINGS_DETAILS, trackingBundle);

    // Reuses the same bundle, so the timing event carries both screen_name and the start time kept
    // by the base class.
    trackingBundle.putLong("begin_time", mBeginRequestMillis);
    TrackingManager.trackTiming(TrackingManager.TrackingScreen.RATINGS_DETAILS, trackingBundle);
  }

  @Override
  protected boolean onErrorEvent(BaseRequest request) {
    // Returns false because this screen sends no requests, so there is no error for it to handle.
    return false;
  }

  @Override
  protected void onSuccessEvent(BaseRequest request) {}

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Only the product image is registered with this listener, so it is the only id handled.
      case R.id.feeback_item_product_image:
        Bundle productArgs = new Bundle();
        productArgs.putString("productSKU", mReview.getSku());
        ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS)
            .setParameters(productArgs)
            .addToBackstack()
            .show(getBaseActivity());
        break;
    }

  }

}
