/*
 * A list row that inflates a fixed layout into itself, holding an image, up to three text lines, a
 * placeholder image and a progress bar. init reads the custom XML attributes and passes them
 * through the same setters callers use. Because of this, a line with missing or empty text is
 * hidden as GONE rather than left as blank space. One attribute can hide the whole image area and
 * let the first line span the width. setAlpha fades only the image and text children.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import pt.rocket.view.R;

public class ListItemWithImageAndNLines extends RelativeLayout {

    protected ImageView mImageView;
    protected ImageView mNoImageContainerView;
    protected View mImageContainer;
    protected TextView mFirstLineTextView;
    protected TextView mSecondLineTextView;
    protected TextView mThirdLineTextView;
    protected ProgressBar mProgressBar;

    public ListItemWithImageAndNLines(Context context) {
        this(context, null);
    }

    public ListItemWithImageAndNLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ListItemWithImageAndNLines(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout must be inflated before the findViewById lookups below, or every field would
        // be null.
        inflate(context, R.layout.list_item_with_image_and_n_lines, this);

        mImageView = (ImageView) findViewById(R.id.list_item_image);
        mFirstLineTextView = (TextView) findViewById(R.id.list_item_first_line);
        mSecondLineTextView = (TextView) findViewById(R.id.list_item_second_line);
        mThirdLineTextView = (TextView) findViewById(R.id.list_item_third_line);
        mNoImageContainerView = (ImageView) findViewById(R.id.no_image_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mImageContainer = findViewById(R.id.image_container);

        // The TypedArray is recycled in the finally block, so it is returned even if a setter
        // throws.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ListItemWithImageAndNLines);

        try {
            int drawableId = styledAttrs.getResourceId(R.styleable.ListItemWithImageAndNLines_lineImage, 0);
            // A resource id of 0 means the attribute was not set, so the image is hidden instead
            // of loaded.
            if (drawableId != 0) {
                setImage(drawableId);
            } else {
                mImageView.setVisibility(View.GONE);
            }

            String firstLineText = styledAttrs.getString(R.styleable.ListItemWithImageAndNLines_line1Text);
            setFirstLineText(firstLineText);

            String secondLineText = styledAttrs.getString(R.styleable.ListItemWithImageAndNLines_line2Text);
            setSecondLineText(secondLineText);

            String thirdLineText = styledAttrs.getString(R.styleable.ListItemWithImageAndNLines_line3Text);
            setThirdLineText(thirdLineText);

            // The attribute defaults to false, so the image area stays unless the XML asks to hide
            // it.
            Boolean hideImageContainer =
                    styledAttrs.getBoolean(R.styleable.ListItemWithImageAndNLines_hideImageContainer, false);

            // Hiding the container lets the first line take full width and wrap its height.
            if (hideImageContainer) {
                // hide image area in order to handle first line text
                mImageContainer.setVisibility(View.GONE);
                // These params replace the first line's existing ones, so any margins or rules
                // from the inflated layout are dropped.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mFirstLineTextView.setLayoutParams(layoutParams);
            }
        } finally {
            styledAttrs.recycle();
        }
    }

    /**
     * This setter takes a CharSequence, so styled text can be passed here, while the other two
     * line setters take only String.
     */
    public void setFirstLineText(CharSequence text) {
        setLineText(mFirstLineTextView, text);
    }

    public TextView getFirstLineTextView() {
        return mFirstLineTextView;
    }

    public TextView getSecondLineTextView() {
        return mSecondLineTextView;
    }

    public void setSecondLineText(String text) {
        setLineText(mSecondLineTextView, text);
    }

    public void setThirdLineText(String text) {
        setLineText(mThirdLineTextView, text);
    }

    /**
     * TextUtils.isEmpty treats null and "" the same, so both hide the line. The text is set first
     * so the view never keeps stale content.
     */
    private void setLineText(TextView textView, CharSequence text) {
        textView.setText(text);
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Making the image visible undoes the GONE set in init when no image attribute was given.
     */
    public void setImage(int drawableID) {
        Drawable drawable = getResources().getDrawable(drawableID);
        mImageView.setImageDrawable(drawable);
        mImageView.setVisibility(View.VISIBLE);
    }

    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);
    }

    public ImageView getImageView() {
        // Fetching the view shows it as a side effect, so callers that load an image into it need
        // not change its visibility.
        mImageView.setVisibility(View.VISIBLE);
        return mImageView;
    }

    public ImageView getNoImageContainerView() {
        return mNoImageContainerView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /* (non-Javadoc)
    * @see android.view.View#setAlpha(float)
    */
    @Override
    public void setAlpha(float alpha) {
        // super is not called, so the row's own alpha is unchanged, and the progress bar and
        // placeholder image keep full opacity.
        ViewHelper.setAlpha(mImageView, alpha);
        ViewHelper.setAlpha(mFirstLineTextView, alpha);
        ViewHelper.setAlpha(mSecondLineTextView, alpha);
        ViewHelper.setAlpha(mThirdLineTextView, alpha);
    }
}
