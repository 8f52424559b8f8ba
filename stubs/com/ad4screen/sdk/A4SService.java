// Stand-in for the push SDK's A4SService, which no registry serves: only the handle the in-app timer checks use to
// save the in-app state after starting a timer.
package com.ad4screen.sdk;

public final class A4SService
{
    private A4SService()
    {
    }

    /**
     * Handle on the running service, given to the checks by the in-app engine.
     */
    public interface ServiceHandle
    {
        InAppManager getInAppManager();
    }

    /**
     * Owner of the in-app state (messages and their display infos).
     */
    public interface InAppManager
    {
        /**
         * Persists the in-app state, timer starts included.
         */
        void saveState();
    }
}
