/*
 * Supplies the category tree for the product-creation flow. It keeps the tree in a static list
 * backed by a local table. prepareRequest fills the list from the table once and marks the request
 * virtual when it holds data. callAPIRequest sends a type filter, and on success a real reply is
 * linked to its parents, saved, and kept. The list is always set as the response object.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.CreateProductCategoriesTableHelper;
import pt.rocket.view.objects.Category;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CreateProductCategoriesRequest extends BaseRequest<GenericResponse<ArrayList<Category>>, ArrayList<Category>> {

    /**
     * Static, so every instance shares this list and it lasts between requests until
     * cleanCurrentCategories replaces it.
     */
    private static ArrayList<Category> mCategories;

    private static void setParents(ArrayList<Category> categories, Category parent) {
        for (Category category : categories) {
            category.setParent(parent);
            setParents(category.getChildren(), category);
        }
    }



    @Override
    protected void callAPIRequest() {
        String type = mParameters.getString("type");
        // A missing or empty type falls back to "2".
        if(type == null || type.isEmpty()){
            type = "2";
        }

        mRetrofit.create(ICreateProductCategories.class).call(type).enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CREATE_PRODUCT_CATEGORIES_EVENT;
    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle finalParams = super.prepareRequest(parameters);
        // The table is read only while the list is null. After cleanCurrentCategories the list is
        // empty but not null, so the table is skipped and the request goes to the server.
        if (mCategories == null) {
            mCategories = CreateProductCategoriesTableHelper.getCategories();
        }
        // A non-empty list makes the request virtual, so parseSuccessResponse reuses it instead of
        // the reply data.
        mVirtualRequest = (mCategories != null && !mCategories.isEmpty());
        return finalParams;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<Category>> result, Response response) {
        Bundle params = new Bundle(mParameters);
        // A real reply replaces the shared list for every instance, after parents are set and the
        // table is saved.
        if (!mVirtualRequest) {
            mCategories = result.getMetadata().getData();
            setParents(mCategories, null);
            CreateProductCategoriesTableHelper.saveCategories(mCategories);
        }
        updateResponseObject(mCategories);
        return params;
    }

    /**
     * Assigns an empty list rather than null. The next request is then non-virtual and does not
     * reload from the table.
     */
    public static void cleanCurrentCategories(){
        mCategories = new ArrayList<>();
    }

    public interface ICreateProductCategories {
        @GET("createproduct/dataset/categories/")
        Call<GenericResponse<ArrayList<Category>>> call(@Query("type") String type);
    }


}
