package pt.rocket.view.components;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Selection listener for a spinner that tells a user's choice from a selection made in code: set
 * it as both the touch and the item-selected listener, and userSelect turns true once the user
 * touches the spinner.
 */
public abstract class SpinnerInteractionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {

    protected boolean userSelect = false;

    /**
     * Only records the touch; returns false so the spinner still opens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userSelect = true;
        return false;
    }
}
