/*
 * Rating screen where the user scores and comments on an order or a review entry. Its arguments
 * are the parcelables "review" and "order" plus "type" and "review_as_seller". setupFragmentViews
 * wires the views and listeners from those arguments. The send control is enabled only while the
 * star rating is at least one whole star. A click posts a RatingAddRequest with the form fields
 * and fires a tracking event. The reply comes back through mResponseCallback, which is dropped if
 * the fragment is gone. On success the screen shows a message through the home fragment's
 * activity, refreshes the ratings list, may open a survey page, and closes itself. On error it
 * shows a toast.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.RatingAddRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.KeyboardDetectorLayout;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.objects.Review;
import pt.rocket.view.objects.Survey;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Class used to show the rate screen.
 * 
 */
public class GiveFeedbackFragment extends BaseFragment implements KeyboardDetectorLayout.IKeyboardMovement {
    public static final String TAG = GiveFeedbackFragment.class.getSimpleName();

    /**
     * These view fields are assigned in setupFragmentViews. Every listener and helper below
     * assumes that has already run.
     */
    private EditText mReviewEditText;
    private RatingBar mRatingBar;
    private TextView mSendTextView;
    private View mProgressBar;
    private ScrollView mScroll;
    private KeyboardDetectorLayout mMainContainer;

    /**
     * Delay in milliseconds before scrolling. It lets the keyboard and layout settle before the
     * scroll to SCREEN_Y.
     */
    private final int DELAY_TIME = 200;
    /**
     * Scroll target in pixels. ScrollView clamps scrollTo to its range, so on shorter content this
     * simply reaches the bottom.
     */
    private final int SCREEN_Y = 2000;


    public GiveFeedbackFragment() {
        super(R.string.STRING_RATING_DETAIL, null, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.give_feedback_dialog_fragment_layout, container, false);
        setupFragmentViews(view);
        // Must run after setupFragmentViews, because it reads mRatingBar and writes mSendTextView.
        // On a fresh bar with rating 0 it starts the send control disabled.
        verifySendStatus();

        /**
         * Tracking
         */
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", getString(R.string.gtm_screen_give_rating));
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.GIVE_RATING, bundle);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().enableActionBarBackButton(true);
    }

    private void setupFragmentViews(View view) {
        Bundle arguments = getArguments();
        // "review" is required. setupProductInfo dereferences it without a null check, even when
        // the click handler later uses "order" instead.
        Review review = arguments.getParcelable("review");
        String type = arguments.getString("type");

        mScroll = (ScrollView) view.findViewById(R.id.scrollview);
        mMainContainer = (KeyboardDetectorLayout) view.findViewById(R.id.main_container);
        // Registers this fragment for onKeyboardChange, which handles the scroll and focus changes
        // when the keyboard shows or hides.
        mMainContainer.setKeyboardListener(this);
        setupProductInfo(view, review, type);
        mSendTextView = (TextView) view.findViewById(R.id.ok);
        mSendTextView.setOnClickListener(mOnClickListener);
        mReviewEditText = (EditText) view.findViewById(R.id.dialog_text_review);
        mReviewEditText.addTextChangedListener(mTextWatcher);
        // Gaining focus schedules the same delayed scroll that onKeyboardChange uses, so the
        // comment field comes into view above the keyboard.
        mReviewEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScroll.scrollTo(0, SCREEN_Y);
                        }
                    }, DELAY_TIME);
                }
            }
        });
        mRatingBar = (RatingBar) view.findViewById(R.id.ratingbar);
        mRatingBar.setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        mProgressBar = view.findViewById(R.id.progress_loader);
    }

    private void setupProductInfo(View view, Review review, String type) {
        CustomTextView name = (CustomTextView) view.findViewById(R.id.list_item_name);
        CustomTextView date = (CustomTextView) view.findViewById(R.id.list_item_date);
        CustomTextView soldBy = (CustomTextView) view.findViewById(R.id.list_item_user);
        ProgressBar loader = (ProgressBar) view.findViewById(R.id.list_item_feeback_progress_bar);
        CustomNetworkImageView image = (CustomNetworkImageView) view.findViewById(R.id.list_item_feeback_image);
        name.setText(review.getProductName());
        // A missing image becomes an empty string before the URL helper, and the placeholder set
        // below covers both loading and failure.
        String url = (null != review.getProductImage()) ? review.getProductImage() : "";
        image.setDefaultImageResId(R.drawable.img_placeholder);
        image.setErrorImageResId(R.drawable.img_placeholder);
        image.setImageUrl(ImageResolutionHelper.getCompleteImageUrlForId(url, "img_catalog"),
                RocketImageLoader.instance.getImageLoader(), loader);

        String userLabel = getString(R.string.STRING_SOLD_BY);
        String dateLabel = getBaseActivity().getApplicationContext().getString(R.string.STRING_BOUGHT_ON);
        // Any type other than "received", including null, keeps the sold-by and bought-on labels.
        // "received" swaps in the feedback-by and sold-on labels.
        if ("received".equals(type)) {
            userLabel = getString(R.string.STRING_FEEDBACK_BY);
            dateLabel = getString(R.string.STRING_SOLD_ON);
        }
        date.setText(dateLabel + " " + review.getDate());
        Spannable spanReviewText = new SpannableString(userLabel + " " + review.getScreenName());
        // Bolds only the screen name after the label and one space. For example, a 7-character
        // label and a 5-character name give a span from 8 to 13. getScreenName() must be non-null.
        spanReviewText.setSpan(new StyleSpan(Typeface.BOLD), userLabel.length() + " ".length(), userLabel.length()
                + " ".length() + review.getScreenName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        soldBy.setText(spanReviewText);
    }

    private void verifySendStatus() {
        // The float rating is truncated, so 0.5 stars gives 0 and keeps sending disabled. From 1.0
        // upward, sending is enabled.
        int rating = (int) mRatingBar.getRating();
        if (rating > 0) {
            mSendTextView.setEnabled(true);
            // Opaque colour for the enabled state. The disabled branch uses translucent black
            // (alpha 0x42).
            mSendTextView.setTextColor(0xFF2196F3);
        } else {
            mSendTextView.setEnabled(false);
            mSendTextView.setTextColor(0x42000000);
        }
    }

    /**
     * Routes request results to onSuccessEvent or onErrorEvent only while isFragmentUIActive()
     * holds. Otherwise the result is just logged, so the loader is not hidden.
     */
    protected final IResponseCallback mResponseCallback = new IResponseCallback() {
        @Override
        public void onRequestComplete(BaseRequest request) {
            if (isFragmentUIActive()) {
                onSuccessEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestComplete ui fragment not active");
            }
        }

        @Override
        public void onRequestError(BaseRequest request) {
            if (isFragmentUIActive()) {
                onErrorEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestError ui fragment not active");
            }
        }
    };

    final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ok) {
                // The loader is shown before reading the arguments. If neither "order" nor
                // "review" is present, no request is sent.
                showDialogLoaderView();
                Bundle arguments = getArguments();
                OrderHistoricDetail order = arguments.getParcelable("order");
                Review review = arguments.getParcelable("review");
                boolean reviewAsSeller = arguments.getBoolean("review_as_seller");
                // "order" takes precedence over "review". The order path sends no sku, so
                // rateOrder omits that field.
                if (order != null) {
                    rateOrder(order.getOrderId(), mReviewEditText.getText().toString(), (int) mRatingBar.getRating(),
                            reviewAsSeller, null);
                    trackRate(order, reviewAsSeller);
                } else if (review != null) {
                    // The numeric order id of the review is converted to a string, and its sku is
                    // added to the form.
                    rateOrder(String.valueOf(review.getOrderId()), mReviewEditText.getText().toString(),
                            (int) mRatingBar.getRating(), reviewAsSeller, review.getSku());
                    trackRate(review, reviewAsSeller);
                }
            } else {
                // Clicks on any view other than the send control broadcast "refresh_action"
                // instead of rating.
                Intent intent = new Intent("refresh_action");
                getContext().sendBroadcast(intent);
            }
        }
    };

    final RatingBar.OnRatingBarChangeListener mOnRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            verifySendStatus();
        }
    };

    /**
     * Only onTextChanged reacts. verifySendStatus depends on the rating alone, so the comment text
     * never changes the enabled state, and an empty comment can be sent.
     */
    final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
            verifySendStatus();
        }

        @Override
        public void beforeTextChanged(CharSequence charsequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /***
     * Track the rate event
     * 
     * @param order - the order
     * @param isRatingSeller - if is the seller rating a buyer
     */
    private void trackRate(OrderHistoricDetail order, boolean isRatingSeller) {
        Bundle bundle = new Bundle();
        // Only the first product is used for the sku label. The order must have a non-empty
        // product list or get(0) throws.
        OrderHistoricDetail.HistoricProduct product = order.getProductList().get(0);
        // "value" is the truncated long, for example 3 for 3.5 stars, while "buyerRating" below
        // keeps the float text "3.5".
        bundle.putLong("value", (long) mRatingBar.getRating());
        if (order.getProductBuyer() != null) {
            bundle.putString("buyerid", order.getProductBuyer().getName());
        }
        // track all possible data from the rating for future use and detail in GTM
        bundle.putString("buyerRating", String.valueOf(mRatingBar.getRating()));
        bundle.putString("transaction_id", order.getOrderId());
        bundle.putString("transaction_sku", product.getProductName());
        // Seller rating a buyer: the label is the buyer name, and both action and sellerid are the
        // seller name. Each is set only when that name is non-null.
        if (isRatingSeller) {
            // track the buyer rating
            bundle.putString("category", "BuyerRating");
            if (null != order.getProductBuyer() && null != order.getProductBuyer().getName()) {
                bundle.putString("label", order.getProductBuyer().getName());
            }
            if (null != order.getProductSeller() && null != order.getProductSeller().getName()) {
                bundle.putString("action", order.getProductSeller().getName());
                bundle.putString("sellerid", order.getProductSeller().getName());
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_SELLER, bundle);
        } else {
            // track the seller rating
            bundle.putString("category", "SellerRating");
            // Buyer rating a seller: action and buyerid come from the order buyer when present.
            // Otherwise buyerid falls back to the logged-in customer's screen name, overwriting
            // any value set earlier.
            if (null != order.getProductBuyer()) {
                bundle.putString("action", order.getProductBuyer().getName());
                bundle.putString("buyerid", order.getProductBuyer().getName());
            } else {
                bundle.putString("buyerid", CustomApplication.CUSTOMER.getScreenName());
            }
            if (null != order.getProductSeller()) {
                bundle.putString("label", order.getProductSeller().getName());
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_BUYER, bundle);
        }
    }

    /***
     * Track the rate event
     * 
     * @param review - the review
     * @param isRatingSeller - if is the seller rating a buyer
     */
    private void trackRate(Review review, boolean isRatingSeller) {
        Bundle bundle = new Bundle();
        // The review path sends less data than the order path: rating, sku and the reviewed screen
        // name. The buyer id is added only when rating as a buyer.
        bundle.putLong("value", (long) mRatingBar.getRating());
        bundle.putString("transaction_sku", review.getSku());
        bundle.putString("label", review.getScreenName());
        if (isRatingSeller) {
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_SELLER, bundle);
        } else {
            bundle.putString("buyerid", CustomApplication.CUSTOMER.getScreenName());
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_BUYER, bundle);
        }
    }

    private void showDialogLoaderView() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideInternalLoaderView() {
        mProgressBar.setVisibility(View.GONE);
    }


    private void rateOrder(String orderId, String reviewText, int rating, boolean reviewAsSeller, String sku) {
        ContentValues values = new ContentValues();
        values.put("RatingForm[comment]", reviewText);
        values.put("RatingForm[rating]", rating);
        // The event value is chosen by who is rating. For example, reviewAsSeller true sends
        // "Reviewed_seller".
        values.put("RatingForm[event]", reviewAsSeller ? "Reviewed_seller" : "Reviewed_buyer");
        values.put("RatingForm[sales_order_id]", orderId);
        // The sku field is sent only when the sku is non-empty, which on the click paths means the
        // review path.
        if (sku != null && !sku.isEmpty()) {
            values.put("RatingForm[sku]", sku);
        }

        Bundle bundle = new Bundle();
        // The request reads the form from the "form_data" parcelable in its parameters.
        bundle.putParcelable("form_data", values);


        RatingAddRequest ratingAddRequest = new RatingAddRequest();
        // The call is asynchronous, and its result arrives through mResponseCallback. The loader
        // stays visible until onSuccessEvent or onErrorEvent hides it.
        RequestManager.newRequest(ratingAddRequest)
                .setParameters(bundle)
                .setCallback(mResponseCallback)
                .execute();

    }

    @Override
    public boolean isFragmentUIActive() {
        // All three checks are needed. A fragment being removed is still added, so isAdded() alone
        // would let late responses touch a departing screen.
        return isAdded() && !isDetached() && !isRemoving();
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        // Only ADD_RATING is handled. Other event types fall through with the loader still shown.
        switch (request.getEventType()) {
        case ADD_RATING:
            RatingAddRequest ratingRequest = (RatingAddRequest) request;
            final Survey survey = ratingRequest.getResponse();
            hideInternalLoaderView();

            ((HomeFragment) getFragmentManager().findFragmentByTag(FragmentType.HOME.toString()))
                    .getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_RATINGS_REVIEW_SENT),
                    false);
            RatingsAndFeedbackListFragment frag = (RatingsAndFeedbackListFragment) getFragmentManager()
                    .findFragmentByTag(FragmentType.RATINGS_AND_FEEDBACK_LIST.toString());
            frag.refreshRatings();

            // A null survey, a null URL and an empty URL all skip the survey page.
            if (survey != null && survey.getSurveyUrl() != null) {
                if (!survey.getSurveyUrl().isEmpty()) {
                    // Posting defers the CMS screen until after the current message, so
                    // onBackPressed below closes this screen first and the survey opens on top of
                    // the previous one.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            args.putString("url", survey.getSurveyUrl());
                            getBaseActivity().showLoading();
                            ScreenManager.newScreen(FragmentType.CMS_CONTENT)
                                    .setParameters(args).show(getBaseActivity());
                        }
                    });
                }
            }

            getBaseActivity().onBackPressed();
            break;
        default:
            break;
        }
    }

    @Override
	protected boolean onErrorEvent(BaseRequest request) {
        Toast message;
        hideInternalLoaderView();
        ErrorCode errorCode = request.getErrorCode();
        // Only a non-network REQUEST_ERROR gets the generic message. A null code, network errors
        // and every other code show the no-internet text.
        if (errorCode != null && !errorCode.isNetworkError()) {
            if (ErrorCode.REQUEST_ERROR == errorCode) {
                message = Toast.makeText(getActivity(), R.string.STRING_GENERIC_ERROR_TEXT, Toast.LENGTH_LONG);
            }
            else message = Toast.makeText(getActivity(), R.string.STRING_NO_INTERNET_CONNECTION, Toast.LENGTH_LONG);
        
        }
        else message = Toast.makeText(getActivity(), R.string.STRING_NO_INTERNET_CONNECTION, Toast.LENGTH_LONG);
        message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        message.show();
        // Returning true, whatever the code, marks the error as handled by this toast.
        return true;
	}
    
    @Override
    public void onKeyboardChange(boolean isShow) {
        // Clearing focus when the keyboard hides means the next tap on the field fires the focus
        // listener again and repeats the scroll.
        if (!isShow) {
            mReviewEditText.clearFocus();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScroll.scrollTo(0, SCREEN_Y);
                }
            }, DELAY_TIME);
        }
    }


}
