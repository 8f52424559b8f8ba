/*
 * Stand-in for Espresso's IdlingResource (the old support-test package, which no registry serves):
 * not the real library; the same interface shape.
 */
package android.support.test.espresso;

public interface IdlingResource {

    String getName();

    boolean isIdleNow();

    void registerIdleTransitionCallback(ResourceCallback callback);

    interface ResourceCallback {
        void onTransitionToIdle();
    }
}
