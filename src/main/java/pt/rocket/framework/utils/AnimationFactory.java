/*
 * View animations of the framework: a card-like flip between the children of a ViewAnimator.
 */
package pt.rocket.framework.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

public class AnimationFactory {

    public enum FlipDirection {
        /** The shown view turns away to the right and the next one comes in from the left. */
        LEFT_RIGHT
    }

    /**
     * Flips the animator to its next child (after the last comes the first again): the shown view
     * turns edge-on during the first half of duration, the next one turns in during the second.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long duration) {
        float sign = direction == FlipDirection.LEFT_RIGHT ? 1f : -1f;
        Animation out = new FlipAnimation(0f, 90f * sign);
        out.setDuration(duration / 2);
        out.setInterpolator(new AccelerateInterpolator());
        Animation in = new FlipAnimation(-90f * sign, 0f);
        in.setDuration(duration / 2);
        in.setStartOffset(duration / 2);
        in.setInterpolator(new DecelerateInterpolator());
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /**
     * Rotates a view around its vertical centre line.
     */
    private static class FlipAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private final Camera mCamera = new Camera();
        private float mCenterX;
        private float mCenterY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            mCenterX = width / 2f;
            mCenterY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            mCamera.save();
            mCamera.rotateY(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }
    }
}
