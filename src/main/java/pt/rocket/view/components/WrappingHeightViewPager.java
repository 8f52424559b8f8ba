/*
 * Lays out a ViewPager whose height follows its first child instead of filling the space it is
 * offered, and lets callers switch swiping on and off. onMeasure measures the pager normally,
 * measures the first child again with the same specs, and passes that child to measureHeight to
 * choose the final height. The enabled flag, set by setPagingEnabled, gates onTouchEvent and
 * onInterceptTouchEvent, and makes canScroll give drags to nested pagers.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.akquinet.android.androlog.Log;

/**
 * A view pager whose height wraps around its first child.
 */
public class WrappingHeightViewPager extends ViewPager {
    
    private static final String TAG = WrappingHeightViewPager.class.getSimpleName();
    /**
     * Starts false, and only the two-argument constructor and setPagingEnabled set it, so a pager
     * built with the one-argument constructor ignores touches until setPagingEnabled(true) is
     * called.
     */
    private boolean enabled;
    
    @Override
    protected boolean canScroll(View v,
            boolean checkV,
            int dx,
            int x,
            int y)
    {
        // While enabled, a nested pager is reported as scrollable, so that inner pager takes
        // horizontal drags before this one changes page.
        return (v != this && v instanceof ViewPager && enabled) || super.canScroll(v, checkV, dx, x, y);
    }
    
    
    public WrappingHeightViewPager(Context context) {
        super(context);
    }

    public WrappingHeightViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.enabled = true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View firstChild = this.getChildAt(0);
        
        if (firstChild != null) {
            // Measured with the pager's own specs so that getMeasuredHeight is current when
            // measureHeight reads it.
            firstChild.measure(widthMeasureSpec, heightMeasureSpec);
            getResources();
            firstChild.setBackgroundColor(Color.WHITE);
        }
        this.setMeasuredDimension(
                this.getMeasuredWidth(),
                measureHeight(heightMeasureSpec, firstChild));
    }

    
    private int measureHeight(int measureSpec, View firstChild) {

        int realHeight = 0;

        int measureMode = View.MeasureSpec.getMode(measureSpec);
        int measureSize = View.MeasureSpec.getSize(measureSpec);

        // For example, AT_MOST 500 with a 320-pixel child gives 320, and with an 800-pixel child
        // gives 500; UNSPECIFIED with no child gives 0.
        if (measureMode == MeasureSpec.EXACTLY) {
            realHeight = measureSize;
        } else {
            if (firstChild != null) {
                realHeight = firstChild.getMeasuredHeight();
            }

            if (measureMode == MeasureSpec.AT_MOST) {
                realHeight = Math.min(realHeight, measureSize);
            }
        }

        return realHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return (enabled && super.onTouchEvent(event));

    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean result = false;
        if (enabled) {
            // A failure inside the superclass's interception is printed and treated as not
            // intercepting, so the event still goes on to the children.
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        if (!result && !enabled) {
            Log.d(TAG, "NO MOV - onInterceptTouchEvent");
        }
        return result;

    }
    
    public void setPagingEnabled(boolean enabled) {
        Log.d(TAG, "SET PAGING - setPagingEnabled ->" + enabled);
        this.enabled = enabled;
    }
}
