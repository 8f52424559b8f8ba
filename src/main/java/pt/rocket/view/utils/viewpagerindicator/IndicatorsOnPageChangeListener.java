/*
 * Keeps a row of page indicator images and a tips button in step with a ViewPager's selected page.
 * On each selection, onPageSelected switches every image tagged indicator1 to indicatorN to its
 * off drawable, then lights the one for the new page, mirrored for right-to-left layouts and
 * wrapped when looping. When a wizard type is set through setWizardType, or the change-on-last
 * flag was given, it also relabels the tips_got_it button. On reaching the last page it hands that
 * button the stored click listener. The reached-end state persists across calls, so for both
 * wizard types the button is not relabeled again once the last page has been seen.
 */
package pt.rocket.view.utils.viewpagerindicator;

import android.os.Build;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.wizards.WizardFragment.WIZARDS_TYPE;

/**
 * This class controls the page indicators when user change page
 */
public class IndicatorsOnPageChangeListener implements OnPageChangeListener {
	/**
	 * Root searched for the indicator images by tag and for the tips_got_it button by id.
	 */
	private final View mView;
	private final int mIndicatorsCount;
	/**
	 * Read once at construction, so a later change of layout direction is not picked up.
	 */
	private final boolean mIsRtl;
	private boolean mChangeButtonListenerAndTextWhenPageChangesToLast = false;
	/**
	 * Given to the button when the last page is reached; only the five-argument constructor sets
	 * it.
	 */
	private OnClickListener mOnClickListener;
	private final boolean mIsWizard;
	/**
	 * Stays NO_WIZARD unless setWizardType is called, in which case button handling falls to the
	 * change-on-last flag.
	 */
	private WIZARDS_TYPE mWizardType = WIZARDS_TYPE.NO_WIZARD;
	/**
	 * Set when the last page is selected and never cleared, so paging back leaves the final text
	 * and listener in place for the wizard types.
	 */
	private boolean mHasReachEnd = false;
	/**
	 * Only the four-argument constructor sets this.
	 */
	private boolean mInfiniteLoop = false;

	public IndicatorsOnPageChangeListener( final View view,
			final int indicatorsCount, final boolean isWizard) {
		this.mView = view;
		this.mIndicatorsCount = indicatorsCount;
		this.mIsRtl = CustomApplication.INSTANCE.isRTL();
		this.mIsWizard = isWizard;
	}

	/**
	 * Constructor
	 * 
	 * @param view
	 *            The view
	 * @param indicatorsCount
	 *            The number of indicators
	 */
	public IndicatorsOnPageChangeListener(final View view,
			final int indicatorsCount,
			final boolean changeButtonListenerAndTextWhenPageChangesToLast,
			final OnClickListener onClickListener, final boolean isWizard) {
		this.mView = view;
		this.mIndicatorsCount = indicatorsCount;
		this.mIsRtl = CustomApplication.INSTANCE.isRTL();
		this.mChangeButtonListenerAndTextWhenPageChangesToLast = changeButtonListenerAndTextWhenPageChangesToLast;
		this.mOnClickListener = onClickListener;
		this.mIsWizard = isWizard;

	}

	public IndicatorsOnPageChangeListener(View view, int indicatorsCount,
			boolean isWizard, boolean infiniteLoop) {
		this.mView = view;
		this.mIndicatorsCount = indicatorsCount;
		this.mIsRtl = CustomApplication.INSTANCE.isRTL();
		this.mIsWizard = isWizard;
		this.mInfiniteLoop = infiniteLoop;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged
	 * (int)
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int
	 * , float, int)
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(
	 * int)
	 */
	@Override
	public void onPageSelected(int position) {

		// Tags run from 1 to the count, so every indicator is switched off before the current one
		// is lit; a missing tag or a non-image view is skipped.
		for (int i = 1; i <= mIndicatorsCount; i++) {

			View view = mView.findViewWithTag("indicator" + i);
			if (view != null && view instanceof ImageView) {
				if (mIsWizard) {
					((ImageView) view)
							.setImageResource(R.drawable.wizardstep);
				} else {
					((ImageView) view)
							.setImageResource(R.drawable.ic_img_bullit_off);
				}

			}
		}

		View view;
		// Only the indicator lookup wraps around; button handling below uses the raw position
		int indicatorPosition = position;
		// Example: with 3 indicators, position 7 gives indicatorPosition 1.
		if (mInfiniteLoop)
			indicatorPosition = position % mIndicatorsCount;

		// Example with 4 indicators and position 0: right-to-left on API 17 or later lights
		// indicator4, otherwise indicator1.
		if (mIsRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			view = mView.findViewWithTag("indicator"
					+ String.valueOf(mIndicatorsCount - indicatorPosition));
		else
			view = mView.findViewWithTag("indicator"
					+ String.valueOf(indicatorPosition + 1));

		if (view != null && view instanceof ImageView) {
			if (mIsWizard) {
				((ImageView) view)
						.setImageResource(R.drawable.wizardstep_self);
			} else {
				((ImageView) view)
						.setImageResource(R.drawable.ic_img_bullit_on);
			}
		}

		// In right-to-left the first page is the highest position and the last is 0; this choice
		// does not check the API level or looping.
		int first = mIsRtl ? mIndicatorsCount - 1 : 0, last = mIsRtl ? 0
				: mIndicatorsCount - 1;

		if (mWizardType == WIZARDS_TYPE.HOME_WIZARD) {
			// Once the end was reached, the button is left as it is.
			if (!mHasReachEnd) {
				// Example with 4 pages left-to-right: position 0 gets the page-one text, 3 gets
				// the final text and listener, and 1 and 2 get the next text.
				if (position == first ) {
					((CustomButton) mView.findViewById(R.id.tips_got_it))
					.setText(R.string.STRING_HOME_WIZARD_PAGE_1_BUTTON);
				} else {
					if (position == last) {
						// Change flag
						mHasReachEnd = true;
						((CustomButton) mView.findViewById(R.id.tips_got_it))
								.setText(R.string.STRING_HOME_WIZARD_PAGE_4_BUTTON);
						// Change listener
						mView.findViewById(R.id.tips_got_it)
								.setOnClickListener(mOnClickListener);
					} else {
						((CustomButton) mView.findViewById(R.id.tips_got_it))
								.setText(R.string.STRING_TRANSACTION_DETAILS_NEXT);
					}
				}
			}
		} else if (mWizardType == WIZARDS_TYPE.PRODUCT_DETAIL_WIZARD) {
			if (!mHasReachEnd) {
				// This wizard has no special first-page text; every page before the last shows the
				// next text.
				if (position == last) {
					// Change flag
					mHasReachEnd = true;
					((CustomButton) mView.findViewById(R.id.tips_got_it))
							.setText(R.string.STRING_GOT_IT);
					// Change listener
					mView.findViewById(R.id.tips_got_it).setOnClickListener(
							this.mOnClickListener);
				} else {

					((CustomButton) mView.findViewById(R.id.tips_got_it))
							.setText(R.string.STRING_TRANSACTION_DETAILS_NEXT);
				}
			}

		} else if (mChangeButtonListenerAndTextWhenPageChangesToLast) {
			// This branch runs on every visit to the last page and sets no text on other pages.
			if (position == last) {
				// Change flag
				mHasReachEnd = true;
				((CustomButton) mView.findViewById(R.id.tips_got_it))
						.setText(R.string.STRING_GOT_IT);
				// Change listener
				mView.findViewById(R.id.tips_got_it).setOnClickListener(
						this.mOnClickListener);
			}
		}

	}

	/**
	 * Takes effect from the next page selection; the button is not updated at once.
	 */
	public void setWizardType(WIZARDS_TYPE wizardType) {
		this.mWizardType = wizardType;
	}

}
