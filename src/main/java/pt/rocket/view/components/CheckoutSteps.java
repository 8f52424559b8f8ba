/*
 * A three-step checkout progress bar whose steps are recoloured by tinting each step's background
 * drawable. activateStage tints a step with the mainColor attribute. disableStage and errorStage
 * tint it from colour state list resources, and errorStage also disables the step.
 * setStageListener attaches click handlers to the step containers. Only the attribute constructor
 * inflates the layout and looks up the step views.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.rocket.view.R;

public class CheckoutSteps extends LinearLayout {

    /**
     * The three steps in order; each maps to one label TextView and one clickable container.
     */
    public enum Stage {
        STAGE_1, STAGE_2, STAGE_3
    }

    protected int mMainColor;
    protected TextView mStageOne;
    protected TextView mStageTwo;
    protected TextView mStageThree;
    protected View mStageOneContainer;
    protected View mStageTwoContainer;
    protected View mStageThreeContainer;
    protected View mStageThreeError;

    public CheckoutSteps(final Context context) {
        super(context);
    }

    public CheckoutSteps(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        inflate(context, R.layout.cart_checkout_stage, this);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CheckoutSteps);
        // The active tint comes from mainColor and defaults to transparent when unset.
        mMainColor = ta.getColor(R.styleable.CheckoutSteps_mainColor, Color.TRANSPARENT);
        ta.recycle();

        mStageOne = (TextView) findViewById(R.id.stage1);
        mStageTwo = (TextView) findViewById(R.id.stage2);
        mStageThree = (TextView) findViewById(R.id.stage3);
        mStageOneContainer = findViewById(R.id.stage1_container);
        mStageTwoContainer = findViewById(R.id.stage2_container);
        mStageThreeContainer = findViewById(R.id.stage3_container);
        mStageThreeError = findViewById(R.id.stage_error);
    }

    /**
     * Passes a resolved colour value, so setTint applies it as a single tint.
     */
    public void activateStage(Stage stage){
        switch (stage){
            case STAGE_1:
                setTint(mStageOne, mMainColor, false);
                break;
            case STAGE_2:
                setTint(mStageTwo, mMainColor, false);
                break;
            case STAGE_3:
                setTint(mStageThree, mMainColor, false);
                break;
        }
    }

    /**
     * Passes a resource id, so setTint loads it as a colour state list whose colour follows the
     * view's states.
     */
    public void disableStage(Stage stage){
        switch (stage) {
            case STAGE_1:
                setTint(mStageOne, R.color.grey, true);
                break;
            case STAGE_2:
                setTint(mStageTwo, R.color.grey, true);
                break;
            case STAGE_3:
                setTint(mStageThree, R.color.grey, true);
                break;
        }
    }

    public void errorStage(Stage stage){
        switch (stage) {
            case STAGE_1:
                // Clearing the enabled and activated states lets the red state list resolve the
                // entry for a disabled, inactive view.
                mStageOne.setEnabled(false);
                mStageOne.setActivated(false);
                setTint(mStageOne, R.color.red, true);
                break;
            case STAGE_2:
                mStageTwo.setEnabled(false);
                mStageTwo.setActivated(false);
                setTint(mStageTwo, R.color.red, true);
            case STAGE_3:
                mStageThree.setEnabled(false);
                mStageThree.setActivated(false);
                // The step's label is cleared, and the separate error view is shown in its place.
                mStageThree.setText("");
                mStageThreeError.setVisibility(VISIBLE);
                setTint(mStageThree, R.color.red, true);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void setTint(View view, int color, final boolean isColorState){

        Drawable unwrappedDrawable = view.getBackground();
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
        if(isColorState){
            DrawableCompat.setTintList(wrappedDrawable, getResources().getColorStateList(color));
        } else {
            DrawableCompat.setTint(wrappedDrawable, color);
        }
        view.setBackgroundDrawable(wrappedDrawable);
    }

    /**
     * Listeners go on the containers rather than the labels, so the whole step area is clickable.
     */
    public void setStageListener(Stage stage, View.OnClickListener listener) {
        switch (stage) {
            case STAGE_1:
                mStageOneContainer.setOnClickListener(listener);
                break;
            case STAGE_2:
                mStageTwoContainer.setOnClickListener(listener);
                break;
            case STAGE_3:
                mStageThreeContainer.setOnClickListener(listener);
                break;
        }
    }
}
