/*
 * Loads a product page by GET. When a "productSKU" parameter is non-empty, it calls the SKU
 * endpoint with a sku query. Otherwise it uses the full path in mUrlPath with its own query
 * string. On error it still returns the parameters, plus the product's category URL when the
 * response carries one.
 */
package pt.rocket.framework.requests;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Products.ProductPage;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Get Product Request, to processed the request of the product to Retrofit 2.0
 * <p>
 * receives:
 * Response: BaseResponse<ProductPage> response
 * <p>
 * Returns ProductPage product page object
 */
public class GetProductRequest extends BaseRequest<BaseResponse<ProductPage>, ProductPage> {

    /**
     * Parses the action of GET_PRODUCT_BY_SKU_EVENT and rebuilds it unchanged, returning it as a
     * string path.
     */
    public static String getRequestURI() {
        Uri uri = Uri.parse(EventType.GET_PRODUCT_BY_SKU_EVENT.action);
        return uri.buildUpon().build().toString();
    }

    @Override
    protected void callAPIRequest() {
        HashMap<String, String> _queries = new HashMap<>();
        ICatalog getProduct = mRetrofit.create(ICatalog.class);
        Call<BaseResponse<ProductPage>> call;
        String  productSku = mParameters.getString("productSKU");
        // An empty SKU means the product is addressed by mUrlPath. Otherwise the path is replaced
        // by the SKU URI and the SKU goes in the "sku" query, e.g. "ABC123" gives sku=ABC123.
        if (productSku.isEmpty()) {
            mUrlPath = extractUrlParameters(mUrlPath, _queries);
        }else {
            mUrlPath = getRequestURI();
            _queries.put("sku", productSku);
        }
        call = getProduct.call(mUrlPath, _queries);
        call.enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_PRODUCT_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle bundle) {
        bundle = super.prepareRequest(bundle);
        // Sets "use_full_path" in the prepared bundle; nothing in this class reads it.
        bundle.putBoolean("use_full_path", true);
        return bundle;
    }

    @Override
    protected Bundle parseErrorResponse(BaseResponse<ProductPage> response) {
        // Starts from a copy of the request parameters, so the error result always holds them even
        // when no category URL is found.
        Bundle bundle = new Bundle(mParameters);
        if (response != null && response.getMetadata() != null && response.getMetadata().getProduct() != null) {
            bundle.putString("api_url", response.getMetadata().getProduct().getCategoryUrl());
        }
        return bundle;
    }

    /**
     * Class implementation to call product page request using Retrofit 2.0
     */
    public interface ICatalog {
        /**
         * The path is inserted unencoded, so slashes in mUrlPath stay as separators.
         */
        @GET("{request}")
        Call<BaseResponse<ProductPage>> call(@Path(encoded = true, value = "request") String url, @QueryMap Map<String, String> keyValue);
    }
}
