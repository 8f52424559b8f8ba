/*
 * Fetches the detail forms for the product-creation flow. The attribute_set from the request
 * parameters is sent as a query, and the reply is a list of Form objects delivered through the
 * shared callback.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.forms.Form;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CreateProductDetailFormsRequest extends BaseRequest<GenericResponse<ArrayList<Form>>, ArrayList<Form>> {


    @Override
    protected void callAPIRequest() {
        // The parameter is read when the call is made. A missing key gives null, and Retrofit then
        // omits the query.
        mRetrofit.create(IDetailForms.class).call(mParameters.getString("attribute_set")).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_DETAILS_FORM_EVENT;
    }

    public interface IDetailForms {
        @GET("createproduct/detailforms/")
        Call<GenericResponse<ArrayList<Form>>> call(@Query("attribute_set") String attributeSet);
    }


}
