/*
 * A thread pool that also serves as an Espresso IdlingResource, reporting the idle state set
 * through setIdleState.
 */
package pt.rocket.view.utils;

import android.support.test.espresso.IdlingResource;
import android.util.Log;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RetrofitExecutor extends ThreadPoolExecutor implements IdlingResource {

    private ResourceCallback mResourceCallback;
    private boolean idleStateChanged = true;
    private boolean mIsIdle = true;

    public RetrofitExecutor(){
        // No core threads, an unbounded maximum, a 60 s keep-alive and a SynchronousQueue: each
        // task goes to an idle thread or a new one and never waits in a queue.
        super(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    public void setIdleState(boolean isIdle){
        idleStateChanged = mIsIdle == isIdle;
        mIsIdle = isIdle;
    }
    @Override
    public String getName() {
        return RetrofitExecutor.class.getSimpleName();
    }

    @Override
    public boolean isIdleNow() {
        Log.i("okhttp", " Idle ? "+mIsIdle);
        // Once a callback is registered, every poll that finds the executor idle notifies
        // Espresso.
        if(mIsIdle && mResourceCallback!=null) mResourceCallback.onTransitionToIdle();
        return mIsIdle;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        this.mResourceCallback = callback;

    }
}
