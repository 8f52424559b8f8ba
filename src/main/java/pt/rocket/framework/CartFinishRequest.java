/*
 * Sends the cart-finish call: the form data inherited from BaseRequest is POSTed, URL-encoded, to
 * cart/finish/ through a Retrofit interface, and the reply, a GenericResponse wrapping a
 * SuccessOrder, goes to the inherited callback.
 */
package pt.rocket.framework;

import android.support.annotation.NonNull;

import java.util.Map;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.SuccessOrder;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CartFinishRequest extends BaseRequest<GenericResponse<SuccessOrder>, SuccessOrder>
{
	public static String PAYMENT_METHOD_ID = "payment_method_id";

	public interface ICartFinish
	{
		@FormUrlEncoded
		@POST("cart/finish/")
		Call<GenericResponse<SuccessOrder>> execute(@FieldMap Map<String, String> form);
	}

	@Override
	@NonNull
	public EventType getEventType()
	{
		return EventType.FINISH_CART;
	}

	@Override
	protected void callAPIRequest()
	{
		// enqueue runs the call asynchronously, so the result reaches mCallback later rather than
		// returning from this method.
		mRetrofit.create(ICartFinish.class).execute(getFormData()).enqueue(mCallback);
	}
}
