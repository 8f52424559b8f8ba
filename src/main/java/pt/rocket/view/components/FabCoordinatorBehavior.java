/*
 * Lifts a FloatingActionsMenu above a Snackbar inside a CoordinatorLayout. The coordinator asks
 * layoutDependsOn which sibling views to watch, and only the Snackbar layout qualifies.
 * onDependentViewChanged then runs as the Snackbar slides, and onDependentViewRemoved runs once it
 * leaves.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class FabCoordinatorBehavior extends CoordinatorLayout.Behavior<FloatingActionsMenu> {

    public FabCoordinatorBehavior(final Context context, final AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final FloatingActionsMenu child, final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final FloatingActionsMenu child,
                                          final View dependency) {
        // A 48px Snackbar at translationY 0 gives -48, raising the menu by its height. min caps
        // this at 0, so the menu is never pushed downward.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final FloatingActionsMenu child, final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        child.setTranslationY(Math.min(0, parent.getBottom() - child.getBottom()));
    }
}
