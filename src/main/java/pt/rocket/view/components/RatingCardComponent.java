package pt.rocket.view.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import pt.rocket.view.objects.Review;
import pt.rocket.view.utils.RocketImageLoader;

/**
 * Card of a rated (or to be rated) product: the product image and name, a line naming the other
 * party, a date, and either the rating bar or an action button. The views are built in code.
 */
public class RatingCardComponent extends LinearLayout {

    private ImageView mImageView;
    private TextView mProductNameView;
    private TextView mUsernameView;
    private TextView mDateView;
    private RatingBar mRatingBar;
    private Button mActionButton;

    public RatingCardComponent(Context context) {
        super(context);
        init(context);
    }

    public RatingCardComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final int padding = (int) (8 * getResources().getDisplayMetrics().density);
        final int imageSize = (int) (64 * getResources().getDisplayMetrics().density);
        setOrientation(HORIZONTAL);
        setPadding(padding, padding, padding, padding);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(imageSize, imageSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textsParams.gravity = Gravity.CENTER_VERTICAL;
        addView(texts, textsParams);

        mProductNameView = new TextView(context);
        mProductNameView.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(mProductNameView);
        mUsernameView = new TextView(context);
        texts.addView(mUsernameView);
        mDateView = new TextView(context);
        texts.addView(mDateView);

        mRatingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        mRatingBar.setNumStars(5);
        mRatingBar.setStepSize(1);
        mRatingBar.setVisibility(GONE);
        texts.addView(mRatingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Only a label: the click goes to the list row, which opens the rating screen
        mActionButton = new Button(context);
        mActionButton.setClickable(false);
        mActionButton.setFocusable(false);
        mActionButton.setVisibility(GONE);
        texts.addView(mActionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void loadImage(String url) {
        RocketImageLoader.getInstance().loadImage(url, mImageView);
    }

    public void setProductName(String name) {
        mProductNameView.setText(name);
    }

    /**
     * The customer's name goes into the image description; the visible name line is set through
     * setupUsername.
     */
    public void setCostumerName(String name) {
        mImageView.setContentDescription(name);
    }

    public void setupUsername(Spannable username) {
        mUsernameView.setText(username);
    }

    public void setupDate(String date) {
        mDateView.setText(date);
    }

    public RatingBar getRatingBar() {
        return mRatingBar;
    }

    /**
     * An empty bar the user fills in (rating a product).
     */
    public void setupRatingBar() {
        mActionButton.setVisibility(GONE);
        mRatingBar.setIsIndicator(false);
        mRatingBar.setRating(0);
        mRatingBar.setVisibility(VISIBLE);
    }

    /**
     * The read-only rating of a review.
     */
    public void setupRatingBar(Review review) {
        mActionButton.setVisibility(GONE);
        mRatingBar.setIsIndicator(true);
        mRatingBar.setRating(review.getOptionValue());
        mRatingBar.setVisibility(VISIBLE);
    }

    /**
     * A review still to be given: the button label instead of the rating bar.
     */
    public void setupActionButton(String text, Review review) {
        mRatingBar.setVisibility(GONE);
        mActionButton.setText(text);
        mActionButton.setVisibility(VISIBLE);
    }
}
