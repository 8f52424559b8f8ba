/*
 * Keeps the selection as two fractions of the range, mNormalizedMin never above mNormalizedMax.
 * toScreen and toNormalizedFromScreen map fractions to x positions inside a thumb-radius inset,
 * mirrored right to left. A touch takes the nearer thumb, trackTouch moves it and redraws, and
 * notifyListener turns both fractions back into values through toValue, on lift and, if asked,
 * while dragging. The setters apply the same ordering rule, so the two thumbs may meet but never
 * cross.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that selects a range between an absolute minimum and maximum (the price
 * range filter). Values keep the number type of the bounds given to the constructor. In a
 * right-to-left layout the bar is mirrored, the minimum being on the right.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept only for its runtime type, which decides the type toValue returns.
     */
    private final T mAbsoluteMinValue;
    private final double mAbsoluteMin;
    private final double mAbsoluteMax;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    /**
     * 10 dp; also insets the track at both ends and sets the measured height to four radii.
     */
    private final float mThumbRadius;

    /**
     * Selected values as fractions of the range, 0 to 1.
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;

    private boolean mMinimumValueEnabled = true;
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> mListener;
    /**
     * The thumb being dragged: 0 none, 1 minimum, 2 maximum.
     */
    private int mPressedThumb = 0;

    /**
     * The bounds are stored as doubles; with equal bounds every value maps to fraction 0.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int color) {
        super(context);
        mAbsoluteMinValue = absoluteMinValue;
        mAbsoluteMin = absoluteMinValue.doubleValue();
        mAbsoluteMax = absoluteMaxValue.doubleValue();
        mColor = color;
        // Example: density 2 gives a 20 px radius.
        mThumbRadius = 10 * getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    /**
     * A disabled minimum thumb stays where it is and cannot be dragged.
     */
    public void setMinimumValueEnabled(boolean enabled) {
        mMinimumValueEnabled = enabled;
    }

    private T getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    private T getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current maximum: with the selection at 0 to 0.5, asking for 0.8 leaves
        // the minimum at 0.5, so when moving the range upwards set the maximum first.
        mNormalizedMin = Math.min(toNormalized(value), mNormalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.max(toNormalized(value), mNormalizedMin);
        invalidate();
    }

    private double toNormalized(T value) {
        // Equal bounds would divide by zero.
        if (mAbsoluteMax == mAbsoluteMin) {
            return 0d;
        }
        // Example: bounds 100 to 500, value 200 gives 0.25; value 600 is clamped to 1.
        double normalized = (value.doubleValue() - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
        return Math.min(1d, Math.max(0d, normalized));
    }

    /**
     * Converts a fraction back to a value of the bounds' number type (whole numbers are rounded).
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: bounds 100 to 500, fraction 0.3 gives 220.0, returned as 220 for Integer or
        // Long bounds; Float bounds get a cast, every other type a Double.
        double value = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        if (mAbsoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (mAbsoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    private float toScreen(double normalized) {
        // Example: width 220, radius 10: usable 200, fraction 0.25 lies at x 60, or at 160 right
        // to left.
        float usable = getWidth() - 2 * mThumbRadius;
        float x = (float) (mThumbRadius + normalized * usable);
        return isRtl() ? getWidth() - x : x;
    }

    private double toNormalizedFromScreen(float x) {
        float usable = getWidth() - 2 * mThumbRadius;
        // Before layout the width is 0 and usable is negative, so every touch maps to 0.
        if (usable <= 0) {
            return 0d;
        }
        if (isRtl()) {
            x = getWidth() - x;
        }
        // Touches in the inset or outside the view are clamped to the ends of the range.
        return Math.min(1d, Math.max(0d, (x - mThumbRadius) / usable));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unconstrained width falls back to 200 dp.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * getResources().getDisplayMetrics().density) : MeasureSpec.getSize(widthMeasureSpec);
        // Four thumb radii, shrunk only when the parent gives less.
        int height = (int) (mThumbRadius * 4);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float minX = toScreen(mNormalizedMin);
        float maxX = toScreen(mNormalizedMax);
        // The track is a third of the thumb radius thick.
        mPaint.setStrokeWidth(mThumbRadius / 3);
        mPaint.setColor(0xFFCCCCCC);
        // The grey full track is drawn first and the selected part over it.
        canvas.drawLine(mThumbRadius, centerY, getWidth() - mThumbRadius, centerY, mPaint);
        mPaint.setColor(mColor);
        canvas.drawLine(minX, centerY, maxX, centerY, mPaint);
        canvas.drawCircle(maxX, centerY, mThumbRadius, mPaint);
        // A disabled minimum thumb is grey; drawn last, it lies over the maximum thumb when they
        // meet.
        if (!mMinimumValueEnabled) {
            mPaint.setColor(0xFFCCCCCC);
        }
        canvas.drawCircle(minX, centerY, mThumbRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume the touch, so it goes on to the parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; with equal distance the maximum, so two thumbs on the
                // same spot can still be pulled apart towards the top of the range.
                float toMin = Math.abs(event.getX() - toScreen(mNormalizedMin));
                float toMax = Math.abs(event.getX() - toScreen(mNormalizedMax));
                // Example: min thumb at 60, max at 160, touch at 100: 40 is less than 60, so the
                // minimum is taken; a disabled minimum always gives the maximum.
                mPressedThumb = (mMinimumValueEnabled && toMin < toMax) ? 1 : 2;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the touch point at once.
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != 0) {
                    trackTouch(event);
                    // During the drag the listener hears only when asked; lift always notifies.
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != 0) {
                    trackTouch(event);
                    // Cleared before notifying, so the listener sees the drag as finished.
                    mPressedThumb = 0;
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the thumb where it last moved, with no notification.
                mPressedThumb = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(MotionEvent event) {
        double normalized = toNormalizedFromScreen(event.getX());
        if (mPressedThumb == 1) {
            // Each thumb stops at the other, so the minimum never passes the maximum.
            mNormalizedMin = Math.min(normalized, mNormalizedMax);
        } else if (mPressedThumb == 2) {
            mNormalizedMax = Math.max(normalized, mNormalizedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
