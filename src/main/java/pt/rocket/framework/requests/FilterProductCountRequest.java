/*
 * Builds a GET for a product listing or search from a bundle of filters, sort, paging and query,
 * expecting a map of names to integer counts. prepareRequest must run first: it fills
 * mRequestParams through getRequestParams and applyFilters, computes mFinalUrl, and publishes that
 * path under "url" with use_full_path forced on. callAPIRequest then sends mUrlPath with those
 * params. Brand filter state and the search query live in fields shared between these steps.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterBrand;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class FilterProductCountRequest extends BaseRequest<GenericResponse<HashMap<String, Integer>>, HashMap<String, Integer>> {

    /**
     * Holds the query from the last getRequestParams call so parseErrorResponse can attach it.
     */
    private String mSearchQuery = null;
    /**
     * Kept between calls on the same instance. getRequestParams reads its previous value when
     * neither a category nor a productUrl supplies the path.
     */
    private String mFinalUrl;
    private Map<String, String> mRequestParams;
    /**
     * Path segment from the last INDEXLIST filter; it is cleared to an empty string before each
     * applyFilters run.
     */
    private String mBrandsParam;
    /**
     * Brand ids from the last INDEXLIST filter; these are sent as the brand query parameter only
     * in search mode.
     */
    private String mBrandsIds;
    /**
     * When true, productcount=1 is added to the query. It must be set before getRequestParams
     * reads it.
     */
    private boolean mRequestProductCount;

    @Override
    protected void callAPIRequest() {
        final ISearchCall api = mRetrofit.create(ISearchCall.class);
        api.call(mUrlPath, mRequestParams).enqueue(mCallback);
    }

    @Override
    @NonNull
    public EventType getEventType() {
        return EventType.GET_FILTER_COUNT_EVENT;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle prepareRequest(Bundle arguments) {
        Bundle parameters = super.prepareRequest(arguments);
        ArrayList<Filter> filters = parameters.getParcelableArrayList("filters");
        mRequestProductCount = parameters.getBoolean("productcount", false);

        // A missing "sort" becomes -1, which means no sort or dir parameters are added. A missing
        // pageNumber or totalCount becomes 0, and those parameters are then omitted.
        mRequestParams = getRequestParams(parameters.getString("productUrl"),
                parameters.getString("searchQuery"),
                parameters.getInt("pageNumber"),
                parameters.getInt("totalCount"),
                parameters.getInt("sort", -1),
                filters,
                parameters.getParcelable("price_filter"),
                parameters.getParcelable("distance_filter"),
                parameters.getParcelable("free_shipping"));

        parameters.putString("url", mFinalUrl);
        // Forced to true, because mFinalUrl is already the complete relative path.
        parameters.putBoolean("use_full_path", true);
        return parameters;
    }

    @Override
    protected Bundle parseErrorResponse(GenericResponse<HashMap<String, Integer>> response) {
        Bundle errorBundle = super.parseErrorResponse(response);
        // Uses the query saved by getRequestParams, which is null if none was given.
        errorBundle.putString("search_query", mSearchQuery);
        return errorBundle;
    }

    /**
     * Walks the filter list once. A category filter's string goes through extractUrlParameters,
     * and the returned path becomes the category. INDEXLIST filters must be FilterBrand instances,
     * or the cast throws; the last one wins. Boolean filters add id=1 only when their state is on,
     * and other filters add their string only when it is non-empty. Returns the category path, or
     * "" if there is none.
     */
    private String applyFilters(ArrayList<Filter> filters, Filter priceFilter, Filter distanceFilter, Filter mFreeShippingFilter, Map<String, String> filtersRequest) {
        String category = "";
        if (filters!=null) {
            String filterValue;
            for(Filter filter: filters){
                if(Filter.ID.CATEGORY.name().equals(filter.getId())){
                    category = extractUrlParameters(filter.getFilterString(), filtersRequest);
                } else if (Filter.TYPE.INDEXLIST.equals(filter.getType())) {
                    mBrandsIds = ((FilterBrand)filter).getFilterIds();
                    mBrandsParam = filter.getFilterString();
                } else {
                    filterValue = filter.getFilterString();
                    if (Filter.TYPE.BOOLEAN.equals(filter.getType())) {
                        if (filter.getState()) {
                            filtersRequest.put(filter.getId(), "1");
                        }
                    } else {
                        if (!filterValue.isEmpty()) {
                            filtersRequest.put(filter.getId(), filterValue);
                        }
                    }
                }
            }
        }
        // The price, distance and free-shipping filters are applied after the list, so they
        // overwrite any list entry with the same id.
        if (priceFilter != null && !priceFilter.getFilterString().isEmpty()) {
            filtersRequest.put(priceFilter.getId(), priceFilter.getFilterString());
        }
        if (distanceFilter != null && !distanceFilter.getFilterString().isEmpty()) {
            filtersRequest.put(distanceFilter.getId(), distanceFilter.getFilterString());
        }
        if (mFreeShippingFilter != null && mFreeShippingFilter.getState()) {
            filtersRequest.put(mFreeShippingFilter.getId(), "1");
        }
        return category;
    }

    /**
     * Treats sort as an ordinal of ProductsSortConstants and must stay below the number of
     * constants, or values() indexing throws. For example, LOWEST_PRICE yields sort=price and
     * dir=asc, while HIGHEST_PRICE yields sort=price and dir=desc.
     */
    private static void verifySortingAndDirection(int sort, Map<String, String> filtersRequest) {
        String sortBy = "";
        String dir = "";

        ProductsSortConstants sortEnum = ProductsSortConstants.values()[sort];
        switch (sortEnum) {
            case ENDING_SOON:
                sortBy = "time-left";
                dir = "asc";
                break;
            case POPULARITY:
                sortBy = "popularity";
                dir = "desc";
                break;
            case LATEST:
                sortBy = "latest";
                dir = "desc";
                break;
            case LOWEST_PRICE:
                sortBy = "price";
                dir = "asc";
                break;
            case HIGHEST_PRICE:
                sortBy = "price";
                dir = "desc";
                break;
            case DISCOUNT_PERCENTAGE:
                sortBy = ProductsSortConstants.DISCOUNT_PERCENTAGE.description;
                dir = "desc";
                break;
            case DISCOUNT_AMOUNT:
                sortBy = ProductsSortConstants.DISCOUNT_AMOUNT.description;
                dir = "desc";
                break;
            case DISTANCE:
                sortBy = ProductsSortConstants.DISTANCE.description;
                dir = "asc";
                break;
        }
        // Constants with no case in the switch leave both strings empty, so nothing is added for
        // them.
        if (!TextUtils.isEmpty(sortBy)) {
            filtersRequest.put("sort", sortBy);
        }
        if (!TextUtils.isEmpty(dir)) {
            filtersRequest.put("dir", dir);
        }
    }

    /**
     * Get Search Request params
     *
     * @param productUrl  {String} the url for browsing by categories and other
     * @param searchQuery {String} the search query
     * @param pageNumber  {int} the page number to request
     * @param itemsCount  {int} the total of items per page
     * @param sort        {int} the sorting field
     * @param filters     {ArrayList<Filter>} list of filters to apply
     * @param priceFilter {Filter} the filter object for price range
     * @return The built search params with values assigned
     */
    private Map<String, String> getRequestParams(String productUrl, String searchQuery, int pageNumber, int itemsCount, int sort, ArrayList<Filter> filters, Filter priceFilter, Filter mDistanceFilter, Filter mFreeShippingFilter) {
        // Order matters here. The productUrl query is split off first, then the brand fields are
        // reset, filters are applied, the path is chosen, and finally the query, paging, sort and
        // count parameters are added.
        mSearchQuery = searchQuery;

        Map<String, String> params = new HashMap<>();

        // Moves any query part of productUrl into params and keeps only the path.
        productUrl = extractUrlParameters(productUrl, params);
        
        // Reset so brand values from a previous prepareRequest cannot leak into this request.
        mBrandsParam = "";
        mBrandsIds = "";
        String category = applyFilters(filters, priceFilter, mDistanceFilter, mFreeShippingFilter, params);

        // The path is chosen in this order: a category path, then productUrl, then search mode.
        // Only search mode sets needSearch.
        boolean needSearch = false;
        if (!TextUtils.isEmpty(category)) {
            mFinalUrl = category;
        } else if (!TextUtils.isEmpty(productUrl)) {
            mFinalUrl = productUrl;
        } else {
            if (mFinalUrl != null) {
                mFinalUrl = "search/" + mFinalUrl;
            } else {
                mFinalUrl = "search";
            }
            needSearch = true;
        }

        // Appends the brand segment only to category or product paths, adding a slash unless the
        // path already ends in one. For example, "shoes" with "b" becomes "shoes/b", and "shoes/"
        // with "b" also becomes "shoes/b". The path is non-empty here, so the substring call is
        // always in range.
        if(!mBrandsParam.isEmpty()&&!needSearch){
            mFinalUrl+=((mFinalUrl.substring(mFinalUrl.length()-1).equals("/"))?"":'/')+mBrandsParam;
        }

        Log.i("SAVED_SEARCH_ERROR", "1 mFinalUrl " + mFinalUrl);
        Log.i("SAVED_SEARCH_ERROR", "3 mFinalUrl " + mFinalUrl);

        if (!TextUtils.isEmpty(searchQuery)) {
            params.put("q", searchQuery);
        }

        // In search mode the brands go as a query parameter instead of a path segment.
        if(needSearch && !TextUtils.isEmpty(mBrandsIds)){
            params.put("brand", mBrandsIds);
        }

        // Zero or negative page and item counts are left out.
        if (pageNumber > 0) {
            params.put("page", String.valueOf(pageNumber));
        }
        if (itemsCount > 0) {
            params.put("maxitems", String.valueOf(itemsCount));
        }
        if (sort >= 0) {
            verifySortingAndDirection(sort, params);
        }
        if (mRequestProductCount) {
            params.put("productcount", "1");
        }

        return params;
    }

    /**
     * encoded = true keeps the slashes in the computed path from being escaped.
     */
    public interface ISearchCall {
        @GET("{request}")
        Call<GenericResponse<HashMap<String, Integer>>> call(@Path(value = "request", encoded = true) String request, @QueryMap Map<String, String> args);
    }
}
