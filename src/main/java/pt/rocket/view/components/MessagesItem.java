package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;

/**
 * List item showing up to two text lines, a date and an optional image,
 * with an arrow to expand or collapse long text.
 */
public class MessagesItem extends RelativeLayout implements View.OnClickListener {

	protected TextView		mFirstLineTextView;
	protected TextView		mSecondLineTextView;
	protected TextView		mDateTextView;
	protected ImageView		mNoImageContainerView;
	protected ProgressBar	mProgressBar;
	protected View			mContainer;
	protected ImageView		mExpandCollapseButton;
	protected RoundedImageView	mRoundedImageView;
	protected ImageView		mSquareImageView;
	protected RelativeLayout 	mImageContainer;
	public Boolean mRoundedImageActive = true;

	protected boolean mExpanded = false;

	public MessagesItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public MessagesItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MessagesItem(Context context) {
		this(context, null);
	}

	/**
	 * Inflates the layout and looks up every child view; the views must exist before any setter
	 * below runs, since each one writes straight to them.
	 */
	private void init(Context context, AttributeSet attrs) {
		mContainer = inflate(context, R.layout.messages_item_layout, this);

		mRoundedImageView = (RoundedImageView) findViewById(R.id.round_list_item_image);
		mSquareImageView = (ImageView) findViewById(R.id.square_list_item_image);
		mFirstLineTextView = (TextView) findViewById(R.id.list_item_first_line);
		// Four lines is the collapsed height; onClick and resetExpandableViewState restore this
		// same value.
		mFirstLineTextView.setMaxLines(4);
		mSecondLineTextView = (TextView) findViewById(R.id.list_item_second_line);
		mSecondLineTextView.setMaxLines(4);
		mDateTextView = ((TextView) findViewById(R.id.time_indication));
		mNoImageContainerView = ((ImageView) findViewById(R.id.no_image_view));
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mImageContainer = (RelativeLayout) findViewById(R.id.image_container);

		mExpandCollapseButton = (ImageView) findViewById(R.id.expand_arrow);
		mExpandCollapseButton.setOnClickListener(this);

		// Attribute indexes: 0 first line, 1 second line, 2 date, 3 drawable,
		// 4 disable image, 5 expandable line
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessagesItem);
		try {
			// A resource id of 0 means no drawable attribute was given, so both image views are
			// hidden.
			int img = a.getResourceId(R.styleable.MessagesItem_itemImage, 0);
			if(img != 0) {
				setImage(img);
			} else {
				mRoundedImageView.setVisibility(GONE);
				mSquareImageView.setVisibility(GONE);
			}
			setFirstLineText(a.getString(R.styleable.MessagesItem_firstLineText));
			setSecondLineText(a.getString(R.styleable.MessagesItem_secondLineText));
			setDateText(a.getString(R.styleable.MessagesItem_dateText));
			if(Boolean.valueOf(a.getBoolean(R.styleable.MessagesItem_disableImage, false))) {
				mImageContainer.setVisibility(GONE);
			}
			// The arrow starts hidden and is shown only when the expandable attribute is true, but
			// the setters called above may already have changed it from their width test.
			boolean expandableLine = a.getBoolean(R.styleable.MessagesItem_expandableLine, false);

			mExpandCollapseButton.setVisibility(View.GONE);

			Log.i("TEXTVIEW"," mExpandCollapseButton "+expandableLine);
			if (!expandableLine) {
				mExpandCollapseButton.setVisibility(View.GONE);
			} else {
				mExpandCollapseButton.setVisibility(View.VISIBLE);
				mExpandCollapseButton.setOnClickListener(this);
			}
		} finally {
			// The TypedArray is recycled in finally so it is released even if a setter throws.
			a.recycle();
		}
	}

	public void setFirstLineText(CharSequence text) {
		setLineText(mFirstLineTextView, text, true);
	}

	public void setSecondLineText(String text) {
		setLineText(mSecondLineTextView, text, true);
	}

	public void setDateText(String text) {
		setLineText(mDateTextView, text,  false);
	}

	/**
	 * Sets the text and hides the view when the text is null or empty. When checkExpandArrow is true, also
	 * decides whether the expand arrow is needed.
	 */
	private void setLineText(TextView lineView, CharSequence text, boolean checkExpandArrow) {
		lineView.setText(text);
		if(!TextUtils.isEmpty(text)) {
			lineView.setVisibility(VISIBLE);
		} else {
			lineView.setVisibility(GONE);
		}
		if (checkExpandArrow) {
			// Before the first layout pass the measured width is 0, so the arrow stays hidden.
			int viewWidth = lineView.getMeasuredWidth();
			Rect boundsRect = new Rect();

			// The text fits if its single-line pixel width is at most maxLines times the view width.
			// Example: a view 200 px wide with maxLines 4 fits 800 px of text, and 801 px shows the
			// arrow. In RTL, maxLines becomes 5.
			int maxLines = 4;
			if (CustomApplication.INSTANCE.isRTL()) {
				maxLines++;
			}
			lineView.getPaint().getTextBounds(lineView.getText().toString(),0, lineView.getText().length(),boundsRect);
			Log.i("TEXTMEASURE"," max value "+maxLines+" width "+viewWidth+" bounds width "+boundsRect.width()+" text=> "+(maxLines*viewWidth)+" => "+lineView.getText().toString());
			if (viewWidth != 0) {
				if (boundsRect.width() > (maxLines*viewWidth)) {
					mExpandCollapseButton.setVisibility(View.VISIBLE);
				} else {
					mExpandCollapseButton.setVisibility(View.GONE);
				}
			} else {
				mExpandCollapseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Shows the drawable in whichever view mRoundedImageActive selects and hides the other, so
	 * only one image is visible.
	 */
	public void setImage(int drawableId) {
		Drawable d = getResources().getDrawable(drawableId);
		if(mRoundedImageActive) {
			mRoundedImageView.setImageDrawable(d);
			mRoundedImageView.setVisibility(VISIBLE);
			mSquareImageView.setVisibility(GONE);
		} else {
			mSquareImageView.setImageDrawable(d);
			mSquareImageView.setVisibility(VISIBLE);
			mRoundedImageView.setVisibility(GONE);
		}
	}

	/**
	 * Returns the active image view which is displaying the image to the user,
	 * assumes that the caller will set the image himself
	 * @return {@link ImageView}
	 */
	public ImageView getRoundedImageView() {
		// Hides the square view so only the returned rounded view can appear.
		mSquareImageView.setVisibility(GONE);
		return mRoundedImageView;
	}

	/**
	 * Returns the active image view which is displaying the image to the user,
	 * assumes that the caller will set the image himself
	 * @return {@link ImageView}
	 */
	public ImageView getSquareImageView() {
		mRoundedImageView.setVisibility(GONE);
		return mSquareImageView;
	}

	public void setRoundedImageActive(Boolean active) {
		mRoundedImageActive = active;
	}

	public ImageView getNoImageContainerView() {
		return mNoImageContainerView;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	/**
	 * Applies alpha to the child views one by one, not to this layout. Only the active image view
	 * is faded.
	 */
	@Override
	public void setAlpha(float alpha) {
		if(mRoundedImageActive) {
			ViewHelper.setAlpha(mRoundedImageView, alpha);
		} else {
			ViewHelper.setAlpha(mSquareImageView, alpha);
		}
		ViewHelper.setAlpha(mFirstLineTextView, alpha);
		ViewHelper.setAlpha(mSecondLineTextView, alpha);
		ViewHelper.setAlpha(mDateTextView, alpha);
	}

	/**
	 * Toggles between unlimited lines and four lines. It acts on the first line when that line is
	 * non-empty, otherwise on the second, and swaps the arrow icon to match.
	 */
	@Override
	public void onClick(View v) {
		if (!mExpanded) {
			if (!mFirstLineTextView.getText().equals("")) {
				mFirstLineTextView.setMaxLines(Integer.MAX_VALUE);
			} else {
				mSecondLineTextView.setMaxLines(Integer.MAX_VALUE);
			}
			mExpanded = true;
			mExpandCollapseButton.setImageResource(R.drawable.ic_arrow_seeless_grey);
		} else {
			if (!mFirstLineTextView.getText().equals("")) {
				mFirstLineTextView.setMaxLines(4);
			} else {
				mSecondLineTextView.setMaxLines(4);
			}
			mExpanded = false;
			mExpandCollapseButton.setImageResource(R.drawable.ic_arrow_seemore_grey);
		}
	}

	/**
	 * firstLine selects which text view is reset: true for the first line, false for the second. The
	 * state is always marked collapsed.
	 */
	public void resetExpandableViewState(boolean firstLine) {
		if (firstLine) {
			mFirstLineTextView.setMaxLines(4);
		} else {
			mSecondLineTextView.setMaxLines(4);
		}
		mExpanded = false;
		mExpandCollapseButton.setImageResource(R.drawable.ic_arrow_seemore_grey);
	}
}
