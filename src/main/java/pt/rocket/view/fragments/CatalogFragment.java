/*
 * Shows a paged two-column product grid for a category or a search query, and lets the user sort
 * it, filter it and move up and down a category tree through a right-side drawer and bottom
 * sheets. onCreate and onCreateView restore saved state, and onResume uses the arguments and flags
 * to choose one path: redraw from memory, run a pending filter query, or do the first load.
 * Requests go through the base class. Their results come back to onSuccessEvent or onErrorEvent,
 * which call setupProductsPage to rebuild or extend the adapter and then advance mPageNumber, or
 * set it to -1 once no page is left. The methods share mCatalogPage (the last response),
 * mCurrentProducts (the growing list on screen), mCurrFilters, mPageNumber and the per-level URL
 * and name maps used by executeSubCategory and onBackPressed. Products from a GET_MABAYA_PRODUCTS
 * response lead each page while no filter and no non-popularity sort is active.
 */
package pt.rocket.view.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CatalogCategoriesRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.interfaces.ICatalogFilterCommunicator;
import pt.rocket.view.interfaces.ICategoryCommunicator;
import pt.rocket.view.interfaces.IFilterCommunicator;
import pt.rocket.view.interfaces.ISortCommunicator;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterOption;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.NavigationRequest;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.FilterUtils;
import pt.rocket.view.utils.RightDrawerType;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.DeepLinkManager;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.wizards.WizardFragment;

/**
 * The fragment implements the sort, filter and category callbacks itself, so it passes `this` as
 * the listener when it fills the right drawer and when it registers with the sort and category
 * sheets.
 */
public class CatalogFragment extends BaseCatalogFragment implements ISortCommunicator,
        ICatalogFilterCommunicator, ICategoryCommunicator, IFilterCommunicator {

    /************************************************/
    /*
    /* CLASS FIELDS
    /*
    /************************************************/

    private static final String TAG = CatalogFragment.class.getSimpleName();

    /**
     * Adapter last read from or set on the grid in setAdapter. The span-size lookup reads this
     * field, so it must point at the grid's adapter before the grid lays out rows.
     */
    CatalogAdapter mCatalogAdapter;

    /**
     * Category taken from the "category" argument or found in the category tree by
     * searchCategoryById. Deep-link loading, the title and the product-details bundle read it.
     */
    private Category mCategory;

    /**
     * Layout shown in place of the grid when a response reports zero products. It holds the button
     * that reopens the filters.
     */
    private View mFilterNoResultsErrorView;

    /**
     * Created in inflateExtraAppBarContent. onResume uses it right after that call, so the inflate
     * must come first. Its selected state mirrors whether calculateFilterCount found any active
     * filter.
     */
    private ImageView mFiltersNavButton;

    /**
     * Products from the Mabaya response or arguments. generateMabayaSubList removes items from its
     * tail, so the list shrinks as pages are drawn.
     */
    private ArrayList<CatalogProduct> mMabayaProductsList;

    /**
     * Shallow copy of the Mabaya list taken when it arrives. It refills the working list after all
     * filters are cleared or popularity sort is chosen again.
     */
    private ArrayList<CatalogProduct> mMabayaProductsListReset;

    /**
     * Sort button in the extra app bar. Its click opens the sort bottom sheet through
     * mClickListener.
     */
    private View mSortButton;

    /**
     * Tips wizard shown as a child dialog. onPause dismisses and removes it and then clears this
     * field.
     */
    private WizardFragment mWizardFragment;

    /**
     * Makes the first tracked screen report page 1 whatever mPageNumber holds.
     */
    private boolean mFirstTime = true;

    /**
     * Set when back moves up one category level. The next GET_PRODUCTS_EVENT resets the page to 1,
     * clears the category filter options and then clears this flag.
     */
    private boolean mBackPressedWithSubCat = false;

    /**
     * Page number just before setupProductsPage advanced it. sendValuesToFragment puts it back
     * when mPageNumber is -1, so a new query never asks for page -1.
     */
    private Integer mPreviousPageNumber = 1;

    /**
     * Query parameters from the last product response, or from arguments on the first setup. They
     * are saved and restored with the instance state.
     */
    private HashMap<String, String> mSearchQueryParams = new HashMap<>();

    /**
     * Column count passed to setAdapter. On phones it is the span count, and each image is screen
     * width divided by it, for example 1080 / 2 = 540 pixels.
     */
    private final int mNumberColumns = 2;

    /**
     * True when the homepage box is used or the hide flag is given. onResume then locks the right
     * drawer closed and hides the filter button.
     */
    private boolean mHideOverflow = false;

    /**
     * Marks a filtered query that the next onResume must run. sendValuesToFragment and a "filter"
     * argument set it. Every success and error event clears it, and when it is set a failed
     * request brings back mPreviousFilters.
     */
    private boolean mExecuteFilter = false;

    // Filter
    private ArrayList<Filter> mPreviousFilters = null;

    /**
     * Category tree string from the "category_tree" argument, or "" when absent. It is sent with
     * tracking, product details and the login bundle.
     */
    private String mCategoryPath = "";

    /**
     * Stays true until performInitialSetup runs or state is restored. An error while no products
     * are held sets it back, so the next resume starts a fresh load.
     */
    private boolean mIsFirstBoot = true;

    /**
     * Title shown in the toolbar and used in screen names. setTitle fills it from the subcategory,
     * the stored value or the computed title.
     */
    private String mCatalogTitle = "";

    /**
     * True only when onCreate restored a saved page. onResume then redraws from memory and replays
     * the FAB animation.
     */
    private boolean mRecreated = false;

    /************************************************/
    /*
     /* ABTASTRACT METHODS IMPLEMENTATION
     /*
     /************************************************/

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CATALOG;
    }

    @Override
    public void initalizeFragment() {
        super.initalizeFragment();
    }

    /**
     * Sets the default sort order when none was given.
     * @param information contains the received information to prepare the fragment.
     */
    @Override
    public Bundle prepareFragment(Bundle information) {
        // Deep-link launches keep whatever sort they carry, or lack. Every other launch with no
        // sort gets the popularity ordinal. A null bundle is returned as null.
        if ( information!= null && !information.getBoolean("from_deep_link") && !information.containsKey("product_sort_order")) {
            information.putInt("product_sort_order",  ProductsSortConstants.POPULARITY.ordinal());
        }

        return information;
    }

    /************************************************/
    /*
     /* CALLBACKS LIFECYCLE
     /*
     /************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // The right-drawer item toggles the end drawer. Opening it refreshes the drawer with
        // category content first.
        if (R.id.action_right_drawer == item.getItemId()) {
            if (getBaseActivity().isDrawerOpened(GravityCompat.END)) {
                getBaseActivity().closeDrawer(GravityCompat.END);
            } else {
                openRightDrawer(RightDrawerType.CATEGORIES);
            }
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared so a page is only present when the saved state holds one; performInitialSetup
        // later reads the argument page only while this is null.
        mCatalogPage = null;
        // onSaveInstanceState writes the page key only when a page was held, so the restore runs
        // only in that case. The other keys fall back to defaults when absent.
        if (null != savedInstanceState && savedInstanceState.containsKey("catalog_product_page")) {
            mCatalogPage = savedInstanceState.getParcelable("catalog_product_page");
            mCurrentSortIndex = savedInstanceState.getInt("product_sort_order", ProductsSortConstants.POPULARITY.ordinal());
            mFilterFreeShipping = savedInstanceState.getParcelable("filter_free_shipping");
            mFilterCategories = savedInstanceState.getParcelable("filter_categories");
            mSubCategoryName = savedInstanceState.getString("selected_category");

            // Lets onResume know this instance was rebuilt from saved state.
            mRecreated = true;

            if(savedInstanceState.containsKey("catalog_product_page_title")){
                mCatalogTitle = savedInstanceState.getString("catalog_product_page_title");
            }

            mCurrentProducts = savedInstanceState.getParcelableArrayList("current_products");
            mPageNumber = savedInstanceState.getInt("current_page", 1);
            // With first boot off, onResume rebuilds the adapter from the restored products
            // instead of sending a request.
            mIsFirstBoot = false;
            mIsSearchBased = savedInstanceState.getBoolean("is_search_based");
            mSearchQuery = savedInstanceState.getString("search_query");
            if (savedInstanceState.containsKey("query_params")) {
                mSearchQueryParams = (HashMap<String, String>) savedInstanceState.getSerializable("query_params");
            }
            mFirstVisiblePosition = savedInstanceState.getInt("current_scroll_position");

            // Filters
            if (savedInstanceState.containsKey("curr_filters")) {
                mCurrFilters = savedInstanceState.getParcelableArrayList("curr_filters");
            }
            // The saved current filters replace those inside the restored page. When
            // "curr_filters" is absent, mCurrFilters keeps whatever it holds.
            mCatalogPage.setFilters(mCurrFilters);
            // Must be set before setupFiltersStructure, which then keeps the restored
            // mFilterCategories instead of splitting them again from the page filters.
            mReuseFilters = true;

            setHasRightDrawer(true);
            keepFabFromPreviousFrag(true);
            setupFiltersStructure();

        } else {
            // Fresh start: no restored page, page 1 and no growing list, so onResume takes the
            // first-load path.
            mRecreated = false;
            mCurrentProducts = null;
            mPageNumber = 1;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        boolean recreatedFilter = false;

        // Unlocked first. The hide-overflow check below may lock it closed again.
        getBaseActivity().unlockNavigationDrawer(Gravity.END);
        // Must run before mFiltersNavButton is used below, because that view is created by this
        // call.
        inflateExtraAppBarContent();

        // The arguments are read without a null check throughout onResume.
        Bundle arguments = getArguments();

        //
        // Remove the product details entries from the back stack
        //
        if (arguments.containsKey("product_not_available")) {
            // The single product-details entries are checked first; the view-pager entries are
            // removed only when none of the former exist.
            if (FragmentController.getInstance().hasEntry(FragmentType.PRODUCT_DETAILS.toString())) {
                getBaseActivity().removeAllEntriesWithTag(FragmentType.PRODUCT_DETAILS.toString());
            } else if(FragmentController.getInstance().hasEntry(FragmentType.PRODUCT_DETAILS_VIEW_PAGER.toString())) {
                getBaseActivity().removeAllEntriesWithTag(FragmentType.PRODUCT_DETAILS_VIEW_PAGER.toString());
            }
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_PRODUCT_NOT_AVAILABLE), false);
        }

        if (arguments.containsKey("category")) {
            // A category passed in is kept for the deep-link response and for the bundle sent to
            // product details.
            mCategory = arguments.getParcelable("category");
        }

        // Check if it came from deeplinking and try to get the category if from CategoryTree
        if (arguments.containsKey("destination_category_id")) {
            // A category id in the arguments loads the whole category tree. The
            // GET_CATEGORIES_EVENT handler finds the category and requests its products, so the
            // rest of this resume is skipped. The key is not removed, so every resume with it
            // takes this path.
            getBaseActivity().showLoading();
            mFromDeepLink = true;
            RequestManager.newRequest(new CatalogCategoriesRequest()).setCallback(mResponseCallback).execute();
            return;
        } else {
            // The "deeplink" flag also loads the category tree, but the resume carries on with the
            // normal paths below.
            mFromDeepLink = arguments.getBoolean("deeplink");
            if(mFromDeepLink) {
                RequestManager.newRequest(new CatalogCategoriesRequest()).setCallback(mResponseCallback).execute();
            }
        }

        mUseHomepageBox = arguments.getBoolean("show_homepage_box");

        // The homepage box implies a hidden overflow even without the explicit flag.
        mHideOverflow = mUseHomepageBox || arguments.getBoolean("hide_overflowmenu");
        if (mHideOverflow) {
            getBaseActivity().lockNavigationDrawerClosed(Gravity.END);
            mFiltersNavButton.setVisibility(View.GONE);
        } else {
            getBaseActivity().unlockNavigationDrawer(Gravity.END);
            mFiltersNavButton.setVisibility(View.VISIBLE);
        }

        // The sort index from the arguments overrides any restored value. onPause writes the
        // current index back, so it survives leaving and coming back.
        mCurrentSortIndex = arguments.getInt("product_sort_order",ProductsSortConstants.POPULARITY.ordinal());
        if(arguments.containsKey("current_products")) {
            // A product list handed in through the arguments replaces the growing list, along with
            // its sort and free-shipping state.
            mCurrentProducts = arguments.getParcelableArrayList("current_products");
            mCurrentSortIndex = arguments.getInt("product_sort_order",ProductsSortConstants.POPULARITY.ordinal());
            mFilterFreeShipping = arguments.getParcelable("filter_free_shipping");
        }

        // A pending product marked for removal is removed here; any other is added later.
        if(arguments.containsKey("sku") && !arguments.getBoolean("remove_from_wishlist")){
            // The add is deferred: the flag makes generateRequestParameters attach the sku, page
            // and position to the next product request, and the GET_PRODUCTS_EVENT handler then
            // calls addToWishlist.
            mAddToWishList = true;
        } else if(arguments.containsKey("sku")){
            CatalogProduct product = arguments.getParcelable("sku");
            mPageNumber = arguments.getInt("current_page");
            // A position of -1 means none was given, and the removal is skipped.
            int position = arguments.getInt("position", -1);
            if (position != -1){
                removeFromWishlist(product, position, FragmentType.CATALOG);
            }

            // Removing these keys stops the same removal from running again on a later resume.
            arguments.remove("sku");
            arguments.remove("remove_from_wishlist");
        }

        // Three paths: an already loaded fragment that is not waiting on a deep link, or that has
        // a filter pending, redraws from memory; filter arguments set up a filtered load; anything
        // else goes through first setup or a redraw.
        if(!mIsFirstBoot && (!mFromDeepLink || mExecuteFilter)) {
            if (mRecreated || !mIsFirstBoot) {
                // Page 1 or -1 both count as a first page, so the adapter is rebuilt from the
                // whole stored list. For example, after the last page mPageNumber is -1 and the
                // grid is redrawn with every loaded product and no bottom loader.
                setAdapter(mNumberColumns, (mPageNumber == 1 || mPageNumber == -1), generateMabayaSubList());
                calculateFilterCount();
            }
        } else {

            if(arguments.containsKey("filter")) {
                    // Filters from the arguments become the current filters and mark a filter run.
                    // The category filter is only split out when none was restored.
                    ArrayList<Filter> filters = arguments.getParcelableArrayList("filter");
                    if(filters != null) {
                        mCurrFilters = filters;
                        mExecuteFilter = true;
                        // On a non-recreated instance this stops the pending-filter block below
                        // from sending a second request in the same resume; the setup below loads
                        // with these filters.
                        if (!mRecreated) recreatedFilter = true;
                        mHasFilters = true;
                        if (mFilterCategories == null) {
                            mFilterCategories = FilterUtils.separateCategoriesFilters(mCurrFilters);
                        }
                    }


                if (mCatalogPage == null) {
                    // Only loads when no page is held. If the arguments carry no page,
                    // performInitialSetup fetches one through getMoreProducts.
                    performInitialSetup();
                }
            } else {
                if(!mIsFirstBoot){
                    // Without filter arguments, products held from an earlier load are redrawn;
                    // only a first boot loads.
                    setAdapter(mNumberColumns, mPageNumber == 1, generateMabayaSubList());
                } else {
                    performInitialSetup();
                }
            }




            // Screen tracking only runs on this branch, not on a redraw from memory.
            trackScreenFilterView();
        }

        if (null != getBaseActivity().getSupportActionBar()) {
            getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Hide the keyboard
        getBaseActivity().hideSoftKeyboard(getView());

        // A pending filter run tracks one event for each filter with a non-empty string, with "--"
        // turned into "_" in the label (for example "a--b" becomes "a_b"), then reloads from page
        // 1.
        if(mExecuteFilter && !recreatedFilter) {
            hideFilterNoResultsView();
            if(mCatalogPage != null) {
                // The current filters are taken from the held page before they are tracked and
                // sent.
                mCurrFilters = mCatalogPage.getFilters();
                for(Filter filter : mCurrFilters) {
                    if(filter != null) {
                        String filterString = filter.getFilterString();
                        if (!filterString.equals("")) {
                            String label = filterString.replace("--", "_");
                            Bundle bundle = new Bundle();

                            bundle.putString("category", "Filter");
                            bundle.putString("action", filter.getName());
                            bundle.putString("label", label);
                            bundle.putString("filterName", filter.getName());
                            bundle.putString("optionName", filter.getFilterString());
                            TrackingManager.trackEvent(TrackingManager.TrackingEvent.FILTERS_APPLIED, bundle);
                        }
                    }
                }
            }

            getBaseActivity().showLoading(false);
            mPageNumber = 1;
            getMoreProducts();
        }

        // The group event fires only when at least one filter string is non-empty. trackingFilters
        // runs whenever the list exists.
        if (mCurrFilters != null) {
            boolean found = false;
            for (Filter filter : mCurrFilters) {
                if (!TextUtils.isEmpty(filter.getFilterString())) {
                    found = true;
                    break;
                }
            }

            if (found) {
                Bundle bundle  = new Bundle();
                bundle.putParcelableArrayList("filters_obj", mCurrFilters);
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.FILTERS_APPLIED_GROUP, bundle);
            }

            trackingFilters();
        }

        // A page that reports zero products shows the no-results view instead of the grid.
        if (mCatalogPage != null && mCatalogPage.getTotalProducts() == 0) {
            showFilterNoResultsView();
        }

        refreshFiltersAndSortTextView();

        if(mRecreated){
            // After a rebuild the FAB is shown and then hidden again.
            getBaseActivity().showFABMenuAnimation();
            getBaseActivity().hideFABMenuAnimation();

        }

        // Runs after the restore and the loading above, so the title sees the current search and
        // subcategory state.
        setTitle();

        // Scroll back to the saved position
        if(mFirstVisiblePosition != 0  && mCatalogGridView!=null){
            mCatalogGridView.scrollToPosition(mFirstVisiblePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Push the product impressions
        if (mProdImpressionsList != null && !mProdImpressionsList.isEmpty()) {
            if (mIsSearchBased) {
                GTMTracker.pushProductImpressions("Search", mProdImpressionsList,null,null);
            } else if(mCatalogPage!=null){
                GTMTracker.pushProductImpressions("Category: ", mProdImpressionsList,null,String.valueOf(mCatalogPage.getCategoryId()));
            }
        }

        final Bundle arguments = getArguments();
        // The state is written back into the arguments, so the next onResume of this instance sees
        // the same sort, top row, filters and free-shipping state.
        if (arguments != null) {
            arguments.putInt("product_sort_order", mCurrentSortIndex);
            if (null != mCatalogGridView) {
                final GridLayoutManager layoutManager = (GridLayoutManager) mCatalogGridView.getLayoutManager();
                if (null != layoutManager) {
                    arguments.putInt("catalog_current_top", layoutManager.findFirstVisibleItemPosition());
                }
            }

            if (null != mCatalogPage) {
                arguments.putParcelableArrayList("filter", mCatalogPage.getFilters());
            }
            arguments.putParcelable("filter_free_shipping",mFilterFreeShipping);

        }
        // The wizard is dismissed and also detached and removed, so it is not restored with the
        // child fragments.
        if(mWizardFragment != null){
            mWizardFragment.dismiss();
            FragmentTransaction mFragmentTransaction = getChildFragmentManager().beginTransaction();
            mFragmentTransaction.detach(mWizardFragment);
            mFragmentTransaction.remove(mWizardFragment);
            mFragmentTransaction.commit();

            mWizardFragment = null;

        }

        if (null != getBaseActivity().getSupportActionBar()) {
            getBaseActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
            getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        // Saved so onResume can scroll back to the same first visible row.
        final GridLayoutManager layoutManager = (GridLayoutManager) mCatalogGridView.getLayoutManager();
        if (null != mCatalogGridView && null != layoutManager) {
            // Code to save the last position of the current products
            mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        }
        // Emptying the container lets inflateExtraAppBarContent inflate it again on the next
        // resume, because it only inflates into an empty container.
        clearExtraAppBar();
    }

    @Override
    public boolean onBackPressed() {
        // In a subcategory of a category listing, back moves up one level instead of leaving.
        // executeSubCategory stores the parent's URL and name at the old level before it
        // increments. For example, picking a child at level 1 stores the parent at key 1 and moves
        // to level 2; back returns to level 1, reloads the URL at key 1 and removes that entry.
        CustomApplication application = CustomApplication.INSTANCE;
        boolean returnValue = false;
        if(mCategoryLevel>1 && !mIsSearchBased){
            // The filters are reset and will not be reused, because the parent listing has its own
            // filter set.
            getBaseActivity().showLoading();
            getBaseActivity().resetFilters();
            mReuseFilters = false;
            // Tells the next product response to restart at page 1 and clear the category options.
            mBackPressedWithSubCat = true;
            mCurrFilters = null;
            mCategoryLevel--;
            mCurrentUrl = mUrlCategoryMap.get(mCategoryLevel);
            mSubCategoryName = mNameCategoryMap.get(mCategoryLevel);
            mUrlCategoryMap.remove(mCategoryLevel);
            mNameCategoryMap.remove(mCategoryLevel);

            // The parent is looked up by name. A category id of "-1" skips the Mabaya request;
            // otherwise its MD5 is passed to the search request as its dependent request.
            Category category = CategoriesTableHelper.getCategoryByName(mSubCategoryName);
            Bundle params = new Bundle();
            BaseRequest mabayaRequest = null;
            if(!category.getId().equals("-1")){
                params.putString(GetMabayaProducts.CATEGORY_ID, category.getId());
                mabayaRequest = MabayaRequestUtils.executeCatalogMabayaRequest(params, mResponseCallback);
            }

            // The parent's first page is requested with 30 items and popularity sort.
            params.putString("productUrl", mCurrentUrl);
            params.putInt("page", 1);
            params.putInt("maxitems", 30);
            params.putInt("sort", ProductsSortConstants.POPULARITY.ordinal());
            params.putString("catalog_title", mSubCategoryName);
            String mabayaMd5 = null;
            if(mabayaRequest!=null){
                mabayaMd5 = mabayaRequest.getMD5();
            }
            RequestManager.newRequest(new SearchRequest())
                    .setParameters(params)
                    .setMD5DependentRequest(mabayaMd5)
                    .setCallback(mResponseCallback).execute();

            returnValue = true;
        }
        else {
            // Outside a subcategory: an open end drawer is closed; otherwise back goes to the base
            // class.
            if(null != getBaseActivity()) {
                if (getBaseActivity().isDrawerOpened(Gravity.END)) {
                    getBaseActivity().closeDrawer(Gravity.END);
                    returnValue = true;
                } else {
                    returnValue = super.onBackPressed();
                }

                NavigationRequest deepLinkRequest = application.getDeepLinkRequest();
                // When the screen was reached from an external URI deep link, the stored request
                // is cleared and the activity finishes, whatever the base returned.
                if (null != deepLinkRequest
                        && deepLinkRequest.getDeepLinkType()
                                          .equals(DeepLinkManager.DeepLinkType.EXTERNAL_URI)
                ) {
                    application.setDeepLinkRequest(null);
                    getBaseActivity().finish();
                    returnValue = true;
                }
            } else{
                hideFilterNoResultsView();
                returnValue = super.onBackPressed();
            }
        }
        // The no-results view is hidden on every back press, even when back was handled above.
        hideFilterNoResultsView();
        return returnValue;
    }

    @Override
    public void sendValuesToFragment(int actionId, Object valueObject) {
        // Any value marks a filtered query for the next resume; the action id and value are not
        // read.
        mExecuteFilter = true;
        // -1 means every page was loaded. The page before the last advance is put back so the next
        // request has a real page number.
        if (mPageNumber == -1) {
            mPageNumber = mPreviousPageNumber;
        }
    }

    /**
     * Empties the extra toolbar so the filter and sort bar is built again on the next resume.
     */
    private void clearExtraAppBar(){
        ((RelativeLayout)getExtraToolBarContainer()).removeAllViews();
    }

    private static void trackSearchActions(
            final Context context,
            TrackingManager.SearchTypes type,
            String query,
            String resultsNumber,
            String elementName
    ) {
        // Each event carries the query and result count. For category searches the query is
        // replaced by the element name. A type not listed sends nothing.
        Bundle bundle = new Bundle();

        bundle.putString("query", query);
        bundle.putString("resultsNumber", resultsNumber);

        switch (type) {
            case GTM_SEARCH_PRODUCTS: {
                TrackingManager.trackEvent(
                        TrackingManager.TrackingEvent.SEARCH_ITEM_PRODUCTS,
                        bundle
                );
                break;
            }
            case GTM_SEARCH_CATEGORIES: {
                bundle.putString("query", elementName);
                TrackingManager.trackEvent(
                        TrackingManager.TrackingEvent.SEARCH_ITEM_CATEGORIES,
                        bundle
                );
                break;
            }
            case GTM_SEARCH_RECENT: {
                TrackingManager.trackEvent(
                        TrackingManager.TrackingEvent.SEARCH_ITEM_RECENT,
                        bundle
                );
                break;
            }
            case GTM_SEARCH_SUGGESTIONS: {
                TrackingManager.trackEvent(
                        TrackingManager.TrackingEvent.SEARCH_ITEM_SUGGESTION,
                        bundle
                );
                break;
            }
        }
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        final Bundle responseBundle = request.getResponseBundle();
        // The handling depends on the event type. mExecuteFilter is cleared after every case,
        // including unknown ones.
        switch (request.getEventType()) {

            case GET_MABAYA_PRODUCTS:
            {
                final GetMabayaProducts getMabayaProductsRequest = (GetMabayaProducts) request;
                final GenericCatalogPage genericCatalogPage =
                        getMabayaProductsRequest.getResponse();

                // The sponsored list is cloned so that a reset can restore it after
                // generateMabayaSubList has consumed items. A success without a page gives none.
                mMabayaProductsList = genericCatalogPage == null ? null : (ArrayList<CatalogProduct>) genericCatalogPage.getProducts();

                if (mMabayaProductsList != null) {
                    // ArrayList.clone is shallow: the copy holds the same product objects.
                    mMabayaProductsListReset = (ArrayList<CatalogProduct>) mMabayaProductsList.clone();
                }
            }
            break;

            case GET_CATEGORIES_EVENT:
            {
                final CatalogCategoriesRequest categoriesRequest = (CatalogCategoriesRequest) request;
                // The tree is kept so later deep-link responses can look up categories by id.
                mCategories =categoriesRequest.getResponse();

                String destinationId = getArguments().getString("destination_category_id");
                // Only a non-empty destination id is searched; the first match, depth first,
                // becomes mCategory.
                if (destinationId != null && !destinationId.isEmpty()) {
                    searchCategoryById(mCategories, destinationId);
                }
                // Getting the products from DeepLinking
                if (mCategory != null) {
                    mCatalogTitle = mCategory.getName();
                    // getCategoryProducts sets the URL and title and requests the first page of
                    // that category.
                    getCategoryProducts(mCategory);
                }
            }
            break;

            case REMOVE_ITEM_FROM_WISHLIST_EVENT:
                final CatalogAdapter removeWishAdapter = (CatalogAdapter) mCatalogGridView.getAdapter();
                // The row comes from the response bundle, the position the request was made with.
                final int removePos = responseBundle.getInt("position");

                if (removeWishAdapter != null) {
                    // The flag is cleared before the item is read, so the cart table gets the
                    // product's new state.
                    removeWishAdapter.setInWishlist(removePos, false);
                    getBaseActivity()
                            .displayInformationMessage(
                                    getString(R.string.STRING_SUCCESSFULLY_REMOVE_FROM_WISHLIST),
                                    false
                            );
                    removeWishAdapter.notifyDataSetChanged();
                    final CatalogProduct product = removeWishAdapter.getItem(removePos);
                    trackRemoveFromWishlist(
                        product,
                        getString(R.string.gtm_wishlist_catalog)
                    );
                    CartTableHelper.setInWishlist(product.getSku(), product.isInWishlist());
                }
            break;

            case ADD_ITEMS_TO_WISHLIST_EVENT:
                // Mirrors the removal case: the adapter flag is set, the grid refreshed, and the
                // local cart table given the product's new state.
                final CatalogAdapter addWishAdapter = (CatalogAdapter) mCatalogGridView.getAdapter();
                final int addPos = responseBundle.getInt("position");
                if (addWishAdapter != null) {
                    addWishAdapter.setInWishlist(addPos, true);
                    getBaseActivity()
                            .displayInformationMessage(
                                    getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST),
                                    false
                            );
                    addWishAdapter.notifyDataSetChanged();
                    final CatalogProduct product = addWishAdapter.getItem(addPos);
                    CartTableHelper.setInWishlist(product.getSku(), product.isInWishlist());
                    trackAddToWishlist(product, getString(R.string.gtm_wishlist_catalog));
                }
            break;

            case GET_PRODUCTS_EVENT:
            {
                Bundle trackingBundle = new Bundle();
                final SearchRequest searchRequest = (SearchRequest) request;
                final GenericCatalogPage genericCatalogPage =  searchRequest.getResponse();

                // The catalog view and load-timing events are tracked only when no page was held
                // before, that is, on the first response.
                if (mCatalogPage == null) {
                    trackingBundle.putString("category", "Catalog"); // Category (Type)
                    trackingBundle.putString("action", "ViewList"); // Action
                    trackingBundle.putLong("value", genericCatalogPage.getTotalProducts()); // Result Size
                    TrackingManager.trackEvent(
                            TrackingManager.TrackingEvent.CATALOG,
                            trackingBundle
                    );
                    trackingBundle.putLong("begin_time", mBeginRequestMillis);
                    trackingBundle.putString("screen_name", mScreenName);
                    TrackingManager.trackTiming(
                            TrackingManager.TrackingScreen.CATALOG,
                            trackingBundle
                    );
                }

                trackingBundle.putInt("pageNumber", mPageNumber );
                trackingBundle.putString("productCategory", mCategoryPath);

                // A response to back from a subcategory restarts at page 1, so the grid is rebuilt
                // and the category options are cleared.
                if (mBackPressedWithSubCat) {
                    mBackPressedWithSubCat = false;
                    mPageNumber = 1;
                    if (mFilterCategories != null) {
                        mFilterCategories.resetFilterOptions();
                    }
                }

                mCatalogPage = genericCatalogPage;
                if (null != mCatalogPage.getProductSellers()) {
                    // Sellers build up across pages, so later rows can still find their seller.
                    mAllSellers.putAll(mCatalogPage.getProductSellers());
                }

                // Track the first skus of the listing
                if (mPageNumber == 1) {
                    trackingBundle = new Bundle();
                    // Builds a list of the first three skus at most. For example, two products A
                    // and B give ["A","B"], and an empty page gives [].
                    String skuList = "[";
                    if (mCatalogPage.getProducts() != null &&
                        !mCatalogPage.getProducts().isEmpty()
                    ) {
                        skuList += "\"" + mCatalogPage.getProducts().get(0).getSku() + "\"";
                    }

                    if (mCatalogPage.getProducts() != null && mCatalogPage.getProducts().size() > 1) {
                        skuList += "," +"\""+ mCatalogPage.getProducts().get(1).getSku()+"\"";
                    }

                    if (mCatalogPage.getProducts() != null && mCatalogPage.getProducts().size() > 2){
                        skuList += "," +"\""+ mCatalogPage.getProducts().get(2).getSku()+"\"";
                    }
                    skuList += "]";
                    trackingBundle.putString("value", skuList);
                    // Tracking the Event "View Listing"
                    TrackingManager.trackEvent(
                            TrackingManager.TrackingEvent.VIEW_LISTING,
                            trackingBundle
                    );
                }

                // When filters are being reused and this is not a deep link, the user's filters
                // replace those in the response and the badge count is redone. A deep link clears
                // its flag once. Otherwise the response's filters become current.
                if (mCurrFilters != null && mReuseFilters) {
                    if (!mFromDeepLink) {
                        mCatalogPage.setFilters(mCurrFilters);
                        calculateFilterCount();
                    } else {
                        mFromDeepLink = false;
                    }
                } else {
                    mCurrFilters = mCatalogPage.getFilters();
                    mFromDeepLink = false;
                }

                // A non-empty result hides any no-results view left from an earlier query.
                if (0 < mCatalogPage.getTotalProducts()) {
                    hideFilterNoResultsView();
                }

                // For a pending add-to-wishlist the page from the response is set before
                // setupProductsPage advances mPageNumber.
                if (responseBundle.getBoolean("add_to_wishlist")) {
                    mPageNumber = responseBundle.getInt("current_page");
                }
                // Extends or rebuilds the grid and then advances mPageNumber, or sets it to -1.
                setupProductsPage();

                mSearchQueryParams = (HashMap<String, String>) responseBundle.getSerializable("query_params");

                // check if we are adding to wishlist
                if (responseBundle.getBoolean("add_to_wishlist")) {
                    final CatalogProduct product = responseBundle.getParcelable("sku");
                    final int position = responseBundle.getInt("position", -1);

                    // The add only runs when the position falls inside this response's products
                    // and the item is not already in the wishlist. The keys are then removed from
                    // the response bundle.
                    if (position != -1 && position < mCatalogPage.getProducts().size()) {
                        if (!mCatalogPage.getProducts().get(position).isInWishlist()) {
                            addToWishlist(product,position,FragmentType.CATALOG);
                        }
                    }
                    responseBundle.remove("sku");
                    responseBundle.remove("add_to_wishlist");

                }
                // Whether the listing is search-based follows the query echoed in the response.
                mIsSearchBased = null != responseBundle.getString("search_query") &&
                                 !responseBundle.getString("search_query").isEmpty();

                // For a deep link the drawer gets the filters and the category is looked up by the
                // page's category id, so the title follows the category found.
                if (mFromDeepLink) {
                    getBaseActivity().updateRightNavigationDrawerInfo(
                            generateRightDrawerInfo(RightDrawerType.FILTERS),
                            this,
                            this
                    );
                    searchCategoryById(mCategories, String.valueOf(mCatalogPage.getCategoryId()));

                    if (mCategory != null) {
                        mCatalogTitle = mCategory.getName();
                    }
                    trackScreenFilterView();
                }else{
                    trackScreenFilterView();
                }
                // Tracking searches
                final Bundle tempBundle = getArguments();
                // A search type is only present in the arguments of listings opened from a search.
                final TrackingManager.SearchTypes searchType = (TrackingManager.SearchTypes) tempBundle.getSerializable("searchType");

                if (searchType != null) {
                    trackSearchActions(
                            getContext(),
                            searchType,
                            mSearchQuery,
                            String.valueOf(genericCatalogPage.getTotalProducts()),
                            genericCatalogPage.getPageName()
                    );

                    // Track the mabaya search visit
                    if (CustomApplication.INSTANCE.getCountry().isMabayaEnabledCatalog()) {
                        trackingBundle.putString("pageType", getString(R.string.gtm_mabaya_widget_search));
                        trackingBundle.putString("query", mSearchQuery);
                        // The URL is the country's base URL, then the response's "url", then "?q="
                        // and the query.
                        trackingBundle.putString("productUrl", CustomApplication.INSTANCE.getCountry().getUrl() + responseBundle.getString("url") +"?q=" + mSearchQuery);
                        TrackingManager.trackEvent(
                                TrackingManager.TrackingEvent.MABAYA_VISIT_SEARCH,
                                trackingBundle
                        );
                    }

                }

                // Inside a subcategory the drawer is refreshed and the title becomes the
                // subcategory. The category button is hidden when the name matches a top-level
                // option of the category filter.
                if (mSubCategoryName != null && !mSubCategoryName.isEmpty()) {
                    getBaseActivity().updateRightNavigationDrawerInfo(
                            generateRightDrawerInfo(RightDrawerType.FILTERS),
                            this,
                            this
                    );
                    getBaseActivity().setTitle(mSubCategoryName);

                    if (checkChildren(mSubCategoryName)){
                        mCategoryFilter.setVisibility(View.GONE);
                    }else{
                        mCategoryFilter.setVisibility(View.VISIBLE);
                    }
                }

                getBaseActivity().hideLoading();
            }
            break;

            default:
            break;
        }
        mExecuteFilter = false;
    }

    private Bundle generateRequestParameters(Bundle arguments) {
        // Builds the product request from the given bundle plus the fragment state: URL, query,
        // page, sort, filters and the pending wishlist data.
        final Bundle filterBundle = new Bundle();

        if (null != arguments) {
            // A URL set by category navigation wins over "catalog_url". mCurrentUrl must not be
            // null here.
            if (!mCurrentUrl.isEmpty()) {
                filterBundle.putString("productUrl", mCurrentUrl);
            } else {
                filterBundle.putString("productUrl", arguments.getString("catalog_url"));
            }
            filterBundle.putBoolean("from_saved_search", arguments.getBoolean("from_saved_search"));
            // && binds tighter than ||: the listing is search-based when the query is non-empty or
            // the explicit flag is true.
            mIsSearchBased = null != arguments.getString("search_query") &&
                             !arguments.getString("search_query").isEmpty()
                             ||arguments.getBoolean("is_search_based");

            if (mIsSearchBased) {
                mSearchQuery = arguments.getString("search_query");
            }
            filterBundle.putString("searchQuery", arguments.getString("search_query"));
            // The page and sort come from the fragment state, not from the bundle.
            filterBundle.putInt("page", mPageNumber );
            filterBundle.putInt("maxitems", 30);
            filterBundle.putInt("sort", mCurrentSortIndex);
            // use_full_path defaults to true unless the bundle has a "from_deep_link" key. For
            // example, deep-link arguments without use_full_path give false.
            filterBundle.putBoolean("use_full_path",
                                    arguments.getBoolean("use_full_path", !arguments
                                            .containsKey("from_deep_link")));
            // Filters are sent only while mHasFilters is true. The page's filters are preferred,
            // and the current filters are sent for a deep link with no page yet.
            if (mCatalogPage != null && mHasFilters) {
                filterBundle.putParcelableArrayList("filters",mCatalogPage.getFilters());
            } else if(mFromDeepLink && mHasFilters){
                filterBundle.putParcelableArrayList("filters",mCurrFilters);
            }
            filterBundle.putBoolean("from_deep_link", arguments.getBoolean("from_deep_link"));
            // followed products (deep link fs) take their page size as itemsPerPage
            filterBundle.putBoolean("following_products", arguments.getBoolean("following_products"));
            if (arguments.containsKey("category_id")) {
                filterBundle.putString("category_id", arguments.getString("category_id"));
            }
            // Free shipping is sent only while the filter is on.
            if (mHasFilters && mFilterFreeShipping != null){
                if (mFilterFreeShipping.getState()) {
                    filterBundle.putParcelable("free_shipping",mFilterFreeShipping);
                }
            }

            refreshFiltersAndSortTextView();
        }

        // Pending add-to-wishlist: the sku, page and position ride on this one request and come
        // back in the response bundle. The flag is then cleared, so only one request carries them.
        if (mAddToWishList) {
            filterBundle.putParcelable("sku", arguments.getParcelable("sku"));
            filterBundle.putInt("current_page", mPageNumber);
            filterBundle.putInt("position", arguments.getInt("position", -1));
            filterBundle.putBoolean("add_to_wishlist", mAddToWishList);

            mAddToWishList = false;
        }

        return filterBundle;
    }

    /**
     * Method called when the event failed.
     * @param baseRequest object representing the request that was made to the API.
     * @return true if we no longer need to notify the observers. Otherwise, return false.
     */
    @Override
    protected boolean onErrorEvent(final BaseRequest baseRequest) {
        // The error is taken as cached when the request was cached or products are already on
        // screen; setHasCache gets that result.
        boolean goBack = false;

        Bundle bundle = baseRequest.getResponseBundle();

        // If the activity or the base class handled the error, nothing else is done.
        if (getBaseActivity().handleErrorResponse(bundle) || super.onErrorEvent(baseRequest)) {
            return true;
        }

        // Products already shown count as cached content
        if (!(goBack = bundle.getBoolean("cached_request"))
                && null != mCatalogPage && null != mCatalogPage.getProducts() && !mCatalogPage.getProducts().isEmpty()) {
            goBack = true;
            bundle.putBoolean("cached_request", true);
        }
        setHasCache(goBack);

        // A failed filter query shows the no-results message, puts back clones of the filters
        // taken before the drawer opened, and redraws the page still held.
        if(mExecuteFilter) {
            getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_FILTER_NO_RESULTS_EXPLANATION_TEXT), true);
            if (mPreviousFilters != null) {
                // Clones keep the snapshot itself unchanged for a later failure.
                mCurrFilters = new ArrayList<Filter>();
                for (Filter filter : mPreviousFilters) {
                    mCurrFilters.add((Filter) filter.clone());
                }
                mCatalogPage.setFilters(mCurrFilters);
                updateFiltersAfterRecovery();
                refreshFiltersAndSortTextView();
            }
            setupProductsPage();
        } else {
            // A failure on a plain load shows the no-results text and passes the response to the
            // activity's error handling.
            getBaseActivity().displayInformationMessage(
                    getString(R.string.STRING_NO_RESULTS_EXPLANATION_TEXT),true);
            getBaseActivity().handleErrorResponse(bundle);
        }
        // With nothing loaded yet, the next resume starts a fresh setup.
        if (null == mCurrentProducts) {
            mIsFirstBoot = true;
        }

        mExecuteFilter = false;
        // Always reports the error as handled.
        return true;
    }

    /************************************************/
    /*
    /* PRIVATE METHODS
    /*
    /************************************************/

    private void showWizard(){
        // Any wizard already shown under "wizard_tag" is dismissed before the new one is shown.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mWizardFragment = new WizardFragment();
        Bundle wiz = new Bundle();
        wiz.putSerializable("wizard_type", WizardFragment.WIZARDS_TYPE.CATALOG_WIZARD);
        mWizardFragment.setArguments(wiz);
        if(getChildFragmentManager().findFragmentByTag("wizard_tag") != null){
            ((WizardFragment) getChildFragmentManager().findFragmentByTag("wizard_tag")).dismiss();
        }
        mWizardFragment.show(ft, "wizard_tag");


    }

    private void trackScreenFilterView() {
        Bundle bundle = new Bundle();
        String filtersAppliedName = "";
        // mPageNumber has already been advanced after a load, so one is taken off. For example,
        // after page 2 mPageNumber is 3 and page 2 is reported. -1 gives -2, which is reported as
        // page 1, and so is the first call.
        int currentPage = mPageNumber - 1;
        if (currentPage < 0 || mFirstTime) {
            currentPage = 1 ;
            mFirstTime = false;
        }

        // Builds "id=value" pairs joined by commas. A non-boolean filter uses its filter string,
        // and a boolean filter that is on uses 1. For example, a filter with id 5 set to "red" and
        // a boolean with id 9 that is on give "5=red,9=1".
        if (mCurrFilters != null) {
            for (Filter filter : mCurrFilters) {
                if(!Filter.TYPE.BOOLEAN.equals(filter.getType())) {
                    String opName = filter.getFilterString();
                    if (!opName.isEmpty()) {
                        // Concat to the previous filter
                        if (!filtersAppliedName.isEmpty() ) {
                            filtersAppliedName += ",";
                        }
                        filtersAppliedName += filter.getId() + "=";
                        filtersAppliedName += opName;
                    }
                }
                else {
                    if (filter.getState()){
                        // A boolean filter adds "id=1", after a comma when it follows another
                        // filter.
                        if (!filtersAppliedName.isEmpty()) {
                            filtersAppliedName += ",";
                        }
                        filtersAppliedName += filter.getId()+"=1";
                    }
                }
            }
        }

        // With filters the screen name takes one of five shapes: a search whose query differs from
        // the title and has no subcategory names the title; a search whose query equals the title
        // names "all"; any other search names the subcategory; a plain listing names the title, or
        // the subcategory when there is one. Each is followed by the page and the filter string.
        if (!filtersAppliedName.isEmpty()) {
            String screenName;
            screenName = mIsSearchBased ? !mSearchQuery.equalsIgnoreCase(mCatalogTitle) && mSubCategoryName.isEmpty() ? getString(R.string.gtm_screen_search) + mSearchQuery + " | " + getString(R.string.gtm_screen_category) + mCatalogTitle +
                    " | " + getString(R.string.gtm_screen_page) + currentPage + " | " + getString(R.string.gtm_screen_filter) + filtersAppliedName : mSearchQuery.equalsIgnoreCase(mCatalogTitle) && mSubCategoryName.isEmpty() ? getString(R.string.gtm_screen_search) + mSearchQuery + " | " + getString(R.string.gtm_screen_category) + getString(R.string.gtm_screen_all) +
                    " | " + getString(R.string.gtm_screen_page) + currentPage + " | " + getString(R.string.gtm_screen_filter) + filtersAppliedName : getString(R.string.gtm_screen_search) + mSearchQuery + " | " + getString(R.string.gtm_screen_category) + mSubCategoryName +
                    " | " + getString(R.string.gtm_screen_page) + currentPage + " | " + getString(R.string.gtm_screen_filter) + filtersAppliedName : mSubCategoryName.isEmpty() ? getString(R.string.gtm_screen_category) + mCatalogTitle +
                    " | " + getString(R.string.gtm_screen_page) + currentPage + " | " + getString(R.string.gtm_screen_filter) + filtersAppliedName : getString(R.string.gtm_screen_category) + mSubCategoryName +
                    " | " + getString(R.string.gtm_screen_page) + currentPage + " | " + getString(R.string.gtm_screen_filter) + filtersAppliedName;

            bundle.putString("screen_name", screenName);

            TrackingManager.trackScreen(TrackingManager.TrackingScreen.CATALOG, bundle);

        } else {
            // Same shapes without the filter part, with the page added after. The screen is only
            // tracked when a title or a subcategory name exists.
            String screenName;
            screenName = mIsSearchBased ? (!mSearchQuery.equalsIgnoreCase(mCatalogTitle) && mSubCategoryName.isEmpty()?
                    getString(R.string.gtm_screen_search) + mSearchQuery + " | " + getString(R.string.gtm_screen_category) + mCatalogTitle :
                    (mSearchQuery.equalsIgnoreCase(mCatalogTitle) && mSubCategoryName.isEmpty()?
                            getString(R.string.gtm_screen_search) + mSearchQuery + " | " + getString(R.string.gtm_screen_category) + getString(R.string.gtm_screen_all): getString(R.string.gtm_screen_search) + mSearchQuery + " | " + getString(R.string.gtm_screen_category) + mSubCategoryName)
            ) : (null != mSubCategoryName && !mSubCategoryName.isEmpty() ?
                    getString(R.string.gtm_screen_category) + mSubCategoryName :
                    getString(R.string.gtm_screen_category) + mCatalogTitle
            );
            screenName += " | " + getString(R.string.gtm_screen_page) + currentPage ;

            // Only track when there is a title to show
            if(mCatalogTitle != null && !mCatalogTitle.isEmpty() || mSubCategoryName!=null && !mSubCategoryName.isEmpty()){
                bundle.putString("screen_name", screenName);
                TrackingManager.trackScreen(TrackingManager.TrackingScreen.CATALOG, bundle);
            }
        }
    }

    public void inflateExtraAppBarContent(){
        // Inflates the filter and sort bar only into an empty container. onPause empties it, so
        // each resume inflates it again and rebinds the three buttons and the title.
        LayoutInflater mInflater = (LayoutInflater) getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeContainer = (RelativeLayout)getExtraToolBarContainer();
        if(relativeContainer.getChildCount() == 0){
            View customLayout = mInflater.inflate(R.layout.catalog_filter_sort_layout,relativeContainer,false);
            relativeContainer.addView(customLayout);
            mFiltersNavButton = (ImageView) relativeContainer.findViewById(R.id.filters_nav_button);
            mFiltersNavButton.setOnClickListener(mClickListener);

            setExtendedToolBarActive(true);
            mSortButton = relativeContainer.findViewById(R.id.sort_button);
            mSortButton.setOnClickListener(mClickListener);
            mCategoryFilter = relativeContainer.findViewById(R.id.category_tree_displayer);
            mCategoryFilter.setOnClickListener(mClickListener);
            getBaseActivity().setTitle(mCatalogTitle);

        }
    }

    private void performInitialSetup() {

        // Cleared first so a later resume does not run the setup again.
        mIsFirstBoot = false;
        final Bundle arguments = getArguments();

        if (null != arguments) {
            getBaseActivity().showLoading(false);

            mScreenName = arguments.getString("fragment_name");

            // Initial products page, if one was given
            mCatalogPage = arguments.getParcelable("catalog_product_page");

            // The Mabaya list handed in is copied so it can be refilled after
            // generateMabayaSubList removes from it.
            if (arguments.containsKey("mabaya_catalog_products")) {
                mMabayaProductsList = arguments.getParcelableArrayList("mabaya_catalog_products");
                if (mMabayaProductsList != null) {
                    mMabayaProductsListReset = (ArrayList<CatalogProduct>) mMabayaProductsList.clone();
                }
            }
            mCategoryPath = arguments.getString("category_tree");
            // Query parameters from the arguments are only used when none were restored.
            if (arguments.containsKey("query_params") && mSearchQueryParams.isEmpty()) {
                mSearchQueryParams = (HashMap<String, String>) arguments.getSerializable("query_params");
            }
            mIsSearchBased = null != arguments.getString("search_query") && !arguments.getString("search_query").isEmpty();
            if (null == mCategoryPath) {
                mCategoryPath = "";
            }

            if (null == mCatalogPage) {
                // Dispatch a request to the API
                getMoreProducts();
            } else {

                // A page handed in through the arguments is shown at once. A search listing also
                // tracks the search term and result count.
                if (mIsSearchBased) {
                    mSearchQuery = arguments.getString("search_query");
                    Log.d(TAG," ----- TRACK SEARCH ----");
                    Bundle trackingBundle = new Bundle();
                    trackingBundle.putString("searchTerm",mSearchQuery);
                    trackingBundle.putString("resultsNumber", String.valueOf(mCatalogPage.getTotalProducts()));
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.RT_SEARCH,trackingBundle);
                }

                setupProductsPage();
                final Bundle trackingBundle = new Bundle();
                trackingBundle.putString("category", "Catalog");
                trackingBundle.putString("action", "ViewList");
                trackingBundle.putLong("value", mCatalogPage.getTotalProducts());

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.CATALOG,trackingBundle);
                // The timing event reports page 0 for a page that came in through the arguments.
                trackingBundle.putInt("pageNumber", 0 );
                trackingBundle.putString("productCategory", mCategoryPath);
                trackingBundle.putLong("begin_time", mBeginRequestMillis);
                trackingBundle.putString("screen_name", mScreenName);
                TrackingManager.trackTiming(
                        TrackingManager.TrackingScreen.CATALOG,
                        trackingBundle
                );
                getBaseActivity().hideLoading();

            }
        }

    }

    /**
     * Category tree filled by the GET_CATEGORIES_EVENT response and searched by
     * searchCategoryById; empty until then.
     */
    ArrayList<Category> mCategories = new ArrayList<>();
    /**
     * Category-tree button in the extra bar. It is hidden when the current title or subcategory
     * matches a top-level category option.
     */
    private View mCategoryFilter;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        Log.d(TAG, "ON CREATE VIEW " + savedInstanceState);
        super.onCreateView(inflater, container, savedInstanceState);

        final Bundle arguments = getArguments();

        // Registers this fragment with the sort and category sheets.
        setSortListener(this);
        setFilterCategoryListener(this);

        // The "from_deep_link" key decides the deep-link flag here; onResume reads other keys for
        // it later.
        mFromDeepLink = arguments.getBoolean("from_deep_link");

        mUseHomepageBox = arguments.getBoolean("show_homepage_box");
        mHideOverflow = mUseHomepageBox || arguments.getBoolean("hide_overflowmenu");

        final View view = inflater.inflate(R.layout.catalog_fragment_layout,
                                           container,
                                           false);

        mCatalogGridView = (RecyclerView) view.findViewById(R.id.catalog_product_grid);
        mCatalogGridView.setFocusable(false);
        // Every row gets the same SpacesItemDecoration(0, 6).
        mCatalogGridView.addItemDecoration(new SpacesItemDecoration(0, 6));
        mFilterNoResultsErrorView = view.findViewById(R.id.filter_no_results_error_view_layout);

        if (null != savedInstanceState) {
            // The filter snapshot and page are restored here as well as in onCreate, so a failed
            // filter query after rotation can still bring filters back.
            if (savedInstanceState.containsKey("previous_filter")) {
                mPreviousFilters = savedInstanceState.getParcelableArrayList("previous_filter");
            }
            if (savedInstanceState.containsKey("current_page")) {
                mPageNumber = savedInstanceState.getInt("current_page", 1);
            }
        }

        // The sort sheet is built up front; the sort click only builds it when it is still null.
        initializeSortSheet();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager is only set by setAdapter, so on a fresh view this is skipped; after
        // a rebuild the FAB follows the first visible row.
        if (null != mCatalogGridView && null != mCatalogGridView.getLayoutManager()) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) mCatalogGridView.getLayoutManager();
            final int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
            showOrHideFabWhenScrolling(firstVisibleItemPosition);
        }

        getBaseActivity().configureToolbarView();

        SharedPreferences preferences = getBaseActivity().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        // The wizard is shown whenever the preference is absent or true.
        if (preferences.getBoolean("catalog_tips_key_3", true)) {
            showWizard();
        }

        // A rebuilt view reusing an adapter needs the item click listener attached again.
        if (mCatalogGridView.getAdapter() != null) {
            ((CatalogAdapter)mCatalogGridView.getAdapter()).setOnClickListener(mOnItemClickListener);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The page-dependent keys are saved only when a page is held; onCreate restores them only
        // when the page key is present.
        if (null != mCatalogPage) {
            outState.putParcelable("catalog_product_page", mCatalogPage);
            outState.putParcelableArrayList("filter", mCatalogPage.getFilters());

            // If the field is null, the grid is looked up in the activity so the top row can still
            // be saved.
            if(null == mCatalogGridView && null != getBaseActivity()) {
                mCatalogGridView = (RecyclerView) getBaseActivity()
                        .findViewById(R.id.catalog_product_grid);
            }

            if (null != mCatalogGridView && null != mCatalogGridView.getLayoutManager()) {
                outState.putInt("catalog_current_top",
                        ((GridLayoutManager) mCatalogGridView.getLayoutManager())
                                .findFirstVisibleItemPosition());
            }
            // The filter structure is built before saving, so a category filter exists to save.
            if (!mCatalogPage.isFiltersSetup()) {
                setupFiltersStructure();
            }
            if (null != mFilterFreeShipping) {
                outState.putParcelable("filter_free_shipping",mFilterFreeShipping);
            }
            if (null != mFilterCategories) {
                outState.putParcelable("filter_categories",mFilterCategories);
                outState.putString("selected_category", mSubCategoryName);
            }
            if (null != mPreviousFilters) {
                outState.putParcelableArrayList("previous_filter",mPreviousFilters);
            }
            if (null != mCurrFilters) {
                outState.putParcelableArrayList("curr_filters",mCurrFilters);
            }
        }
        // These keys are written even without a page; onCreate only reads them when the page key
        // is present.
        outState.putInt("product_sort_order", mCurrentSortIndex);
        outState.putParcelableArrayList("current_products", (ArrayList)mCurrentProducts);
        outState.putInt("current_page", mPageNumber);
        outState.putBoolean("is_search_based", mIsSearchBased);
        outState.putString("search_query", mSearchQuery);
        outState.putSerializable("query_params", mSearchQueryParams);
        outState.putInt("current_scroll_position", mFirstVisiblePosition);

        super.onSaveInstanceState(outState);
    }

    /************************************************/
    /*
    /* NAVIGATION METHODS
    /*
    /************************************************/

    private void onActionMenuItemFilterSelected() {
        // Called by the no-results "edit filter" button. Building the filter arguments also takes
        // a new filter snapshot. Without filters a toast tells the user there are none.
        getBaseActivity().closeSearch();
        if (null != mCatalogPage && null != mCatalogPage.getFilters()) {
            final Bundle arguments = createArgsForFilterFragment();

            if (null != getArguments()) {
                arguments.putString("productUrl", getArguments().getString("catalog_url"));
            }
        } else {
            Toast.makeText(getBaseActivity().getApplicationContext(),
                    R.string.STRING_FILTER_EMPTY,
                    Toast.LENGTH_LONG).show();
        }
    }

    private Bundle createArgsForFilterFragment(){
        // Builds the drawer's filter arguments. As side effects it sets up the filter structure
        // and replaces mPreviousFilters with clones of the page's filters, so a failed query
        // restores the state from the last time the drawer was filled.
        Bundle args = new Bundle();
        if (null != mCatalogPage) {
            if (!mCatalogPage.isFiltersSetup()) {
                setupFiltersStructure();
            }
            args.putParcelableArrayList("filter", mCatalogPage.getFilters());
            if (null != mFilterFreeShipping) {
                args.putParcelable("filter_free_shipping",mFilterFreeShipping);
            }
            if (mCatalogPage.getFilters() != null){
                mPreviousFilters = new ArrayList<Filter>();
                for (Filter filter : mCatalogPage.getFilters()) {
                        mPreviousFilters.add((Filter) filter.clone());
                }
            }
        }
        final Bundle arguments = getArguments();
        if(arguments != null) {
            // The URL set by category navigation is preferred over the original "catalog_url".
            if (!mCurrentUrl.isEmpty()) {
                args.putString("catalog_url", mCurrentUrl);
            } else {
                args.putString("catalog_url", arguments.getString("catalog_url"));
            }
        }

        return args;
    }

    private void setupFiltersStructure() {
        // Needs a non-null mCatalogPage. When filters are reused the existing category filter is
        // kept; otherwise it is split out of the page's filters again.
        ArrayList<Filter> filters = mCatalogPage.getFilters();
        if (!mReuseFilters) {
            mFilterCategories = FilterUtils.separateCategoriesFilters(filters);
        }
        // Marked as set up so callers that check isFiltersSetup do not repeat this work.
        mCatalogPage.setFiltersSetup(true);
        initalizeCategoriesSheet();

    }

    private void updateFiltersAfterRecovery() {
        // After a failed filter query, LIST filters with three options or fewer are flagged to
        // appear on the spinner. For example, three options are flagged and four are not. Filters
        // with null options are skipped.
        ArrayList<Filter> newFilters = mCatalogPage.getFilters();

            for (int i = 0; i < newFilters.size(); ++i) {

                Filter newFilter = newFilters.get(i);
                ArrayList<FilterOption> options = newFilter.getFilterOptions();

                if (newFilter.getType() == Filter.TYPE.LIST && options != null && options.size() <= 3) {

                    String allOptionName = getBaseActivity().getApplicationContext().getString(
                            R.string.STRING_FILTER_PREFIX_ALL,
                            newFilter.getName());
                    FilterOption fo = new FilterOption();
                    fo.setName(allOptionName);
                    newFilter.setAppearsOnSpinner(true);

                }
            }
    }

    /**
     * Set which products should be displayed on mabaya first position
     * @param products The products that may be selected
     * @param isFirstPage Indicates if it is the first page of the products
     */
    private void setMabayaProducts(ArrayList<CatalogProduct> products, boolean isFirstPage){

        // First page: when there are Mabaya products they lead, with the page's products added
        // after them, and that passed list becomes mCurrentProducts. For example, 2 of them and 30
        // page products give 32 rows with the two first. Otherwise the page's own list becomes
        // mCurrentProducts.
        if (isFirstPage) {

            if (!products.isEmpty()) {
                mCurrentProducts = products;
                mCurrentProducts.addAll(mCatalogPage.getProducts());
            } else {
                mCurrentProducts = mCatalogPage.getProducts();
            }

        } else{
            // Later pages only add the Mabaya products here; the caller then adds the page's
            // products.
            if (!products.isEmpty()){
                mCurrentProducts.addAll(products);
            }
        }

    }

    /**
     * Método que realiza o set dos adapter dos itens do catalog ou filters ou da seleção
     *
     * @param columns
     *            A quantidade de colunas ou 1 para uma coluna
     * @param isFirstPage
     *            Boolean que indica se é o primeiro page de produtos
     */
    private void setAdapter(final int columns, final boolean isFirstPage, final ArrayList<CatalogProduct> mabayaProducts) {
        // Does nothing unless the grid exists and the held page has products.
        if (null != mCatalogGridView &&
            null != mCatalogPage &&
            null != mCatalogPage.getProducts() &&
            !mCatalogPage.getProducts().isEmpty()
        ) {
            mCatalogAdapter = (CatalogAdapter) mCatalogGridView.getAdapter();

            final DisplayMetrics metrics = new DisplayMetrics();
            getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final int screenWidth = metrics.widthPixels;

            // The layout manager is created once. Tablets take the column count from resources;
            // phones use the given count.
            if (null == mCatalogGridView.getLayoutManager()) {
                final GridLayoutManager layoutManager;
                if (getBaseActivity().isTablet()) {
                    layoutManager = new GridLayoutManager(
                            getBaseActivity(),
                            columns == 2 ?
                                    getResources().getInteger(R.integer.catalog_grid_num_columns)
                                    :
                                    getResources().getInteger(R.integer.catalog_list_num_columns)
                    );
                } else {
                    layoutManager = new GridLayoutManager(getBaseActivity(), columns);
                }

                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(final int position) {
                        int numberSpans = 1;

                        // View types 3 and 4 take the full row
                        switch (mCatalogAdapter.getItemViewType(position)) {
                            case 3:
                            case 4: {
                                // Full-row items span every column, which is 2 on phones and the
                                // grid column count on tablets.
                                numberSpans = getBaseActivity().isTablet()
                                        ? getResources()
                                            .getInteger(R.integer.catalog_grid_num_columns)
                                        :
                                        2;
                                break;
                            }
                        }
                        return numberSpans;
                    }
                });

                mCatalogGridView.setLayoutManager(layoutManager);
                mCatalogGridView.setVerticalScrollBarEnabled(true);
            }

            // Once every page is loaded (-1), the page's results are replaced by the whole growing
            // list.
            if (null != mCurrentProducts && mPageNumber == -1) {
                mCatalogPage.setResults(mCurrentProducts);
            }

            // Appending: the existing adapter is kept and the Mabaya items and then the page's
            // products are added. For example, page 2 with 30 products and no extras takes 30 rows
            // to 60.
            if (mCatalogAdapter != null && !isFirstPage) {
                setMabayaProducts(mabayaProducts, false);
                mCurrentProducts.addAll(mCatalogPage.getProducts());
            } else {
                // Rebuilding: the list is reset on a first page or when there is none; otherwise
                // the stored list is reused, as on a redraw with mPageNumber -1.
                if (null == mCurrentProducts || isFirstPage) {
                    setMabayaProducts(mabayaProducts, true);
                    if(mCatalogPage.getProductSellers() != null){
                        mAllSellers.putAll(mCatalogPage.getProductSellers());
                    }
                }
                mProdImpressionsList = new ArrayList<>();

                // Each image gets an equal share of the screen width, e.g. 1080 / 2 = 540 pixels.
                final int imageWidth = screenWidth/columns;
                // The new adapter shows the growing list with a header row, a bottom loader and
                // the shared seller map, and records impressions into a new list.
                mCatalogAdapter = new CatalogAdapter.Builder(getBaseActivity().getApplicationContext())
                        .withLayoutId(R.layout.catalog_grid_item)
                        .withDataset(mCurrentProducts)
                        .withTotalProducts(mCatalogPage.getTotalProducts())
                        .withImpressions((ArrayList<ProductImpression>) mProdImpressionsList)
                        .hasActions(false)
                        .withSellerMap(mAllSellers)
                        .withNumberOfColumns(columns)
                        .withImageWidth(imageWidth)
                        .withElementClickListener(mOnItemClickListener)
                        .withMenuId(R.menu.menu_shop)
                        .withBottomLoading(true)
                        .withHeaderView(true)
                        .withFragmentType(FragmentType.CATALOG)
                        .build();
                if (mCatalogAdapter != null) {
                    mCatalogAdapter.setFiltersCounter(calculateFilterCount());
                }

                mCatalogGridView.setAdapter(mCatalogAdapter);
                //For the initial setup the listeners must set after
                ((CatalogAdapter)mCatalogGridView.getAdapter()).setOnClickListener(mOnItemClickListener);
            }


            // With every page loaded, the bottom loader row is removed.
            if (null != mCurrentProducts && mPageNumber == -1 && mCatalogGridView.getAdapter() != null) {
                ((CatalogAdapter) mCatalogGridView.getAdapter()).setBottomLoading(false);
            }

            // The refresh is posted so it runs after the current layout pass.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mCatalogGridView.getAdapter().notifyDataSetChanged();
                }
            });

            mCatalogGridView.setVisibility(View.VISIBLE);
            // Drop the focus so the list does not jump back to the top
            mCatalogGridView.clearFocus();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    //To ensure that, if already scrolled down in the list, wont jump again to the top after rotation
                    if(mCurrentScrollPosition!=0 && ((GridLayoutManager)mCatalogGridView.getLayoutManager()).findFirstVisibleItemPosition() < mCurrentScrollPosition) {
                        mCatalogGridView.scrollToPosition(mCurrentScrollPosition);
                    }
                }
            });
        }
    }

    /**
     * Sorts the items of the catalog and also does the tracking for sorting.
     * @param sortIndex sorting value
     * @param sortName name of sort for tracking purposes
     */
    private void sortProducts(final int sortIndex, String sortName) {
        // Tracks the sort, then restarts from page 1 with an empty list. The click listener is
        // dropped until the new adapter attaches it again.
        Bundle trackingBundle = new Bundle();
        trackingBundle.putString("category", "Catalog");
        trackingBundle.putString("action", "Sort");
        trackingBundle.putString("label", sortName);
        trackingBundle.putString("sortType", sortName);

        TrackingManager.trackEvent(
                TrackingManager.TrackingEvent.CATALOG_SORT,
                trackingBundle
        );

        mCurrentSortIndex = sortIndex;
        mPageNumber = 1;
        if (null != mCurrentProducts) {
            mCurrentProducts.clear();
        }
        if (mCatalogGridView.getAdapter() != null) {
            ((CatalogAdapter)mCatalogGridView.getAdapter()).setOnClickListener(null);
        }

        // The filter structure is built before the reload when it has not been built yet.
        if (null != mCatalogPage && !mCatalogPage.isFiltersSetup()) {
            setupFiltersStructure();
        }
        getMoreProducts();
    }

    /**
     * Sets the title of the screen
     */
    private void setTitle() {
        // The title comes from, in order: the "catalog_title" argument, the search query, the
        // followed-sellers text when "set_title" is present, and the page name. After that, a
        // subcategory wins, then a stored mCatalogTitle, then the title found here.
        String title = "";
        final Bundle arguments = getArguments();
        if (arguments.containsKey("catalog_title")) {
            title = arguments.getString("catalog_title");
        } else if (mIsSearchBased) {
            title = mSearchQuery;
        } else if (arguments.containsKey("set_title")) {
            title = getString(R.string.STRING_FOLLOWED_SELLERS_PRODUCTS);
        } else if(null != mCatalogPage && null != mCatalogPage.getPageName()) {
            title = mCatalogPage.getPageName();
        }
        if(null == mCatalogTitle) {
            mCatalogTitle = "";
        }

        if (null != mSubCategoryName && !mSubCategoryName.isEmpty()) {
            getBaseActivity().setTitle(mSubCategoryName);
            mCatalogTitle = mSubCategoryName;
        }else {
            if (!mCatalogTitle.isEmpty()) {
                getBaseActivity().setTitle(mCatalogTitle);
            } else if (null != title && !title.isEmpty()) {
                getBaseActivity().setTitle(title);
                mCatalogTitle = title;
            }
        }


        // The category button is hidden when the final title names a top-level category option.
        if (checkChildren(mCatalogTitle)){
            mCategoryFilter.setVisibility(View.GONE);
        }else{
            mCategoryFilter.setVisibility(View.VISIBLE);
        }
    }

    private int calculateFilterCount(){

        // Counts active filters: one for each boolean filter that is on, one for each non-empty
        // filter string, and one for free shipping when it is on. For example, one list filter set
        // to "red" plus free shipping on gives 2.
        int result = 0;
        if(mCurrFilters != null){
            for(Filter filter : mCurrFilters){
                if(filter != null){
                String opName = filter.getFilterString();
                    if (Filter.TYPE.BOOLEAN.equals(filter.getType())){
                    if(filter.getState()){
                        result++;
                    }
                }
                    if (!opName.equals("")) {
                        result ++;
                    }
                }
            }

        }
        if(mFilterFreeShipping != null){
            if(mFilterFreeShipping.getState()){
                result ++;
            }
        }

        // The count also sets mHasFilters and the button's selected state, so calling it has side
        // effects.
        if (result == 0) {
            mHasFilters= false;
            mFiltersNavButton.setSelected(false);
        } else {
            mHasFilters= true;
            mFiltersNavButton.setSelected(true);
        }

        return result;
    }

    private void setupProductsPage() {

        if (null != mCatalogPage) {
            // Pages hold 30 products. For example, with 75 in total, page 2 covers 60 < 75 and had
            // 30 items, so the next page is 3. Page 3 covers 90 ≥ 75, so mPageNumber becomes -1
            // and the loader is removed.
            int totalProductsFromCatalog = mCatalogPage.getTotalProducts();
            int currentCountOfProducts = mPageNumber * 30;

            if (!mCatalogPage.isFiltersSetup()) {
                setupFiltersStructure();
            }

            final boolean isFirstPage = (mPageNumber == 1) ? true : false;

            // The drawer gets filter data only on the first page, and only when the page has
            // filters.
            if (isFirstPage && null != mCatalogPage.getFilters() && !mCatalogPage.getFilters().isEmpty()) {
                getBaseActivity().updateRightNavigationDrawerInfo(generateRightDrawerInfo(RightDrawerType.FILTERS), CatalogFragment.this, this);
            }
            setAdapter(mNumberColumns, isFirstPage,generateMabayaSubList());
            // Saved before advancing so sendValuesToFragment can undo a -1.
            mPreviousPageNumber = mPageNumber;
            // A page with fewer than 30 products also ends the paging, even when the total says
            // more exist.
            if (totalProductsFromCatalog > currentCountOfProducts &&
                    mCatalogPage.getProducts().size() >= 30) {
                mPageNumber++;
            } else {
                mPageNumber = -1;
                if (mCatalogGridView.getAdapter() != null) {
                    ((CatalogAdapter)mCatalogGridView.getAdapter()).setBottomLoading(false);
                }
            }

            // Clears the flag the base class sets while a page is loading.
            mIsLoadingMore = false;
        }
    }

    /**
     * @return mabaya products sublist.
     */
    protected ArrayList<CatalogProduct> generateMabayaSubList() {
        // Only used while no filter and no sort is active. Takes up to 2 items on phones, or 3 on
        // tablets, from the end of the list and removes them. For example, [A,B,C,D] on a phone
        // gives [D,C] and leaves [A,B]. Each call takes more, until the list is refilled from its
        // copy.
        ArrayList<CatalogProduct> prodList = new ArrayList<CatalogProduct>();
        if (!mHasFilters && !mHasSorting && mMabayaProductsList != null && !mMabayaProductsList.isEmpty()) {
            int size = mMabayaProductsList.size();
            int numberElements = getBaseActivity().isTablet() ? 3 : 2;
            int minIndex = 0;
            if (size >= numberElements){
              minIndex = size - numberElements;
            }
            while (--size >= minIndex && size >= 0) {
                prodList.add(mMabayaProductsList.remove(size));
            }

        }

        return prodList;
    }

    private void showFilterNoResultsView() {
        // The grid is swapped for the no-results view. Its edit button opens the filters again.
        getBaseActivity().hideGenericErrorView();
        mCatalogGridView.setVisibility(View.GONE);
        mFilterNoResultsErrorView.setVisibility(View.VISIBLE);
        View mTryAgainButton = mFilterNoResultsErrorView
                .findViewById(R.id.filter_no_results_error_view_layout_edit_filter_button);
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CatalogFragment.this.onActionMenuItemFilterSelected();
            }
        });

    }
    private void hideFilterNoResultsView() {
        // Puts the grid back in place of the no-results view.
        mFilterNoResultsErrorView.setVisibility(View.GONE);
        mCatalogGridView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Bundle generateBundleForLogin(final int position, final Bundle bundle) {
        // Adds the listing state to the base login bundle: screen name, path, sort, free shipping,
        // page and position. The page and product list are removed from it.
        super.generateBundleForLogin(position, bundle);
        bundle.putString("fragment_name", mScreenName);
        bundle.putString("category_tree", mCategoryPath);
        bundle.putInt("product_sort_order", mCurrentSortIndex);
        bundle.putParcelable("filter_free_shipping", mFilterFreeShipping);
        bundle.putBoolean("next_step", true);
        bundle.putInt("current_page", mPageNumber);
        bundle.putInt("position", position);
        bundle.putBoolean("builder", true);
        bundle.putBoolean("make_wishlist_request", true);
        bundle.remove("catalog_product_page");
        bundle.remove("current_products");
        return bundle;
    }

    private Bundle generateRightDrawerInfo(RightDrawerType type) {
        // Starts from the filter arguments, which also takes a new filter snapshot, and adds the
        // title, total, query, sort index and drawer type. The total is left out when no page is
        // held.
        Bundle bundle = new Bundle(createArgsForFilterFragment());
        bundle.putString("right_drawer_title", mCatalogTitle);
        if (mCatalogPage != null) {
            bundle.putInt("right_drawer_products_amount", mCatalogPage.getTotalProducts());
        }
        bundle.putString("search_query", mSearchQuery);
        bundle.putInt("right_drawer_sort_index", mCurrentSortIndex);
        bundle.putSerializable("right_drawer_type", type);
        return bundle;
    }

    @Override
    public void onFilterApplied() {
        // Filters are reused, so the next response keeps the user's choices instead of the
        // response's own.
        mHasFilters= true;
        mReuseFilters = true;
        int filterCount = calculateFilterCount();

        if (mCatalogGridView != null) {
            CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
            if (adapter != null) {
                adapter.setFiltersCounter(filterCount);
            }
        }

        // With all filters cleared, the Mabaya list is refilled from its copy so it can lead the
        // first page again.
        if (filterCount == 0 && mMabayaProductsListReset!=null) {
            // return the original list
            mMabayaProductsList = (ArrayList<CatalogProduct>) mMabayaProductsListReset.clone();
        }

        // Restarts from page 1 with an empty list and no click listener, then reloads with the new
        // filters.
        mPageNumber = 1;
        if (null != mCurrentProducts) {
            mCurrentProducts.clear();
        }
        if (mCatalogGridView.getAdapter() != null) {
            ((CatalogAdapter) mCatalogGridView.getAdapter()).setOnClickListener(null);
        }
        if (null != mCatalogPage && !mCatalogPage.isFiltersSetup()) {
            setupFiltersStructure();
        }
        getMoreProducts();
    }

    private void openRightDrawer(RightDrawerType type) {
        // The drawer content is rebuilt each time, so it shows the current filters, sort and
        // totals.
        getBaseActivity().updateRightNavigationDrawerInfo(generateRightDrawerInfo(type), this, this);
        openDrawer(GravityCompat.END);
    }

    @Override
    public void executeSubCategory(String url,String subCategoryName) {
        final Bundle categoryBundle = new Bundle();
        // Needs a held page. The filters are reset and not reused, because the child category has
        // its own set.
        mPageNumber = 1;
        getBaseActivity().resetFilters();
        mCatalogPage.setFiltersSetup(false);
        mReuseFilters = false;

        Category category = CategoriesTableHelper.getCategoryByName(subCategoryName);

        // Stores where to return to at the current level: the current URL and subcategory, else
        // the passed category, else the original arguments. Then the level goes up by one.
        if(!mCurrentUrl.isEmpty()){
            mUrlCategoryMap.put(mCategoryLevel,mCurrentUrl);
            mNameCategoryMap.put(mCategoryLevel,mSubCategoryName);
        }else{
            if(mCategory!=null){
                mUrlCategoryMap.put(mCategoryLevel,mCategory.getApiUrl());
                mNameCategoryMap.put(mCategoryLevel,mCategory.getName());
            } else{
                mUrlCategoryMap.put(mCategoryLevel,getArguments().getString("catalog_url"));
                mNameCategoryMap.put(mCategoryLevel,getArguments().getString("catalog_title"));
            }
        }
        mCategoryLevel++;

        // Choosing the category already shown only closes the drawer and undoes the pushed
        // level.
        if(!url.equals(mCurrentUrl)) {
            mCurrentUrl = url;
            mSubCategoryName = subCategoryName;
            categoryBundle.putString("catalog_url", url);
            categoryBundle.putBoolean("fixed_listing", false);
            categoryBundle.putBoolean("categories_catalog", true);
            if (mIsSearchBased) {
                categoryBundle.putString("search_query", mSearchQuery);
            }

            getBaseActivity().showLoading();
            if (null != category) {
                categoryBundle.putString("category_id", category.getId());
            }
            // The request is built from the child's bundle rather than the fragment arguments; the
            // category id is added when the name was found.
            executeSearchRequest(generateRequestParameters(categoryBundle), true);
        }else{
            mCategoryLevel--;
            mUrlCategoryMap.remove(mCategoryLevel);
            mNameCategoryMap.remove(mCategoryLevel);
            getBaseActivity().closeDrawer(Gravity.END);
        }
    }

    @Override
    protected void getMoreProducts(Bundle bundle) {
        // The given bundle is not used; the parameters are always built again from the fragment
        // arguments.
        super.getMoreProducts(generateRequestParameters(getArguments()));
    }

    private void getCategoryProducts(Category category) {
        // Loads the category's first page by popularity. Setting mCurrentUrl makes
        // generateRequestParameters use the category's URL.
        Bundle bundle = new Bundle();

        if (null != category) {
            bundle.putString("catalog_url", category.getApiUrl());
            bundle.putInt("page", 1);
            bundle.putInt("maxitems", 30);
            bundle.putInt("sort", ProductsSortConstants.POPULARITY.ordinal());
            bundle.putString("catalog_title", category.getName());
            bundle.putBoolean("use_full_path", true);
            getBaseActivity().showLoading(false);
            mCurrentUrl = category.getApiUrl();
            mCatalogTitle = category.getName();
            getBaseActivity().showLoading();
            executeSearchRequest(generateRequestParameters(bundle), true);
        }
    }

    private void searchCategoryById(ArrayList<Category> categories, String id) {
        // Depth-first search. The first match sets mCategory and stops that level, and child lists
        // are only searched while mCategory is still null.
        for (Category category : categories) {
            if (category.getId().equals(id)) {
                mCategory = category;
                return;
            }

            if (category.getHasChildren() && mCategory == null) {
                searchCategoryById(category.getChildren(),id);
            }
        }
    }

    @Override
    public void onSortSelected(Object caller, int value) {
        // Maps indexes 0 to 7 to tracking names; any other index leaves the name empty.
        String sort = "";
        if(value==0){
            sort = "price_desc";
        }else if (value ==1){
            sort = "price_asc";
        }else if (value ==2){
            sort = "popularity_desc";
        }else if(value==3){
            sort = "latest_asc";
        }else if(value==4){
            sort = "time_left_asc";
        }else if(value==5){
            sort = "discount_percentage";
        }else if(value==6){
            sort = "discount_amout";
        }else if(value==7){
            sort = "distance";
        }
        // A negative index only updates the sorting flag below and does not reload.
        if (value >= 0) {
            getBaseActivity().showLoading(false);
            sortProducts(value, sort);
        }

        // Any sort except popularity turns off the Mabaya items. Popularity turns them back on and
        // refills the list from its copy.
        if (!sort.equals("popularity_desc")) {
            mHasSorting = true;
        }else{
            if (mMabayaProductsListReset!=null) {
                mMabayaProductsList = (ArrayList<CatalogProduct>) mMabayaProductsListReset.clone();
            }
            mHasSorting = false;
        }
    }

    @Override
    public void onFilterSelected(Object caller, int value) {}

    private boolean checkChildren(String name){
        // Case-insensitive match against the category filter's top-level options; false when there
        // is no category filter.
        boolean result = false;
        if(mFilterCategories != null) {
            for (FilterOption parent : mFilterCategories.getFilterOptions()) {
                if (parent.getName().equalsIgnoreCase(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // ClickListeners
    final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Routes the three extra-bar buttons. Sort and category clicks go through
            // ViewUtils.disableClickFor1Second, and each sheet is built on first use.
            int id = v.getId();
            if(id == R.id.filters_nav_button) {
                openRightDrawer(RightDrawerType.FILTERS);
            } else if(id == R.id.sort_button) {
                ViewUtils.disableClickFor1Second(v);
                if (mSortSheet==null){
                    initializeSortSheet();
                }
                mSortSheet.show(getFragmentManager(), "sort_bottom_sheet");
            } else if (id == R.id.category_tree_displayer) {
                ViewUtils.disableClickFor1Second(v);
                if (mCategoriesSheet == null){
                    initalizeCategoriesSheet();
                }
                mCategoriesSheet.show(getFragmentManager(), "category_filter_sheet");
            }
        }
    };

    /**
     * First visible row saved in onPause and the instance state; onResume scrolls back to it when
     * it is not 0.
     */
    private int mFirstVisiblePosition = 0;

    private final UserProfileFragment.IUserProfileClick mOnItemClickListener = new UserProfileFragment.IUserProfileClick() {
        @Override
        public void onClickListener(int position) {
            // The adapter has a header row, so grid positions are one ahead of the list. Position
            // 0 is the header and is ignored.
            final int correctPosition = position - 1;

            if (null != mCurrentProducts && !mCurrentProducts.isEmpty() && correctPosition >= 0) {
                final CatalogProduct product = mCurrentProducts.get(correctPosition);
                // The product gets its seller from the shared seller map before it is tracked and
                // sent on.
                product.setProductSeller(mAllSellers.get(product.getSellerScreenName()));
                if (mIsSearchBased) {
                    GTMTracker.pushProductClick("Search", product,null,null);

                    // Track mabaya click position in search
                    if (!product.getMabayaAdInfo().isEmpty()) {
                        trackMabayaProductClick(product, CatalogFragment.this.getString(R.string.gtm_mabaya_widget_search));
                    }
                }else if (mCatalogPage!=null){
                    GTMTracker.pushProductClick("Category: ", product, String.valueOf(mCatalogPage.getCategoryId()),String.valueOf(mCatalogPage.getCategoryId()));

                    // Track mabaya click position in catalog
                    if (!product.getMabayaAdInfo().isEmpty()) {
                        trackMabayaProductClick(product, CatalogFragment.this.getString(R.string.gtm_mabaya_widget_catalog));
                    }
                }

                // Product details get the whole loaded list, URL, page number, total and request
                // parameters, along with the clicked position.
                final Bundle bundle = new Bundle();
                bundle.putParcelable("product_key", product);
                bundle.putString("category_tree", mCategoryPath);
                if (mCategory!=null){
                    bundle.putParcelable("category", mCategory);
                }
                bundle.putParcelableArrayList("products_list_key",
                        (ArrayList<CatalogProduct>) mCurrentProducts);
                bundle.putString("products_list_url_key", mCurrentUrl);
                bundle.putSerializable("seller_list", mAllSellers);
                bundle.putInt("max_page_items_key", 30);
                bundle.putInt("total_products_key", mCatalogPage.getTotalProducts());
                bundle.putInt("scroll_position_key", correctPosition);
                bundle.putInt("came_from_key", ProductDetailsViewPagerFragment.Source.CAME_FROM_CATALOG.ordinal());
                bundle.putInt("page_number", mPageNumber);
                bundle.putParcelable("request_parameters_key", generateRequestParameters(getArguments()));

                ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS_VIEW_PAGER)
                        .setParameters(bundle)
                        .addToBackstack()
                        .show(getBaseActivity());
            }
        }
    };

    /**
     * Empty at the top level. A non-empty value drives the title, the screen names and the
     * category button.
     */
    private String mSubCategoryName = "";

    /**
     * When true, the filters the user chose survive the next response, and setupFiltersStructure
     * keeps the existing category filter.
     */
    private boolean mReuseFilters = false;

    /**
     * Keyed by level: the entry at level n holds the URL of the listing left when moving to level
     * n + 1. The next map holds its name.
     */
    private final HashMap<Integer, String> mUrlCategoryMap = new HashMap<Integer, String>();

    private final HashMap<Integer, String> mNameCategoryMap = new HashMap<Integer, String>();
    /**
     * Level 1 is the listing first opened. Going up is only possible above it.
     */
    private int mCategoryLevel = 1;

}
