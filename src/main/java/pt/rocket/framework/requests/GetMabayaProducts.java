/*
 * Loads a catalog page from catalog/mabaya/ using the query map built by getMapParameters. On
 * success, processSellers turns the page's seller list into a seller map before the base class
 * handles the response. This lets later consumers look sellers up without scanning the list.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.utils.AppUtils;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Class responsible to get the products from the Mabaya catalog endpoint.
 */
public class GetMabayaProducts extends BaseRequest<BaseResponse<GenericCatalogPage>, GenericCatalogPage> {

    /**
     * Parameter key names for callers building this request. They are public static and not final,
     * so they can be reassigned.
     */
    public static String CATEGORY_ID = "category_id";// url parameter category by
    public static String SKU = "sku";// url parameter product sku
    public static String SEARCH_TERM = "search_term"; // to search within all products

    @Override
    protected void callAPIRequest() {
        IMabayaCall mabayaCall = mRetrofit.create(IMabayaCall.class);
        // The whole query comes from getMapParameters and is sent through @QueryMap.
        Call<BaseResponse<GenericCatalogPage>> call = mabayaCall.call(getMapParameters());
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_MABAYA_PRODUCTS;
    }

    @Nullable
    @Override
    protected Bundle parseSuccessResponse(BaseResponse<GenericCatalogPage> response, Response rawResponse) {
        // Runs before super, so the page already has its seller map when the base class processes
        // it.
        processSellers(response.getMetadata());
        return super.parseSuccessResponse(response, rawResponse);
    }

    private void processSellers(GenericCatalogPage catalogPage) {
        // A success without a page, or with a null or empty seller list, leaves the seller map as
        // it was.
        ArrayList<ProductSeller> sellerList = catalogPage != null ? catalogPage.getSellerList() : null;
        if(sellerList != null && !sellerList.isEmpty()) {
            catalogPage.setSellerMap(AppUtils.generateSellerMap(sellerList));
        }
    }

    public interface IMabayaCall {
        @GET("catalog/mabaya/")
        Call<BaseResponse<GenericCatalogPage>> call(@QueryMap Map<String, String> keyValue);
    }
}
