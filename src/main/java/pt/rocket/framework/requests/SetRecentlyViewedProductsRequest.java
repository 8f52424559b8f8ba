/*
 * Saves a product to local storage instead of calling a server. callAPIRequest does nothing,
 * prepareRequest sets mVirtualRequest, and parseSuccessResponse writes the "recently_viewed"
 * parcelable through LastViewedTableHelper.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import okhttp3.Response;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.LastViewedTableHelper;
import pt.rocket.view.objects.Products.DetailedProduct;

/**
 * Request for setting recently viewed products on local storage.
 */
public class SetRecentlyViewedProductsRequest extends BaseRequest<BaseResponse, BaseResponse> {

    @Override protected void callAPIRequest() {
        // Do absolutely nothing
    }

    @NonNull @Override public EventType getEventType() {
        return EventType.ADD_ITEM_TO_RECENT_PRODS_EVENT;
    }

    @Override public Bundle prepareRequest(final Bundle data) {
        Bundle parameters = super.prepareRequest(data);
        mVirtualRequest = true;
        return parameters;
    }

    @Override protected Bundle parseSuccessResponse(final BaseResponse baseResponse, final Response response) {
        // getParcelable returns null when the key is missing, and the cast passes that null on
        // unchanged.
        LastViewedTableHelper.saveRecentlyViewed(
                (DetailedProduct) mParameters.getParcelable("recently_viewed"));

        // Returns a new Bundle filled from mParameters, so the product stays under
        // "recently_viewed".
        return new Bundle(mParameters);
    }
}
