package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class KeyboardDetectorLayout extends LinearLayout {

    /**
     * Interface mechanism to allow the correct estimation
     * of system keyboard status
     */
    public interface IKeyboardMovement {
        /**
         * On state change allows to treat the layout when keyboard is present or absent
         * @param visibility - true when visible
         */
        public void onKeyboardChange(boolean visibility);
    }

    /*
     * Listener notified of keyboard visibility on every measure pass.
     */
    private IKeyboardMovement mKeyboardChangeListener;

    private boolean mKeyboardVisible = false;

    public KeyboardDetectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Treats the keyboard as visible when the proposed height is smaller than the current height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("Search Layout", "Handling Keyboard Window shown");
        final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        // A proposed height below the last laid-out height is read as the keyboard taking space;
        // on the first pass the height is 0, so the keyboard always reads as hidden.
        if (actualHeight > proposedHeight){
            mKeyboardVisible = true;
        } else{
            mKeyboardVisible = false;
        }
        // The listener fires on every measure pass, not only when the state changes, so it must
        // tolerate repeated identical calls.
        if(mKeyboardChangeListener != null){
            mKeyboardChangeListener.onKeyboardChange(mKeyboardVisible);
        }
        // The check runs before the parent measure, so getHeight() still holds the previous
        // layout's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Registers the listener for keyboard visibility.
     * @param mKeyboardChangeListener
     */
    public void setKeyboardListener(IKeyboardMovement mKeyboardChangeListener) {
        this.mKeyboardChangeListener = mKeyboardChangeListener;
    }
}
