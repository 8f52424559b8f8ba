/*
 * Supplies the catalog category tree, caching it in a local table. prepareRequest reads the table
 * and marks the request virtual when rows exist. On success a real reply gets parent links set and
 * is saved, while a virtual one reuses the cached list. Either way the list becomes the response
 * object.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.objects.Category;

import retrofit2.Call;
import retrofit2.http.GET;

public class CatalogCategoriesRequest extends BaseRequest<GenericResponse<ArrayList<Category>>, ArrayList<Category>> {
    private ArrayList<Category> mCategories;

    /**
     * This walks the tree depth first, setting each node's parent; top-level categories get null.
     * A null children list throws a NullPointerException in the for-each loop.
     */
    private static void setParents(ArrayList<Category> alCategories, Category parent) {
        for (Category category : alCategories) {
            category.setParent(parent);
            setParents(category.getChildren(), category);
        }
    }

    @Override
    protected void callAPIRequest() {
        mRetrofit.create(ICategories.class).call().enqueue(mCallback);
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_CATEGORIES_EVENT;
    }


    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle finalParams = super.prepareRequest(parameters);
        mCategories = CategoriesTableHelper.getCategories();
        // A non-empty table makes the request virtual, and that flag decides in
        // parseSuccessResponse whether the server data is used.
        mVirtualRequest = (mCategories != null && !mCategories.isEmpty());
        return finalParams;
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<Category>> result, Response response) {
        Bundle params = new Bundle(mParameters);
        // Only a real reply replaces mCategories and is stored. A virtual request keeps the list
        // read in prepareRequest.
        if (!mVirtualRequest) {
            mCategories = result.getMetadata().getData();
            setParents(mCategories, null);
            CategoriesTableHelper.saveCategories(mCategories);
        }
        updateResponseObject(mCategories);
        return params;
    }

    public interface ICategories {
        @GET("catalog/categories/")
        Call<GenericResponse<ArrayList<Category>>> call();
    }

    /**
     * This returns whatever the table helper reports after counting one more view for the
     * category's id.
     */
    public static int increaseCategoryCount(Category category){
        return CategoriesTableHelper.increaseViewCount(category.getId());
    }
    public static String getTopCategory(){
        return CategoriesTableHelper.getTopCategory();
    }
}
