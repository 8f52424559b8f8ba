/*
 * Stand-in for the floating action button library (a fork no registry serves): not the real
 * library; a round image button set up from code with plain defaults (it reads none of the
 * library's attributes).
 */
package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

/**
 * A round image button whose look is a two-state background that updateBackground rebuilds on each
 * colour or stroke change; the size only sets the measured square, and the animation type argument
 * is ignored.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    static final int DEFAULT_COLOR_NORMAL = 0xff2196f3;
    static final int DEFAULT_COLOR_PRESSED = 0xff1976d2;

    private int mIcon;
    private int mSize = SIZE_NORMAL;
    private int mColorNormal = DEFAULT_COLOR_NORMAL;
    private int mColorPressed = DEFAULT_COLOR_PRESSED;
    private boolean mStrokeVisible = true;
    private String mTitle;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public void setSize(int size) {
        mSize = size;
        requestLayout();
    }

    public void setIcon(int resId) {
        mIcon = resId;
        setImageResource(resId);
    }

    public int getIcon() {
        return mIcon;
    }

    public void setTitle(String title) {
        mTitle = title;
        setContentDescription(title);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setColorNormalResId(int resId) {
        setColorNormal(getResources().getColor(resId));
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        mColorPressed = color;
        updateBackground();
    }

    public void setStrokeVisible(boolean visible) {
        mStrokeVisible = visible;
        updateBackground();
    }

    /**
     * Shows the button at once, scaling it up. The fork picks the animation by type; here every
     * type scales.
     */
    public void showAnimationSetVisible(int animationType) {
        setVisibility(VISIBLE);
        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        startAnimation(animation);
    }

    /**
     * Hides the button at once; the type is ignored like in showAnimationSetVisible.
     */
    public void hideAnimationSetGone(int animationType) {
        clearAnimation();
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: always a 56 or 40 dp square, e.g. 112 px for the
        // normal size at density 2.
        int size = Math.round((mSize == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, circle(mColorPressed));
        background.addState(new int[0], circle(mColorNormal));
        setBackgroundDrawable(background);
    }

    private GradientDrawable circle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (mStrokeVisible) {
            circle.setStroke(Math.round(getResources().getDisplayMetrics().density), 0x1a000000);
        }
        return circle;
    }
}
