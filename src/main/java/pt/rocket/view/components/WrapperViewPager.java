package pt.rocket.view.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A ViewPager whose height follows the page that is shown (set through measureCurrentView), and
 * whose swiping can be locked so pages change only through its tabs.
 */
public class WrapperViewPager extends ViewPager {

    private View mCurrentView;
    private boolean mSwipeLocked = false;

    public WrapperViewPager(Context context) {
        super(context);
    }

    public WrapperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lockSwipe() {
        mSwipeLocked = true;
    }

    /**
     * Makes the pager as tall as the given page and lays it out again.
     */
    public void measureCurrentView(LinearLayout currentView) {
        mCurrentView = currentView;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View measured = mCurrentView;
        if (mCurrentView != null) {
            mCurrentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mCurrentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The pager may pick its page (setPrimaryItem) only while measuring: then that page sets the height.
        if (mCurrentView != measured) {
            onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mSwipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mSwipeLocked && super.onInterceptTouchEvent(event);
    }
}
