/*
 * ViewPager that can lock swiping and, when declared with wrap_content height, sizes itself to its
 * tallest child. The constructor reads layout_height once, onMeasure uses it, and the touch
 * methods check mAllowPageSwipe.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.akquinet.android.androlog.Log;

import pt.rocket.view.R;

public class CustomViewPager extends ViewPager {
	
	
	/**
	 * Only WRAP_CONTENT changes measuring; any other value keeps ViewPager's own measuring.
	 */
	private int mLayoutHeight = -1;
    private boolean mAllowPageSwipe = true;

    public CustomViewPager(Context context) {super(context);}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutCompat_Layout);

		for(int i = 0; i < a.getIndexCount(); ++i) {
			int index = a.getIndex(i);

			if(R.styleable.LinearLayoutCompat_Layout_android_layout_height == index) {
				// Compares the attribute's string form with WRAP_CONTENT's number, then stops
				// scanning.
				if(a.getString(index).equals(Integer.toString(ViewGroup.LayoutParams.WRAP_CONTENT)))
					mLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
				break;
			}
		}
	
		a.recycle();
	}

	/**
	 * a methode to lock the pageswipe
	 */
	public void lockSwipe() {
		this.mAllowPageSwipe = false;
	}

	/**
	 * a methode to unlock the pageswipe
	 */
	public void unLockSwipe() {
		this.mAllowPageSwipe = true;
	}

	public Boolean isSwipeAllowed()
	{
		return mAllowPageSwipe;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Children are measured with no height limit and the tallest wins, but never below the
		// current height, so the pager grows and never shrinks. Children of 300 and 450 with a
		// current height of 400 give 450; with a current height of 500 it stays 500.
		if(mLayoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				
				int h = child.getMeasuredHeight();
				
				if (h > height) height = h;
			}
			if (height < this.getHeight())
				height = this.getHeight();
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the pager neither intercepts nor handles touches, so they go to the
        // children or stay unhandled.
        return mAllowPageSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.i("PAGESWIPE"," mAllowPageSwipe "+mAllowPageSwipe);
		return mAllowPageSwipe && super.onTouchEvent(ev);
    }

}
