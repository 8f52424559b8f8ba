package pt.rocket.framework.service;

/**
 * Callback a client registers with IRemoteService.
 */
oneway interface IRemoteServiceCallback {
}
