/*
 * A ScrollView that, on each scroll change, measures how far the bottom of its last child lies
 * below the visible bottom edge and raises top, half and bottom callbacks on a single listener.
 * Each callback runs on the thread that delivered the scroll event, because run() is called
 * directly rather than start(). Several callbacks can fire for the same event, and they fire again
 * on every later event that still meets their condition.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports reaching its top, half and bottom to an {@link OnScrollChangedListener}.
 */
public class CustomScrollView extends ScrollView {

    private OnScrollChangedListener scrollChangedListener = null;

    public interface OnScrollChangedListener {
        void onHalfReached();
        void onBottomReached();
        void onTopReached();
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (null != scrollChangedListener) {
            // The last child stands for the scrolled content whose bottom is measured.
            View view = getChildAt(getChildCount() - 1);
            // diff is the content bottom minus the visible bottom. For example, a child bottom of
            // 3000, a height of 800 and a scrollY of 1500 give 700 px still hidden below the view.
            int diff = (view.getBottom() - (getHeight() + getScrollY()));
            // onTopReached depends only on a scroll position of 0 and is checked independently of
            // the two distance tests below.
            if (getScrollY() == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scrollChangedListener.onTopReached();
                    }
                }).run();
            }

            //still have half page to change the request
            if(diff < (view.getBottom() / 2)){
                // With a content bottom of 3000 the half threshold is 1500, so a diff of 700 fires
                // onHalfReached.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scrollChangedListener.onHalfReached();
                    }
                }).run();

            }
            // IF reached the end
            if (diff < view.getBottom() / 6) {
                // The bottom threshold is one sixth of the content bottom, 500 for 3000. A diff of
                // 700 does not fire it, but 400 does, and any diff under 500 is also under 1500,
                // so onHalfReached fires in the same event.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scrollChangedListener.onBottomReached();
                    }
                }).run();
            }
        }
    }
}
