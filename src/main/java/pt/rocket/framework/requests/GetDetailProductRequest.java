/*
 * Posts multipart form data to catalog/detail/ to load one section of a product's detail.
 * prepareRequest reads the requested section from the "form_data" ContentValues and stores it in
 * mSectionType. That value then drives both which event getEventType reports and whether
 * parseSuccessResponse adds the "see_all_qa" flag. prepareRequest must therefore run before the
 * other two.
 */
package pt.rocket.framework.requests;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.Products.DetailedProduct;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * class to call product detail section request using Retrofit 2.0
 * receives:
 *     GenericResponse<DetailedProduct> response
 * returns the DetailedProduct
 *
 */

public class GetDetailProductRequest extends BaseRequest<GenericResponse<DetailedProduct>, DetailedProduct> {
    /**
     * Starts empty, so before prepareRequest runs getEventType falls through to GET_PRODUCT_EVENT.
     * prepareRequest overwrites it with the "sections[index]" value.
     */
    public String mSectionType = "";
    /**
     * It executes the request to the server, using Retrofit 2.0.
     */
    @Override
    protected void callAPIRequest() {
        ICatalog catalog = mRetrofit.create(ICatalog.class);
        // The body comes from getFormMultiPartData, and Retrofit sends each map entry as a
        // separate part.
        Call<GenericResponse<DetailedProduct>> call =
                catalog.call(getFormMultiPartData());
        call.enqueue(mCallback);
    }

    /**
     * Method that contains the event that will throw the response to the API interested.
     * @return the event matching the requested section.
     */
    @NonNull
    @Override
    public EventType getEventType() {
        // The match ignores case, e.g. "Ratings" gives GET_PRODUCT_EVENT_RATINGS. Any value not
        // listed, including the empty default, gives the plain GET_PRODUCT_EVENT.
        if(mSectionType.equalsIgnoreCase("attributes")){
            return EventType.GET_PRODUCT_EVENT_ATTRIBUTTES;
        }
        if(mSectionType.equalsIgnoreCase("customer_questions")){
            return EventType.GET_PRODUCT_EVENT_CUSTOMER_QUESTION;
        }
        if(mSectionType.equalsIgnoreCase("ratings")){
            return EventType.GET_PRODUCT_EVENT_RATINGS;
        }
        if(mSectionType.equalsIgnoreCase("payments")){
            return EventType.GET_PRODUCT_EVENT_PAYMENTS;
        }
        if(mSectionType.equalsIgnoreCase("simples")){
            return EventType.GET_PRODUCT_EVENT_SIMPLES;
        }
        return EventType.GET_PRODUCT_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle bundle = super.prepareRequest(parameters);
        // The section comes from the "sections[index]" key of the form data bundled under
        // "form_data".
        ContentValues formData = bundle.getParcelable("form_data");
        mSectionType=formData.getAsString("sections[index]");
        return bundle;

    }

    /**
     * Will be called when the response from the server is a success one
     *
     * @param response, the response from the API
     * @param rawResponse the response object with the headers and the response code
     * @return a bundle with the request parameters
     */
    @Override
    protected Bundle parseSuccessResponse(GenericResponse<DetailedProduct> response, Response rawResponse) {
        // Copies the request parameters into the result. Only the customer_questions section adds
        // "see_all_qa", taken from the response metadata's showAllMessagesButton.
        Bundle bundle = new Bundle(mParameters);
        if(mSectionType.equalsIgnoreCase("customer_questions")){
            bundle.putBoolean("see_all_qa",response.getMetadata().getData().showAllMessagesButton());
        }
        return bundle;
    }

    /**
     * Interface that communicates with the API and initiates the request
     */
    public interface ICatalog {
        @POST("catalog/detail/")
        @Multipart
        Call<GenericResponse<DetailedProduct>> call(@PartMap Map<String, RequestBody> params);
    }
}
