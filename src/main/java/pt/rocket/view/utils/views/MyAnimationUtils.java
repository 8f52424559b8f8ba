package pt.rocket.view.utils.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;

/**
 * Helpers that build property animations for views.
 */
public class MyAnimationUtils {
	
	/**
	 * The function returns an AnimatorSet composing 3 animations so that the view bounces like a rubber ball
	 * @param view The view to animate
	 * @return The animatorSet returned. It can be used to attach animationListener, and run with .start() and so on
	 */
	public static AnimatorSet getBouncerAnim(View view){
		BounceInterpolator bounceInterpolator=new BounceInterpolator();
		 AccelerateDecelerateInterpolator  accelerateDecelerateInterpolator= new AccelerateDecelerateInterpolator();
		 
		 // Each ObjectAnimator is given only an end value, so it starts from the view's current
		 // scale when run.
		 ObjectAnimator scaleup_x = ObjectAnimator.ofFloat(view,"scaleX", 1.5f);
		 ObjectAnimator scaleup_y = ObjectAnimator.ofFloat(view,"scaleY", 1.5f);
		 
		 ObjectAnimator scale_down_x = ObjectAnimator.ofFloat(view,"scaleX", 0.75f);
		 ObjectAnimator scale_down_y = ObjectAnimator.ofFloat(view,"scaleY", 0.75f);
		 
		 ObjectAnimator scale_x = ObjectAnimator.ofFloat(view,"scaleX", 1f);
		 ObjectAnimator scale_y = ObjectAnimator.ofFloat(view,"scaleY", 1f);
		 
		 // Scale up to 1.5x over 350 ms, then down to 0.75x, then back to 1x with a bounce: about
		 // 1050 ms in total.
		 AnimatorSet pulse= new AnimatorSet();
		 pulse.play(scaleup_x).with(scaleup_y);
		 pulse.setDuration(350);
		 pulse.setInterpolator(accelerateDecelerateInterpolator);
		 
		 AnimatorSet pulse_down= new AnimatorSet();
		 pulse_down.play(scale_down_x).with(scale_down_y);
		 pulse_down.setDuration(350);
		 pulse_down.setInterpolator(accelerateDecelerateInterpolator);
		 
		 AnimatorSet pulse_back= new AnimatorSet();
		 pulse_back.play(scale_x).with(scale_y);
		 pulse_back.setDuration(350);
		 // Only the final step bounces; the first two ease in and out.
		 pulse_back.setInterpolator(bounceInterpolator);
		 
		 AnimatorSet bounceAnimation= new AnimatorSet();
		 // The three sets run one after another; the caller must call start() on the returned set.
		 bounceAnimation.playSequentially(pulse,pulse_down,pulse_back);
		 return bounceAnimation;
	}
	
}
