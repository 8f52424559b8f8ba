/*
 * Fetches the return-policy dataset for product creation with a GET that has no parameters, and
 * delivers one ReturnPolicy through the inherited callback as
 * GET_CREATE_PRODUCT_RETURN_POLICIES_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.ReturnPolicy;

import retrofit2.Call;
import retrofit2.http.GET;

public class CreateProductReturnPoliciesRequest extends BaseRequest<GenericResponse<ReturnPolicy>, ReturnPolicy> {

    public interface IReturnPolicies {
        @GET("createproduct/dataset/returnconditions/")
        Call<GenericResponse<ReturnPolicy>> call();
    }

    @Override
    protected void callAPIRequest() {
        // Nothing from mParameters is sent, because the endpoint takes no query and no body, so
        // any arguments passed in have no effect here.
        mRetrofit.create(CreateProductReturnPoliciesRequest.IReturnPolicies.class).call().enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_RETURN_POLICIES_EVENT;
    }

}
