/*
 * Starts the sponsored-products request (GetMabayaProducts) for a page, but only when the current
 * country enables sponsored products on that page. The returned request lets callers chain their
 * own requests after it; null means nothing was sent.
 */
package pt.rocket.framework.utils;

import android.os.Bundle;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.Country;

public class MabayaRequestUtils {

    /**
     * The homepage asks for the full list ("full_list"), which HomeFragment shows as its own
     * section; other sponsored answers it receives go on to the catalog it opens.
     */
    public static BaseRequest executeHomeMabayaRequest(IResponseCallback callback) {
        Country country = CustomApplication.INSTANCE.getCountry();
        Bundle parameters = new Bundle();
        parameters.putBoolean("full_list", true);
        return execute(country != null && country.isMabayaEnabledHomePage(), parameters, callback);
    }

    /**
     * @param parameters GetMabayaProducts.CATEGORY_ID or GetMabayaProducts.SEARCH_TERM
     */
    public static BaseRequest executeCatalogMabayaRequest(Bundle parameters, IResponseCallback callback) {
        Country country = CustomApplication.INSTANCE.getCountry();
        return execute(country != null && country.isMabayaEnabledCatalog(), parameters, callback);
    }

    /**
     * @param parameters GetMabayaProducts.SKU of the product shown
     */
    public static BaseRequest executePDVMabayaRequest(Bundle parameters, IResponseCallback callback) {
        Country country = CustomApplication.INSTANCE.getCountry();
        return execute(country != null && country.isMabayaEnabledPDV(), parameters, callback);
    }

    private static BaseRequest execute(boolean enabled, Bundle parameters, IResponseCallback callback) {
        if (!enabled) {
            return null;
        }
        return RequestManager.newRequest(new GetMabayaProducts()).setParameters(parameters)
                .setCallback(callback).execute();
    }
}
