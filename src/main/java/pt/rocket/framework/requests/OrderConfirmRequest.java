/*
 * Confirms an order by POSTing form data to order/confirm/, then turns the returned Order into a
 * result Bundle built on a copy of the original parameters, so listeners receive both the inputs
 * and the server's success text, title and first action URL.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Order;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class OrderConfirmRequest extends BaseRequest<GenericResponse<Order>, Order> {
    @Override
    protected void callAPIRequest() {
        IOrderConfirm api = mRetrofit.create(IOrderConfirm.class);
        api.call(getFormData()).enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.ORDER_VALIDATION_EVENT;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<Order> httpBaseResponse, Response rawResponse) {
        Bundle returnBundle = new Bundle(mParameters);
        // Both strings default to empty, so cms_text and success_title_key are always present even
        // when no order or no message came back.
        String cmsText = "";
        String successTitle = "";
        Order successObject = httpBaseResponse.getMetadata().getData();
        // The title is only read when a success message exists; a title without a message is
        // ignored.
        if (successObject != null && null != successObject.getSuccessMessage()) {
            cmsText = successObject.getSuccessMessage();
            successTitle = successObject.getSuccessTitle();
        }
        if (successObject != null) {
            if (successObject.hasActions()) {
                // Only the first action is used; its URL goes under order_action_key, and that key
                // is absent when the order has no actions.
                returnBundle.putString("order_action_key", successObject.getOrderActions().get(0).getActionUrl());
            }
        }
        returnBundle.putString("cms_text", cmsText);
        returnBundle.putString("success_title_key", successTitle);
        return returnBundle;
    }


    public interface IOrderConfirm {
        @FormUrlEncoded
        @POST("order/confirm/")
        Call<GenericResponse<Order>> call(@FieldMap Map<String, String> params);
    }
}
