/*
 * Stand-in for the floating action button library's menu (a fork no registry serves): not the
 * real library; a column of titled action buttons above a main button, built from code with plain
 * defaults (it reads none of the library's attributes). The main button expands and collapses the
 * actions, or in single-action mode runs the action listener.
 */
package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FloatingActionsMenu extends LinearLayout {

    private final LinearLayout mActions;
    private final FloatingActionButton mMainButton;
    private final ArrayList<FloatingActionButton> mButtons = new ArrayList<FloatingActionButton>();
    private View mViewToAnimate;
    private OnClickListener mActionListener;
    private boolean mExpanded;
    private boolean mSingleAction;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mActions = new LinearLayout(context);
        mActions.setOrientation(VERTICAL);
        mActions.setGravity(Gravity.END);
        mActions.setVisibility(GONE);
        addView(mActions);
        mMainButton = new FloatingActionButton(context);
        mMainButton.setImageResource(android.R.drawable.ic_input_add);
        mMainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSingleAction) {
                    if (mActionListener != null) {
                        mActionListener.onClick(v);
                    }
                } else if (mExpanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(mMainButton);
    }

    /**
     * The view (a screen overlay) is shown while the menu is expanded; touching it collapses the
     * menu.
     */
    public void setViewToAnimate(View view) {
        mViewToAnimate = view;
        mViewToAnimate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
    }

    public void removeAllButtons() {
        mActions.removeAllViews();
        mButtons.clear();
    }

    /**
     * Each button goes in a row with its title on the left, in list order from the top.
     */
    public void addButtonList(ArrayList<FloatingActionButton> buttons) {
        for (FloatingActionButton button : buttons) {
            if (button.getParent() != null) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(getContext());
            label.setText(button.getTitle());
            row.addView(label);
            row.addView(button);
            mActions.addView(row);
            mButtons.add(button);
        }
    }

    private void expand() {
        mExpanded = true;
        mActions.setVisibility(VISIBLE);
        if (mViewToAnimate != null) {
            mViewToAnimate.setVisibility(VISIBLE);
        }
    }

    public void collapse() {
        mExpanded = false;
        mActions.setVisibility(GONE);
        if (mViewToAnimate != null) {
            mViewToAnimate.setVisibility(GONE);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Turns the main button into one action with its own icon, title and colors (colors only when
     * enabled); its click then goes to the action listener.
     */
    public void setSingleAction(int labelResId, int iconResId, int colorNormalResId, int colorPressedResId,
            boolean enableColors, boolean animate) {
        collapse();
        mSingleAction = true;
        mMainButton.setIcon(iconResId);
        if (labelResId != 0) {
            mMainButton.setTitle(getResources().getString(labelResId));
        }
        if (enableColors) {
            mMainButton.setColorNormalResId(colorNormalResId);
            mMainButton.setColorPressed(getResources().getColor(colorPressedResId));
        }
        if (animate) {
            mMainButton.showAnimationSetVisible(0);
        }
    }

    public void setActionListener(OnClickListener listener) {
        mActionListener = listener;
    }

    public boolean isSingleAction() {
        return mSingleAction;
    }

    /**
     * Back to the expanding menu with the plain main button.
     */
    public void resetFABToDefaultAction() {
        mSingleAction = false;
        mMainButton.setImageResource(android.R.drawable.ic_input_add);
        mMainButton.setTitle(null);
        mMainButton.setColorNormal(FloatingActionButton.DEFAULT_COLOR_NORMAL);
        mMainButton.setColorPressed(FloatingActionButton.DEFAULT_COLOR_PRESSED);
    }

    public boolean isMainButtonVisible() {
        return getVisibility() == VISIBLE && mMainButton.getVisibility() == VISIBLE;
    }

    public void showMainButtonAnimation() {
        setVisibility(VISIBLE);
        mMainButton.showAnimationSetVisible(0);
    }

    public void hideMainButtonAnimation() {
        collapse();
        mMainButton.hideAnimationSetGone(0);
    }

    /**
     * The child is the action button whose icon has this resource id.
     */
    public void setFabChildVisibility(int icon, int visibility) {
        for (FloatingActionButton button : mButtons) {
            if (button.getIcon() == icon) {
                ((View) button.getParent()).setVisibility(visibility);
            }
        }
    }
}
