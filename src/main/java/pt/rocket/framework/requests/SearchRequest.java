/*
 * Runs a catalog search or listing with a GET to a path chosen at preparation time, combining
 * query values from the source URL, the filters, the search text, paging and sort order.
 * prepareRequest must run first: through getRequestParams it fills mRequestParams, mFinalUrl,
 * mSearchQuery and mFinalQueryParams and stores mFinalUrl under url with use_full_path.
 * callAPIRequest then sends mUrlPath with mRequestParams. On success the seller list is turned
 * into a seller map and the search text and query map are added to a copy of the parameters; on
 * error only the search text is added.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import pt.rocket.framework.responses.BaseResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.utils.AppUtils;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class SearchRequest extends BaseRequest<BaseResponse<GenericCatalogPage>, GenericCatalogPage> {

    public static int MAX_PAGE_ITEMS = 20;

    private String mFinalUrl;
    /**
     * Path segment taken from an INDEXLIST filter; it is reset to empty for each request before
     * the filters are applied, and appended to the final path when non-empty.
     */
    private String mBrandsParam;
    private String mSearchQuery = null;
    /**
     * Holds the same map instance as mRequestParams once prepareRequest has run, so later
     * additions such as itemsPerPage also show up in the query_params returned on success.
     */
    private HashMap<String, String> mFinalQueryParams = new HashMap<>();
    private Map<String, String> mRequestParams;

    /**
     * Spreads the filters over queryParams and mBrandsParam and returns the path from a category
     * filter, or empty when there is none. A category filter yields a path via
     * extractUrlParameters, an INDEXLIST filter sets mBrandsParam, a BOOLEAN filter adds id=1 only
     * when its state is true, and any other filter is sent only if its string is non-empty; when
     * several filters match, the last one wins.
     */
    private String applyFilters(ArrayList<Filter> filters, Map<String, String> queryParams) {
        String filterCatUrl = "";
        Log.i("FILTER_ISSUE", " TYPE " + filters);
        if (null != filters) {

            for (Filter filter : filters) {

                if (Filter.ID.CATEGORY.name().equals(filter.getId())) {

                    String categoryFilter = filter.getFilterString();
                    filterCatUrl = extractUrlParameters(categoryFilter, queryParams);

                } else if (Filter.TYPE.INDEXLIST.equals(filter.getType())) {

                    mBrandsParam = filter.getFilterString();

                } else {

                    String filtval = filter.getFilterString();
                    if (Filter.TYPE.BOOLEAN.equals(filter.getType())) {
                        if (filter.getState()) {
                            queryParams.put(filter.getId(), "1");
                        }
                    } else if (!filtval.isEmpty()) {
                        queryParams.put(filter.getId(), filtval);
                    }

                }

            }
        }
        return filterCatUrl;
    }

    /**
     * Maps a sort ordinal to the server's sort and dir values; sortMode must be a valid index into
     * ProductsSortConstants.values() or the array lookup throws, and constants without a case fall
     * back to popularity descending.
     */
    private static void verifySortingAndDirection(int sortMode,
                                                  Map<String, String> requestParams,
                                                  boolean spellcheckOn) {
        String sortDir;
        String sort;
        switch (ProductsSortConstants.values()[sortMode]) {
            case HIGHEST_PRICE:
                sort = "price";
                sortDir = "desc";
                break;
            case LOWEST_PRICE:
                sort = "price";
                sortDir = "asc";
                break;
            case ENDING_SOON:
                sort = "time-left";
                sortDir = "asc";
                break;
            case LATEST:
                sort = "latest";
                sortDir = "desc";
                break;
            case POPULARITY:
                sort = "popularity";
                sortDir = "desc";
                break;
            case DISCOUNT_PERCENTAGE:
                sort = ProductsSortConstants.DISCOUNT_PERCENTAGE.description;
                sortDir = "desc";
                break;
            case DISCOUNT_AMOUNT:
                sort = ProductsSortConstants.DISCOUNT_AMOUNT.description;
                sortDir = "desc";
                break;
            case DISTANCE:
                sort = ProductsSortConstants.DISTANCE.description;
                sortDir = "asc";
                break;
            default:
                sort = "popularity";
                sortDir = "desc";
                break;

        }
        // only set when not already in requestParams, unless forced
        if (!TextUtils.isEmpty(sort) && requestParams.get("sort") == null ||
                spellcheckOn) {
            requestParams.put("sort", sort);
        }
        if (!TextUtils.isEmpty(sortDir) && requestParams.get("dir") == null || spellcheckOn) {
            requestParams.put("dir", sortDir);
        }
    }

    @Override
    protected void callAPIRequest() {
        ISearchCall api = mRetrofit.create(ISearchCall.class);
        // The path sent is mUrlPath, not mFinalUrl; it is inserted as already encoded, so slashes
        // in it remain path separators.
        api.call(mUrlPath, mRequestParams).enqueue(mCallback);

    }

    @Override
    public Bundle prepareRequest(Bundle parameters) {
        Bundle mParams = super.prepareRequest(parameters);
        ArrayList<Filter> filters = mParams.getParcelableArrayList("filters");
        boolean isSavedSearch = mParams.getBoolean("from_saved_search", false);
        // sort defaults to 2 when absent, while page and maxitems default to 0, which leaves them
        // out of the query.
        mRequestParams = getRequestParams(mParams.getString("productUrl"), mParams
                        .getString("searchQuery"), mParams.getInt("page"),
                mParams.getInt("maxitems"), mParams
                        .getInt("sort", 2), filters, isSavedSearch, mParams.getBoolean("following_products"));

        mParams.putString("url", mFinalUrl);
        mParams.putBoolean("use_full_path", true);
        // This runs after getRequestParams, so its value overrides an itemsPerPage set there for
        // followed products.
        if (mParams.containsKey("itemsPerPage")) {
            mRequestParams.put("itemsPerPage",
                    String.valueOf(mParams.getInt("itemsPerPage")));
        }
        return mParams;
    }

    @Override
    protected Bundle parseSuccessResponse(BaseResponse<GenericCatalogPage> httpBaseResponse, Response rawResponse) {
        Bundle  myBundle = new Bundle(mParameters);
        myBundle.putString("search_query", mSearchQuery);
        myBundle.putSerializable("query_params", mFinalQueryParams);
        processSellers(httpBaseResponse.getMetadata());
        return myBundle;
    }

    @Override
    protected Bundle parseErrorResponse(BaseResponse<GenericCatalogPage> httpBaseResponse) {
        Bundle bundle = super.parseErrorResponse(httpBaseResponse);
        bundle.putString("search_query", mSearchQuery);
        return bundle;
    }

    @Override
    public
    @NonNull
    EventType getEventType() {
        return EventType.GET_PRODUCTS_EVENT;
    }

    /**
     * Builds the query map in layers, each able to overwrite earlier keys: values extracted from
     * the source url, then filters, then q, page, and maxitems or itemsPerPage, and finally sort
     * and dir. It also picks mFinalUrl: a category filter path wins, then the path from the source
     * url, and only when both are empty the plain search/ path.
     */
    private Map<String, String> getRequestParams(String url, String searchQuery,
                                                 int page,
                                                 int maxitems, int sort,
                                                 ArrayList<Filter> filters,
                                                 boolean isSavedSearch,
                                                 boolean followingProduct) {

        mSearchQuery = searchQuery;

        HashMap<String, String> searchParams = new HashMap<>();

        // Apply extract base url for searching
        String sourceUrlPath = extractUrlParameters(url, searchParams);
        boolean defaultSearch = false;
        // Reset before applyFilters, since a value left from a previous request would otherwise
        // add a stale segment to the path.
        mBrandsParam = "";
        String categoryFilterPath = applyFilters(filters, searchParams);


        if (!TextUtils.isEmpty(categoryFilterPath)) {
            mFinalUrl = categoryFilterPath;
        } else if (TextUtils.isEmpty(sourceUrlPath)) {
            defaultSearch = true;
            mFinalUrl = "search/";
        } else {
            mFinalUrl = sourceUrlPath;
        }

        // Non-default paths first lose "/search". Example: source path phones with brand segment
        // acme gives phones/acme, since a slash is added when the path lacks one; on the default
        // search/ path the brand segment alone becomes the path.
        if (!mBrandsParam.isEmpty()) {
            mFinalUrl = mFinalUrl.replace("/search", "");
            if (!defaultSearch) {
                mFinalUrl += (mFinalUrl.substring(mFinalUrl.length() - 1).equals("/") ? "" : "/") + mBrandsParam;
            } else {
                mFinalUrl = mBrandsParam;
            }
        }


        if (!TextUtils.isEmpty(searchQuery)) {
            searchParams.put("q", searchQuery);
        }
        if (page > 0) {
            searchParams.put("page", String.valueOf(page));
        }
        if (maxitems > 0) {
            // Followed-products listings take the page size as itemsPerPage; all other searches
            // send it as maxitems.
            if (followingProduct)
                searchParams.put("itemsPerPage", String.valueOf(maxitems));
            else
                searchParams.put("maxitems", String.valueOf(maxitems));
        }
        // A negative sort skips sorting entirely, leaving any sort and dir from the URL untouched.
        if (sort >= 0) {
            verifySortingAndDirection(sort, searchParams, isSavedSearch);
        }

        mFinalQueryParams = searchParams;
        return searchParams;
    }

    private void processSellers(GenericCatalogPage responseObject) {
        responseObject.setSellerMap(AppUtils.generateSellerMap(responseObject.getSellerList()));
    }

    public interface ISearchCall {
        @GET("{request}")
        Call<BaseResponse<GenericCatalogPage>> call(
                @Path(value = "request", encoded = true)
                        String path,
                @QueryMap Map<String, String> params);
    }
}
