package pt.rocket.view.components.customizable_sheet;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Root layout of a bottom sheet: dragging it down (while its list is scrolled to the top) by more
 * than a third of its height closes it, a shorter drag lets it spring back. The SlideListener
 * hears when the sheet opens and closes.
 */
public class ClosableSlidingLayout extends FrameLayout {

    public interface SlideListener {
        void onOpened();

        /**
         * @param args the sheet's result, or null when it was closed without one
         */
        void onClosed(Bundle args);
    }

    private final int mTouchSlop;
    private SlideListener mSlideListener;
    private ListView mTarget;
    private View mCloseButton;
    private float mCloseButtonThreshold;
    private float mDownY;
    private boolean mDragging = false;

    public ClosableSlidingLayout(Context context) {
        this(context, null);
    }

    public ClosableSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlideListener(SlideListener listener) {
        mSlideListener = listener;
    }

    /**
     * The list inside the sheet; a drag down closes the sheet only while it is scrolled to the top.
     */
    public void setTarget(ListView target) {
        mTarget = target;
    }

    /**
     * The close button acts through the listener and is shown only when the sheet is at least
     * heightThreshold tall (when there is little room left above it to tap).
     */
    public void setCloseButton(View closeButton, OnClickListener listener, float heightThreshold) {
        mCloseButton = closeButton;
        mCloseButtonThreshold = heightThreshold;
        closeButton.setOnClickListener(listener);
        updateCloseButton(getHeight());
    }

    private void updateCloseButton(int height) {
        if (mCloseButton != null) {
            mCloseButton.setVisibility(height >= mCloseButtonThreshold ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCloseButton(h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSlideListener != null) {
            mSlideListener.onOpened();
        }
    }

    private boolean targetCanScrollUp() {
        return mTarget != null && mTarget.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && event.getRawY() - mDownY > mTouchSlop && !targetCanScrollUp()) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationY(Math.max(0, event.getRawY() - mDownY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (getTranslationY() > getHeight() / 3f && mSlideListener != null) {
                    mSlideListener.onClosed(null);
                } else {
                    animate().translationY(0).start();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
