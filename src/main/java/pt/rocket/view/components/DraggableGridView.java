/*
 * Measuring makes a square cell a quarter of the content width and stacks the children in rows of
 * four; layout places each child by its index, mirrored in right-to-left mode. A touch records the
 * slot under the finger and posts mStartDrag after the long-press timeout; moving past the touch
 * slop first cancels it, otherwise the lifted slot follows the finger. On lift, drop reorders the
 * children and reports it, or a still touch is reported as a click; mTouchIndex and mDragIndex
 * carry the gesture between events.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * The row of photo slots of the listing wizard. It makes its four square ImageView slots itself
 * (when the layout gives it none). A tap on a slot is reported as an item click; a long press on
 * a slot the OnRearrangeListener allows starts a drag, and dropping it on another allowed slot
 * moves the photo there (the slots in between shift by one), reported through onRearrange.
 */
public class DraggableGridView extends ViewGroup {

    public interface OnRearrangeListener {
        void onRearrange(int oldIndex, int newIndex);

        boolean isDragAndDropEnabled(int index);

        void onStartDragAndDrop(int index);
    }

    /**
     * Both the number of columns and the number of slots made when the layout supplies no
     * children.
     */
    private static final int SLOTS = 4;

    private final Handler mHandler = new Handler();
    /**
     * How far the finger may move before the touch counts as a swipe, which cancels the pending
     * long press and the click.
     */
    private final int mTouchSlop;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnRearrangeListener mOnRearrangeListener;
    private boolean mRtl = false;
    /**
     * The slot under ACTION_DOWN, -1 when the touch began outside every slot or after the gesture
     * ends.
     */
    private int mTouchIndex = -1;
    /**
     * At least 0 only while a slot is lifted; ACTION_MOVE, ACTION_UP and ACTION_CANCEL all branch
     * on it.
     */
    private int mDragIndex = -1;
    private float mDownX;
    private float mDownY;
    private boolean mMoved = false;

    /**
     * Started by a long press: lifts the pressed slot so it follows the finger.
     */
    private final Runnable mStartDrag = new Runnable() {
        @Override
        public void run() {
            // Checked when the long press fires, not on touch down, so the listener can still
            // refuse the slot and a touch outside the slots (-1) never starts a drag.
            if (mTouchIndex >= 0 && mOnRearrangeListener != null && mOnRearrangeListener.isDragAndDropEnabled(mTouchIndex)) {
                mDragIndex = mTouchIndex;
                mOnRearrangeListener.onStartDragAndDrop(mDragIndex);
                View child = getChildAt(mDragIndex);
                child.setAlpha(0.7f);
                child.setScaleX(1.1f);
                child.setScaleY(1.1f);
                if (getParent() != null) {
                    // Without this a scrolling parent could take the following moves as its own
                    // scroll and cancel the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    };

    public DraggableGridView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in the layout are kept as they are; the four slots are made only when
        // there are none.
        if (getChildCount() == 0) {
            for (int i = 0; i < SLOTS; i++) {
                ImageView slot = new ImageView(getContext());
                slot.setBackgroundColor(0xFFEEEEEE);
                addView(slot);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        mOnRearrangeListener = listener;
    }

    /**
     * Right to left, the first slot is on the right.
     */
    public void setRtlMode(Boolean rtl) {
        mRtl = rtl;
        requestLayout();
    }

    /**
     * Stops a pending long press, e.g. when the screen goes away.
     */
    public void cancelPendingDrag() {
        mHandler.removeCallbacks(mStartDrag);
    }

    /**
     * Uses the laid-out width, so it is 0 before the first layout; indexAt then reports no slot.
     */
    private int cellSize() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / SLOTS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 403, no padding: cell 100, the 3 leftover pixels stay empty on the right.
        int cell = (width - getPaddingLeft() - getPaddingRight()) / SLOTS;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        // Rounds up: 4 children give 1 row, 5 give 2, so 6 children at cell 100 measure 200 high
        // plus padding.
        int rows = (getChildCount() + SLOTS - 1) / SLOTS;
        setMeasuredDimension(width, rows * cell + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize();
        for (int i = 0; i < getChildCount(); i++) {
            // Example: child 5 is in row 1, column 1 left to right, column 2 right to left; child
            // 0 is on the far right in RTL.
            int column = mRtl ? SLOTS - 1 - i % SLOTS : i % SLOTS;
            int left = getPaddingLeft() + column * cell;
            int top = getPaddingTop() + (i / SLOTS) * cell;
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }

    /**
     * The slot under the point, or -1.
     */
    private int indexAt(float x, float y) {
        int cell = cellSize();
        if (cell <= 0 || x < getPaddingLeft() || y < getPaddingTop()) {
            return -1;
        }
        int column = (int) ((x - getPaddingLeft()) / cell);
        int row = (int) ((y - getPaddingTop()) / cell);
        // A point in the right padding or past the fourth cell has no slot.
        if (column >= SLOTS) {
            return -1;
        }
        // Example: cell 100, point (250, 150): column 2, row 1, index 6 left to right, index 5
        // right to left; an index past the last child gives -1.
        int index = row * SLOTS + (mRtl ? SLOTS - 1 - column : column);
        return index < getChildCount() ? index : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mMoved = false;
                mTouchIndex = indexAt(mDownX, mDownY);
                // Posted for every touch, even outside the slots; mStartDrag itself ignores -1.
                mHandler.postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // The offset is taken from the touch-down point, so the lifted slot moves with the
                // finger away from its laid-out place.
                if (mDragIndex >= 0) {
                    View child = getChildAt(mDragIndex);
                    child.setTranslationX(dx);
                    child.setTranslationY(dy);
                } else if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                    mHandler.removeCallbacks(mStartDrag);
                }
                return true;
            case MotionEvent.ACTION_UP:
                mHandler.removeCallbacks(mStartDrag);
                if (mDragIndex >= 0) {
                    drop(indexAt(event.getX(), event.getY()));
                } else if (!mMoved && mTouchIndex >= 0 && mOnItemClickListener != null) {
                    // No AdapterView exists here, so the parent is null and the slot index serves
                    // as both position and id.
                    mOnItemClickListener.onItemClick(null, getChildAt(mTouchIndex), mTouchIndex, mTouchIndex);
                }
                // mDragIndex is cleared inside drop, so only the touched slot needs resetting
                // here.
                mTouchIndex = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mStartDrag);
                if (mDragIndex >= 0) {
                    // A cancelled drag puts the slot back without moving it.
                    drop(-1);
                }
                mTouchIndex = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Puts the dragged slot down; on another allowed slot it is moved there.
     */
    private void drop(int target) {
        int from = mDragIndex;
        // Cleared before anything else so no later event treats the slot as still lifted.
        mDragIndex = -1;
        View child = getChildAt(from);
        // The lifted look is undone whether or not the slot moves.
        child.setTranslationX(0);
        child.setTranslationY(0);
        child.setAlpha(1f);
        child.setScaleX(1f);
        child.setScaleY(1f);
        // The target slot must be allowed too; otherwise the photo returns to its old place.
        if (target >= 0 && target != from && mOnRearrangeListener != null && mOnRearrangeListener.isDragAndDropEnabled(target)) {
            // Removing and reinserting shifts the slots in between: from 0 to 2, children A B C D
            // become B C A D, and the listener hears (0, 2) once the children already changed.
            removeViewAt(from);
            addView(child, target);
            mOnRearrangeListener.onRearrange(from, target);
        }
    }
}
