/*
 * Adds fixed gaps around every RecyclerView item by writing the four stored offsets into outRect,
 * which RecyclerView uses to inset each child.
 */
package pt.rocket.view.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int left, right, top, bottom;

    public SpacesItemDecoration(int space) {
        this.left = space;
        this.top = space;
        this.right = space;
        this.bottom = space;
    }

    /**
     * The horizontal value fills left and right, the vertical value fills top and bottom: (8, 4)
     * insets each item 8 on both sides, so neighbours in a row end up 16 apart.
     */
    public SpacesItemDecoration(int horizontalSpace, int verticalSpace) {
        this.left = horizontalSpace;
        this.top = verticalSpace;
        this.right = horizontalSpace;
        this.bottom = verticalSpace;
    }

    public SpacesItemDecoration(int leftSpace, int topSpace, int rightSpace, int bottomSpace) {
        this.left = leftSpace;
        this.top = topSpace;
        this.right = rightSpace;
        this.bottom = bottomSpace;
    }

    /**
     * Every item gets the same offsets whatever its position, so items at the edges also get outer
     * spacing.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
        outRect.top = top;
    }
}
