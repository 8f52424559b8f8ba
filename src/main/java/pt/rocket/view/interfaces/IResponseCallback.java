/*
 * Declares completion and error callbacks, each given the BaseRequest involved.
 */
package pt.rocket.view.interfaces;

import pt.rocket.framework.requests.BaseRequest;

public interface IResponseCallback {
    void onRequestComplete(BaseRequest request);

    void onRequestError(BaseRequest request);
}
