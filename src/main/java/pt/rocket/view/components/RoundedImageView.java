/*
 * Clips the normal ImageView drawing to the largest circle centered in the view, then draws an
 * optional grey border of 2 dp along its edge.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle (avatars, flags), optionally with a thin border.
 */
public class RoundedImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mHasStroke = false;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(0xFFDDDDDD);
        mStrokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void hasStroke(boolean hasStroke) {
        mHasStroke = hasStroke;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side, so a 100 by 60 view gets radius 30.
        float radius = Math.min(cx, cy);
        // Rebuilt on every draw, so it follows any size change.
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restored before the border so the stroke is not clipped.
        canvas.restore();
        if (mHasStroke) {
            // Inset by half the stroke width so the whole border lies inside the circle.
            canvas.drawCircle(cx, cy, radius - mStrokePaint.getStrokeWidth() / 2, mStrokePaint);
        }
    }
}
