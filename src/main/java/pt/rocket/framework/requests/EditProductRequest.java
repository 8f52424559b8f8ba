/*
 * Sends the fields from getFormData as a URL-encoded POST to customer/editlisting/ and reports the
 * outcome under EDIT_PRODUCT_EVENT. parseSuccessResponse returns null instead of building a bundle
 * from the response.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class EditProductRequest extends BaseRequest<GenericResponse<HashMap<String, String>>, HashMap<String, String>> {

    /**
     * Replaces every literal occurrence of the "$simple_sku$" token in sku with dest;
     * String.replace treats the token as plain text, not a regex. For example, "p-$simple_sku$"
     * with dest "42" gives "p-42". A null dest returns sku unchanged, but sku itself must not be
     * null.
     */
    public static String getSimpleSKUFieldReplaced(String sku, String dest) {
        if (dest != null)
            return sku.replace("$simple_sku$", dest);
        return sku;
    }

    @Override
    protected void callAPIRequest() {
        final IEditProduct api = mRetrofit.create(IEditProduct.class);
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.EDIT_PRODUCT_EVENT;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<HashMap<String, String>> response, Response rawResponse) {
        return null;
    }

    public interface IEditProduct {
        @FormUrlEncoded
        @POST("customer/editlisting/")
        Call<GenericResponse<HashMap<String, String>>> call(@FieldMap Map<String, String> args);
    }

}
