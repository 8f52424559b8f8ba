/*
 * A RelativeLayout that passes each new height to one registered listener, whose type is declared
 * in BaseFragment. onSizeChanged lets RelativeLayout handle the change first, then logs the new
 * and old heights and calls the listener only when one has been set.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import pt.rocket.view.fragments.BaseFragment;

public class CustomRelativeLayout extends RelativeLayout {

    private final static String TAG = CustomRelativeLayout.class.getName();

    private BaseFragment.IOnCustomRelativeLayoutHeightChangedListener mHeightChangeListener;
    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(mHeightChangeListener != null){
            Log.i(TAG,"code1height : "+h+" old : "+oldh);
            mHeightChangeListener.heightChanged(h);
        }
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one, and passing null stops
     * height notifications.
     */
    public void setHeightChangeListener(BaseFragment.IOnCustomRelativeLayoutHeightChangedListener heightChangeListener) {
        this.mHeightChangeListener = heightChangeListener;
    }

}
