package pt.rocket.view.utils;

import pt.rocket.framework.service.IRemoteService;

/**
 * Holds the connection to the app's remote service once it is bound; null until then.
 */
public class ServiceSingleton {

    private static final ServiceSingleton INSTANCE = new ServiceSingleton();

    private IRemoteService mService;

    public static ServiceSingleton getInstance() {
        return INSTANCE;
    }

    public IRemoteService getService() {
        return mService;
    }

    public void setService(IRemoteService service) {
        mService = service;
    }
}
