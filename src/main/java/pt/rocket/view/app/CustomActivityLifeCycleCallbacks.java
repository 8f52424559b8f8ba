package pt.rocket.view.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so inForeground tells whether any of them is on screen.
 * It works once registered with Application.registerActivityLifecycleCallbacks.
 */
public class CustomActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static int sStartedActivities = 0;

    public static boolean inForeground() {
        return sStartedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStartedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        sStartedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
