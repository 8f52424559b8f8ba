/*
 * Loads one page of customer questions for a product with a GET to message/product/, passing sku,
 * page and itemsPerPage as query values. On success every question is initialized before the list
 * is handed on through updateResponseObject, and the result Bundle is just a copy of the request
 * parameters.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.CustomerQuestions;
import pt.rocket.view.objects.CustomerQuestionsList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class QASeeAllRequest extends BaseRequest<GenericResponse<CustomerQuestionsList>, CustomerQuestionsList> {

    @Override
    protected void callAPIRequest() {
        IQASeeAllAction api = mRetrofit.create(IQASeeAllAction.class);
        // Page and page size fall back to "1" and "10" when absent; all three values are read with
        // getString, so callers must store them as strings, not ints.
        api.call(mParameters.getString("qa_sku"), mParameters.containsKey("qa_page") ? mParameters.getString("qa_page") : "1", mParameters.containsKey("qa_items_per_page") ? mParameters.getString("qa_items_per_page") : "10").enqueue(mCallback);
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.QA_SEE_ALL;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<CustomerQuestionsList> httpBaseResponse, Response rawResponse) {
        Bundle bundle = new Bundle(mParameters);
        CustomerQuestionsList questionsList = httpBaseResponse.getMetadata().getData();
        // Each question is initialized before updateResponseObject, so nothing downstream receives
        // an uninitialized question.
        for (CustomerQuestions question : questionsList.getQuestions()) {
            question.initialize();
        }
        updateResponseObject(questionsList);
        return bundle;
    }

    public interface IQASeeAllAction {
        @GET("message/product/")
        Call<GenericResponse<CustomerQuestionsList>> call(@Query("sku")
                                                          String sku, @Query("page")
                                                          String page, @Query("itemsPerPage")
                                                          String itemsPerPage);
    }
}
