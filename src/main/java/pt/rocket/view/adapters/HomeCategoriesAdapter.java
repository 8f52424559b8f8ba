/*
 * Shows a list of categories as clickable cards, each with a name and an image loaded through the
 * shared image loader. The category list, loading view, click listener, response callback and
 * context live in static fields set through chained setters, so every instance and every holder
 * shares them. The list must be set before the RecyclerView asks for the item count. A click on a
 * category with children goes to the listener, while a click on a category without children starts
 * a catalog request and a dependent search request, and both report to the shared response
 * callback.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.Category;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.tracking.TrackingManager;

public class HomeCategoriesAdapter extends RecyclerView.Adapter<HomeCategoriesAdapter.ViewHolder> {

    /**
     * Static, so a later setCategories on any instance replaces the list that all adapters and
     * holders read; getItemCount, binding and the click handler all index it.
     */
    private static List<Category> mCategories;
    private static View sLoadingView;
    private static IOnCategoryClick sOnCategoryClick;
    private static IResponseCallback sResponseCallback;
    private static Context mContext;

    /**
     * Interface that notifies a category is clicked.
     *
     */
    public interface IOnCategoryClick {
        /**
         * Executed every time a category with children is clicked.
         * */
        void onCategoryClick(Category category, int position);
    }

    /**
     * Static nested holder, so it reaches adapter state only through the static fields; mCategory
     * is reassigned on every bind, so a recycled holder points at the category at its latest bound
     * position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView mCategoryName;
        public final CustomNetworkImageView mCategoryImage;
        public Category mCategory;

        public ViewHolder(View itemView) {
            super(itemView);
            mCategoryName = (TextView) itemView.findViewById(R.id.category_name);
            mCategoryImage = (CustomNetworkImageView) itemView.findViewById(R.id.category_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Decides by the child flag of the list entry at the holder's current adapter
            // position, which is the same item stored in mCategory by the last bind.
            if (mCategories.get(getAdapterPosition()).getHasChildren()) {
                if (null != sOnCategoryClick) {
                    sOnCategoryClick.onCategoryClick(mCategory, getAdapterPosition());
                }

                // Tracking runs only when the country flag is on; id and API URL are added when a
                // category is bound, and the page type is always added.
                if (CustomApplication.INSTANCE.getCountry().isMabayaEnabledCatalog()) {
                    Bundle params = new Bundle();
                    if (null != mCategory) {
                        params.putString("categoryId", mCategory.getId());
                        params.putString("productUrl", mCategory.getApiUrl());
                    }
                    params.putString("pageType", "gallery_page_w1_v2");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_CATEGORY, params);
                }
            } else {
                // The catalog request starts first so its MD5 can be handed to the search request
                // below as the request it depends on; if it returns null, the search runs with no
                // dependency.
                Bundle extras = new Bundle();
                extras.putString(GetMabayaProducts.CATEGORY_ID, mCategory.getId());
                BaseRequest executedRequest = MabayaRequestUtils.executeCatalogMabayaRequest(extras, sResponseCallback);
                
                // Search for the first page of 30 items, sorted by the POPULARITY ordinal and
                // titled with the category name.
                Bundle mabayaParams = new Bundle();
                mabayaParams.putString("productUrl", mCategory.getApiUrl());
                mabayaParams.putInt("page", 1);
                mabayaParams.putInt("maxitems", 30);
                mabayaParams.putInt("sort", ProductsSortConstants.POPULARITY.ordinal());
                mabayaParams.putString("catalog_title", mCategory.getName());

                // Shows the shared loading view, if one was set, while the requests run; nothing
                // in this adapter hides it again.
                if (null != sLoadingView) {
                    sLoadingView.setVisibility(View.VISIBLE);
                }
                
                if (CustomApplication.INSTANCE.getCountry().isMabayaEnabledCatalog()) {
                    Bundle params = new Bundle();
                    if (null != mCategory) {
                        params.putString("categoryId", mCategory.getId());
                        params.putString("productUrl", mCategory.getApiUrl());
                    }
                    params.putString("pageType", "gallery_page_w1_v2");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_CATEGORY, params);
                }
                // Both the catalog request and this search report to the same sResponseCallback.
                RequestManager.newRequest(new SearchRequest()).setParameters(mabayaParams)
                .setMD5DependentRequest(executedRequest != null ? executedRequest.getMD5() : null)
                .setCallback(sResponseCallback).execute();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.categories_card_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stores the bound category on the holder so the click handler can read its id, URL and
        // name.
        holder.mCategory = mCategories.get(position);
        holder.mCategoryName.setText(holder.mCategory.getName());
        // The placeholder is set both as the default image and as the error image.
        holder.mCategoryImage.setDefaultImageResId(R.drawable.img_placeholder);
        holder.mCategoryImage.setErrorImageResId(R.drawable.img_placeholder);
        holder.mCategoryImage.setImageUrl(holder.mCategory.getImageUrl(), RocketImageLoader.instance.getImageLoader());
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * Replaces the static list for all instances without calling notifyDataSetChanged, so on a
     * live adapter the caller must refresh the view after changing it.
     */
    public HomeCategoriesAdapter setCategories(List<Category> categories) {
        mCategories = categories;
        return this;
    }

    public HomeCategoriesAdapter setResponseCallback(IResponseCallback responseCallback) {
        sResponseCallback = responseCallback;
        return this;
    }

    /**
     * Unlike the other setters it returns nothing, so it ends a setter chain.
     */
    public void setLoadingView(View loadingView) {
        sLoadingView = loadingView;
    }

    public HomeCategoriesAdapter setContext(Context context) {
        mContext = context;
        return this;
    }

    /**
     * Sets the listener notified when a category is clicked.
     * 
     * @param onCategoryClick
     *            The category click listener.
     * 
     * @return This adapter.
     */
    public HomeCategoriesAdapter setOnCategoryClick(IOnCategoryClick onCategoryClick) {
        sOnCategoryClick = onCategoryClick;
        return this;
    }
}
