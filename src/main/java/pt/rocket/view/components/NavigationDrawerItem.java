/*
 * Drawer entry that inflates its own text-and-notification layout and sets its label and start
 * icon from the standard android:text and android:drawable attributes. It raises its stored click
 * listener itself, from touch and key events. The constructors that take attributes call the base
 * class's skip overloads, so only this class's layout is inflated, and then run their own init.
 * setOnClickListener only stores the listener in the base class's mListener, so clicks reach it
 * through dispatchTouchEvent and dispatchKeyEvent rather than through the framework's click
 * handling.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import pt.rocket.view.R;

/**
 * Class that represents an element inside the Navigation Drawer
 */
public class NavigationDrawerItem extends NavigationDrawerItemBase {

    public NavigationDrawerItem(Context context) {
		super(context);
	}

	/**
	 * Passes true only to select the base overload that skips the base init; the base class never
	 * reads the flag's value.
	 */
	public NavigationDrawerItem(Context context, AttributeSet attrs) {
	    super(context, attrs, true);
		init(context, attrs);
	}

	public NavigationDrawerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, true);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_drawer_item_default, this, true);
        int[] attrsArray = new int[] {
                android.R.attr.text, // 0
                android.R.attr.drawable // 1
        };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        try {
            mItemTextView = (TextView) this.findViewById(R.id.item_drawer_text);
            mItemNotificationView = (ImageView) this.findViewById(R.id.item_drawer_notification);
            String text = ta.getString(0);
            mItemTextView.setText(text);
            int drawableRes = ta.getResourceId(1, 0);
            // A missing drawable attribute yields 0, which leaves the text view with no start icon
            // instead of passing 0 to getDrawable.
            Drawable drawable = drawableRes != 0 ? this.getResources().getDrawable(drawableRes) : null;
            mItemTextView.setCompoundDrawablePadding(100);
            // From API 17 the relative setter puts the icon on the start edge, so it moves to the
            // right in right-to-left layouts; older versions always place it on the left.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mItemTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null,
                        null);
            } else {
                mItemTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
        finally {
            ta.recycle();
        }
    }

    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared with those of ACTION_UP to tell a
     * tap from a drag.
     */
    private float mDownRawX;
    private float mDownRawY;

    /**
     * The listener fires on ACTION_UP only when the touch has not moved beyond the touch slop
     * since ACTION_DOWN. The event is still passed on to the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownRawX = event.getRawX();
            mDownRawY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            // Example: with a slop of 24 px and a down at (100, 200), an up at (120, 210) has
            // moved 20 and 10 and fires the listener, while an up at (130, 200) has moved 30 and
            // does not.
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (mListener != null && Math.abs(event.getRawX() - mDownRawX) <= slop
                    && Math.abs(event.getRawY() - mDownRawY) <= slop) {
                mListener.onClick(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP){
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (mListener != null) {
                    mListener.onClick(this);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is not passed to super, so the framework never calls it; only the two
        // dispatch methods above do.
        mListener = l;
    }

    public void setHasNotification(boolean hasNotification) {
        if (hasNotification) {
            mItemNotificationView.setVisibility(View.VISIBLE);
        } else {
            mItemNotificationView.setVisibility(View.GONE);
        }
    }

}
