/*
 * Lays children out in wrapping rows. onMeasure and onLayout walk the children in the same order
 * and skip GONE ones; both start a new row when the next child would pass the content width.
 * onMeasure adds up row heights, using the tallest child of each row, and keeps the widest row as
 * the wanted width. onLayout then places each child at its measured size from the bounds it was
 * given. In right-to-left layouts it mirrors the x positions, so rows fill from the right.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that places its children in rows from the start edge, wrapping to a new row when the
 * next child does not fit the width (like words in a paragraph).
 */
public class WrapperLayout extends ViewGroup {

    public WrapperLayout(Context context) {
        super(context);
    }

    public WrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content width available to the rows; with an UNSPECIFIED spec the size carries no limit,
        // so the unbounded flag turns wrapping off and all children share one row.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // The x > 0 check keeps a child wider than maxWidth from opening an empty row first;
            // it takes a row alone. Example: maxWidth 100, widths 60 then 50: 60 + 50 = 110 > 100,
            // so the 50 starts row two.
            if (!unbounded && x > 0 && x + childWidth > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += childWidth;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row is never closed by the wrap test, so its height is added here.
        height += rowHeight;
        // resolveSize lets an EXACTLY spec replace the wanted size and an AT_MOST spec cap it.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wrapping here uses the width actually given by the parent, not the one requested in
        // onMeasure.
        final int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > 0 && x + childWidth > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            // RTL example: r - l = 200, paddingRight 10, x 0, childWidth 50 gives left 140, so the
            // first child sits against the right padding.
            int left = rtl ? r - l - getPaddingRight() - x - childWidth : getPaddingLeft() + x;
            // Children keep their measured size; a shorter child sits at the top of its row.
            child.layout(left, y, left + childWidth, y + childHeight);
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
