/*
 * Text view that tells a listener when it scrolls into or out of view. It registers for scroll
 * changes on attach and unregisters on detach. On each scroll it compares the current visibility
 * with the last and fires enter or exit only when they differ. isInViewport starts false, so the
 * first scroll while visible fires enter.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class CustomeNotifierTextview extends CustomTextView implements ViewTreeObserver.OnScrollChangedListener {

    public CustomeNotifierTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomeNotifierTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomeNotifierTextview(Context context) {
        super(context);
    }

    InViewportListener inViewportListener;
    boolean isInViewport;

    public void setInViewportListener(InViewportListener inViewportListener) {
        this.inViewportListener = inViewportListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            vto.addOnScrollChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            vto.removeOnScrollChangedListener(this);
        }
    }

    @Override
    public void onScrollChanged() {

        // True when any part of the view is visible on screen.
        boolean inViewport = getLocalVisibleRect(new Rect());

        if (inViewportListener != null && isInViewport != inViewport) {
            if (inViewport)
                inViewportListener.onViewportEnter(this);
            else
                inViewportListener.onViewportExit(this);
        }

        // Updated even without a listener, so a listener set later only hears the next change.
        isInViewport = inViewport;
    }

    public interface InViewportListener {
        void onViewportEnter(CustomeNotifierTextview view);

        void onViewportExit(CustomeNotifierTextview view);
    }
}
