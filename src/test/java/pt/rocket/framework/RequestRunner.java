package pt.rocket.framework;

import android.os.Bundle;

import org.robolectric.shadows.ShadowLooper;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.interfaces.IResponseCallback;

/**
 * Runs one request as the screens do (RequestManager.newRequest ... execute) and lets the main
 * looper run until its IResponseCallback is called.
 */
public class RequestRunner implements IResponseCallback {
    /** TRUE after onRequestComplete, FALSE after onRequestError, null while waiting. */
    public Boolean success;

    public static RequestRunner run(BaseRequest request, Bundle parameters) throws InterruptedException {
        RequestRunner runner = new RequestRunner();
        RequestManager.newRequest(request).setParameters(parameters).setCallback(runner).execute();
        for (int i = 0; i < 300 && runner.success == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        if (runner.success == null) throw new AssertionError("no callback for " + request.getEventType());
        return runner;
    }

    @Override
    public void onRequestComplete(BaseRequest request) {
        success = true;
    }

    @Override
    public void onRequestError(BaseRequest request) {
        success = false;
    }
}
