/*
 * A timer task that moves a ViewPager one page per run, posting the move to the activity's UI
 * thread because views are only changed there. The pager swings back and forth between its ends
 * and does nothing while it or its adapter is null.
 */
package pt.rocket.view.tasks;

import android.support.v4.view.ViewPager;

import java.util.TimerTask;

import pt.rocket.view.activities.BaseActivity;

public class AutoScrollViewPagerTask extends TimerTask {

	public AutoScrollViewPagerTask(final BaseActivity mainActivity,
			final ViewPager viewPager, boolean slideToRight) {
		mBaseActivity = mainActivity;
		mViewPager = viewPager;
		mSlideToRight = slideToRight;
	}

	@Override
	public void run() {

		mBaseActivity.runOnUiThread(new Runnable() {
			public void run() {
				autoSlideViewPager();
			}
		});
	}
	
	private void autoSlideViewPager() {
		if (mViewPager != null && mViewPager.getAdapter() != null) {
			
			int countItemsWithClone = mViewPager.getAdapter().getCount();
			int currentIndex = mViewPager.getCurrentItem();
			int nextIndex = 0;
			
			if (mSlideToRight) {
				nextIndex = currentIndex + 1;
			} else {
				nextIndex = currentIndex - 1;
			}
			
			if (nextIndex < 0){
				nextIndex = 1;
				mSlideToRight = true;
			}
			
			// Example: with 5 pages, sliding right from index 4 gives 5, so it goes to 3 and turns
			// left. Sliding left from 0 gives -1, so the step above goes to 1 and turns right.
			if (nextIndex >= countItemsWithClone){
				nextIndex = countItemsWithClone - 2;
				mSlideToRight = false;
			}
			
			mViewPager.setCurrentItem(nextIndex, true);
		}
	}

	
	private BaseActivity mBaseActivity;
	private ViewPager mViewPager;
	private boolean mSlideToRight = true;
}
