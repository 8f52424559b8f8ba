/*
 * Bound service the application connects to at start. Its binder keeps the callbacks clients
 * register; the application holds back its INITIALIZE result until this binding is made.
 */
package pt.rocket.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

public class RemoteService extends Service {

    /**
     * Drops a callback by itself when the process that registered it dies.
     */
    private final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<>();

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        @Override
        public void registerCallback(IRemoteServiceCallback cb) {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mCallbacks.kill();
        super.onDestroy();
    }
}
