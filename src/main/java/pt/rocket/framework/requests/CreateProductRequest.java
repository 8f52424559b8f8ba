/*
 * Posts the request's form data as url-encoded fields to createproduct/ and reports the result as
 * CREATE_PRODUCT_EVENT, with the body parsed as a GenericResponse holding a string-to-string map.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CreateProductRequest extends BaseRequest<GenericResponse<HashMap<String, String>>, HashMap<String, String>> {

    public interface ICreateProduct {
        @POST("createproduct/")
        @FormUrlEncoded
        Call<GenericResponse<HashMap<String, String>>> call(@FieldMap Map<String, String> fields);
    }

    @Override
    protected void callAPIRequest() {
        // The call is enqueued, so the method returns at once and the parsed result or failure
        // arrives later on the inherited mCallback.
        mRetrofit.create(CreateProductRequest.ICreateProduct.class).call(getFormData()).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.CREATE_PRODUCT_EVENT;
    }

}
