package pt.rocket.framework.service;

import pt.rocket.framework.service.IRemoteServiceCallback;

/**
 * Binder interface of RemoteService, which the application binds at start.
 */
interface IRemoteService {
    /**
     * Keeps the callback until the service or the callback's process goes away.
     */
    void registerCallback(IRemoteServiceCallback cb);
}
