/*
 * Base drawer entry that holds the label view, an optional notification view and the data a drawer
 * keeps for the entry: a parameter bundle, a fragment type and a login requirement, each only
 * stored and returned here. The two- and three-argument constructors inflate a base layout and
 * apply android:drawable as the label's background. The Boolean overloads skip that step, so a
 * subclass can inflate its own layout and fill the same protected fields. The one-argument
 * constructor inflates nothing and leaves mItemTextView null until a subclass sets it.
 */
package pt.rocket.view.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.rocket.view.R;
import pt.rocket.view.fragments.FragmentType;

/**
 * Class that represents an element inside the Navigation Drawer
 */
public class NavigationDrawerItemBase extends RelativeLayout {

    protected TextView mItemTextView;
    protected Bundle mParameters;
    /**
     * Set by subclasses such as NavigationDrawerItem, which invoke it themselves; nothing in this
     * class reads it.
     */
    protected View.OnClickListener mListener;
    /**
     * Only assigned by a subclass; the base init does not look it up.
     */
    protected ImageView mItemNotificationView;
    protected boolean mNeedsUserLoggedIn;
    protected FragmentType mFragmentType;

    public NavigationDrawerItemBase(Context context) {
        super(context);
    }

    public NavigationDrawerItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NavigationDrawerItemBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * skipInit is never read; choosing this overload is what skips init, so passing false skips it
     * as well.
     */
    public NavigationDrawerItemBase(Context context, AttributeSet attrs, Boolean skipInit) {
        super(context, attrs);
    }

    public NavigationDrawerItemBase(Context context, AttributeSet attrs, int defStyle,
            Boolean skipInit) {
        super(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_drawer_item_base_default, this, true);
        int[] attrsArray = new int[] {
                android.R.attr.drawable
        };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        try {
            mItemTextView = (TextView) this.findViewById(R.id.item_drawer_text);
            int drawableRes = ta.getResourceId(0, 0);
            if (drawableRes != 0) {
                // Applies the drawable to the label view's background, not to this layout's own
                // background.
                this.setBackgroundDrawable(drawableRes);
            }
        }
        finally {
            ta.recycle();
        }
    }

    public void setText(String text) {
        mItemTextView.setText(text);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public boolean needsUserLoggedIn() {
        return mNeedsUserLoggedIn;
    }

    public void setNeedsUserLoggedIn(boolean needsUserLoggedIn) {
        mNeedsUserLoggedIn = needsUserLoggedIn;
    }

    public FragmentType getFragmentType() {
        return mFragmentType;
    }

    public void setFragmentType(FragmentType fragmentType) {
        mFragmentType = fragmentType;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(int drawableRes) {
        Drawable d = this.getResources().getDrawable(drawableRes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mItemTextView.setBackground(d);
        } else {
            mItemTextView.setBackgroundDrawable(d);
        }
    }

    @SuppressLint("NewApi")
    public void setDrawable(int drawableRes) {
        Drawable d = this.getResources().getDrawable(drawableRes);
        // From API 17 the drawable goes on the start edge and mirrors in right-to-left layouts;
        // earlier versions fix it on the left. Each call clears the other three sides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mItemTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
        } else {
            mItemTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }

}
