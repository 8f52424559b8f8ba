/*
 * Fetches the details of one past order from customer/orderdetail/ with a GET and reports them as
 * GET_CUSTOMER_ORDER_DETAIL_EVENT.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.OrderHistoricDetail;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class CustomerOrderDetailRequest
		extends
		BaseRequest<GenericResponse<OrderHistoricDetail>, OrderHistoricDetail> {

	@Override
	protected void callAPIRequest() {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Only "order_nr" is forwarded; every other entry in mParameters is dropped, and when the
		// key is missing the query string is empty. A present key must hold a non-null value,
		// since toString is called on it.
		if(mParameters.containsKey("order_nr")) {
			parameters.put("order_nr", mParameters.get("order_nr").toString());
		}

		IOrderDetail api = mRetrofit.create(IOrderDetail.class);

		api.call(parameters).enqueue(mCallback);
	}



	public interface IOrderDetail {
		@GET("customer/orderdetail/")
		Call<GenericResponse<OrderHistoricDetail>> call(
                @QueryMap Map<String, String> options);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CUSTOMER_ORDER_DETAIL_EVENT;
    }

}
