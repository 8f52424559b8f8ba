package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical layout for a list row whose last child is the part that expands: it starts
 * collapsed and setExpanded shows or hides it, telling the OnExpandListener.
 */
public class ExpandableRecyclerItem extends LinearLayout {

    public interface OnExpandListener {
        /**
         * The expandable part was shown (expand) or hidden.
         */
        void onToggle(ExpandableRecyclerItem item, View child, boolean expand);

        /**
         * How far the expandable part is open, from 0 (closed) to 1 (open).
         */
        void onExpandOffset(ExpandableRecyclerItem item, View expandLayout, float offset, boolean expand);
    }

    private OnExpandListener mOnExpandListener;
    private boolean mExpanded = false;

    public ExpandableRecyclerItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableRecyclerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            getChildAt(getChildCount() - 1).setVisibility(GONE);
        }
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mOnExpandListener = listener;
    }

    /**
     * Shows or hides the expandable part; nothing happens when it is already in that state. The
     * change is immediate, so animate only marks a change the user caused.
     */
    public void setExpanded(boolean expand, boolean animate) {
        if (expand == mExpanded || getChildCount() < 2) {
            return;
        }
        mExpanded = expand;
        View expandLayout = getChildAt(getChildCount() - 1);
        expandLayout.setVisibility(expand ? VISIBLE : GONE);
        if (mOnExpandListener != null) {
            mOnExpandListener.onExpandOffset(this, expandLayout, expand ? 1f : 0f, expand);
            mOnExpandListener.onToggle(this, expandLayout, expand);
        }
    }
}
