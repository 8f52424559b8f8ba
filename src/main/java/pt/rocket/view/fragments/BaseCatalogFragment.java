/*
 * Shared base for catalog grid screens: it ties a RecyclerView grid to paging, a back-to-top
 * floating button, wishlist add and remove, filter tracking, and the sort and sub-category bottom
 * sheets. Scrolling drives most of it. The scroll listener asks for the next page when the last
 * visible item nears the end, and it swaps between the FAB menu and the single back-to-top button.
 * Requests go through RequestManager with the inherited mResponseCallback, so results come back
 * through onSuccessEvent and onErrorEvent. Subclasses must assign mCatalogGridView before
 * onViewCreated runs, and must supply mCatalogPage and mPageNumber for paging to work.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddWishlistRequest;
import pt.rocket.framework.requests.CustomerRemoveWishlistRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.interfaces.ICategoryCommunicator;
import pt.rocket.view.interfaces.ISortCommunicator;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterOption;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.BaseProduct;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Implements the adapter's wishlist callbacks so grid cells can add or remove a product; guests
 * are sent to login first.
 */
public class BaseCatalogFragment extends BaseFragment implements CatalogAdapter.IWishListManagement {

    /**
     * Set to true by getMoreProducts when a next page is requested; while it is true, the scroll
     * listener asks for no further page.
     */
    protected boolean mIsLoadingMore = false;
    /**
     * Page to fetch next; getMoreProducts only fetches when it is positive.
     */
    protected int mPageNumber;
    /**
     * The catalog grid. Its layout manager is cast to GridLayoutManager in several places, so it
     * must use one.
     */
    protected RecyclerView mCatalogGridView;

    protected List<CatalogProduct> mCurrentProducts;

    /**
     * Set together with mPageNumber by setupScrollToPosition.
     */
    protected int mCurrentScrollPosition;

    protected AppBarLayout mAppBarLayout;

    // Current CatalogPage, the object returned from the response
    protected GenericCatalogPage mCatalogPage;

    /**
     * Used to indicate that this fragment is the Home box one so it doesn't load more products
     */
    protected boolean mUseHomepageBox = false;
    protected boolean mFromDeepLink = false;
    /**
     * Whether this catalog is search based
     */
    protected boolean mIsSearchBased = false;
    protected boolean mAddToWishList = false;
    /**
     * Current filter applied to this search
     */
    protected ArrayList<Filter> mCurrFilters = null;
    /**
     * Free shipping filter
     */
    protected Filter mFilterFreeShipping = null;
    /**
     * Boolean indicating if this catalog has filters
     */
    protected boolean mHasFilters = false;
    /**
     * Boolean indicating if this catalog allows for sorting
     */
    protected boolean mHasSorting = false;

    protected String mCurrentUrl = "";

    protected String mSearchQuery = "";

    /**
     * Ordinal of the selected sort. It starts at popularity and is replaced by the index returned
     * from the sort sheet.
     */
    protected int mCurrentSortIndex = ProductsSortConstants.POPULARITY.ordinal();

    protected String mScreenName = "";

    /**
     * indicates if we're moving to the top of the list
     */
    protected boolean mMovingToTop = false;

    /**
     * HashMap containing all ProductSeller of one item
     */
    protected HashMap<String, ProductSeller> mAllSellers = new HashMap<>();
    protected List<ProductImpression> mProdImpressionsList;
    protected Filter mFilterCategories = null;
    /**
     * Built by initializeSortSheet and initalizeCategoriesSheet; mListener dismisses whichever one
     * is visible when a sheet closes.
     */
    CustomBottomSheet mCategoriesSheet, mSortSheet;
    /**
     * Built by initSortOptions; each entry's id is its position, written as a string.
     */
    ArrayList<GenericObject> mSortOptions;
    /**
     * Receivers notified from mListener.onClosed; both may stay null, and each call is guarded.
     */
    ISortCommunicator mISortListener;
    ICategoryCommunicator mCategoryCommunicator;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBeginRequestMillis = System.currentTimeMillis();
        // Without this, onCreateOptionsMenu is not called and the search action would stay hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the inherited menu containing the search action, since the item is used
        // without a null check.
        MenuItem item = menu.findItem(R.id.action_search_screen);
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_search_screen) {
            // Adds the search screen to the back stack, so going back returns to this catalog.
            ScreenManager.newScreen(FragmentType.SEARCH_CATEGORIES)
                    .addToBackstack().show(getBaseActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overwrites onViewCreated in  {@link BaseFragment}, sets the system up to use a FAB Menu and
     * sets the actions for its elements.
     *
     * @param view               View created in onViewCreated.
     * @param savedInstanceState Bundle with the current instance state. May be null.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The FAB menu is enabled before it is given its sub-buttons and the single back-to-top
        // button.
        setHasFABMenuEnabled(true);

        super.setFloatingActionsMenuOptions(generateFabMenuSubButtons());

        int iconResource = R.drawable.ic_backtop_floating;
        final int singleFabColor = 0xFFE0E0E0;
        final int singleFabColorPressed = 0xFFE0E0E0;

        // Registers the single button that replaces the menu once the grid leaves the top, and
        // scrolls the grid back up when tapped.
        super.setSingleFabInsteadOfMenu(0, iconResource, singleFabColor, singleFabColorPressed, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GridLayoutManager layoutManager = (GridLayoutManager) (mCatalogGridView.getLayoutManager());
                if (layoutManager != null) {
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisible > 20) {
                        // Jump close to the top first so the smooth scroll stays short
                        mCatalogGridView.scrollToPosition(20);
                    }
                    // Read by the delayed check below; it stays true only while this scroll to the
                    // top is pending.
                    mMovingToTop = true;

                    mCatalogGridView.smoothScrollToPosition(0);

                    if (mAppBarLayout != null) {
                        // Expands the app bar with animation, so the header shows again along with
                        // the first item.
                        mAppBarLayout.setExpanded(true, true);
                    }

                    // After 250 ms, if the first visible item is still past 0 and the flag is
                    // still set, the smooth scroll is replaced by an instant jump. For example,
                    // with firstVisible at 3, the flag is cleared, position 0 is shown, and
                    // "catalog_current_top" is removed from the arguments.
                    mCatalogGridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int topPos = 0;
                            int firstVisible = layoutManager.findFirstVisibleItemPosition();
                            if (topPos < firstVisible && mMovingToTop) {
                                mMovingToTop = false;
                                mCatalogGridView.scrollToPosition(0);
                                // clear the saved top position
                                Bundle b = getArguments();
                                if (b != null) {
                                    b.remove("catalog_current_top");
                                }
                            }
                        }
                    }, 250);
                }
            }
        }, null);

        // Attaches the paging and FAB listener; mCatalogGridView must already be non-null here.
        mCatalogGridView.addOnScrollListener(mOnScrollListener);

    }

    protected void getMoreProducts() {
        // Delegates with an empty Bundle as the request parameters.
        getMoreProducts(new Bundle());
    }

    /**
     * If there's a next page, get more products
     */
    protected void getMoreProducts(Bundle bundle) {
        // Only a positive page number triggers a request. A value of -1, 0 or any other
        // non-positive page ends paging, and only the loading indicator is hidden.
        if (mPageNumber != -1 && mPageNumber > 0) {
            // Homepage-box catalogs never send the request, yet mIsLoadingMore is still set, which
            // stops the scroll listener from calling again.
            if (!mUseHomepageBox) {
                executeSearchRequest(bundle, false);
            }

            mIsLoadingMore = true;
        } else {
            getBaseActivity().hideLoading();
        }
    }

    //=========================================================================//
    //           SCROLLING COMPORTMENT CONTROL METHODS                         //
    //=========================================================================//

    protected void showOrHideFabWhenScrolling(int currentGridPosition) {
        // When the first visible position is anything but 0, the single back-to-top button
        // replaces the menu; at position 0 the menu comes back.
        if (currentGridPosition != 0) {
            if (!getBaseActivity().isFabSingleVisible()) {
                activateFabScrollButton();
            }
        } else {
            // The swap back runs when the menu is hidden or the single button is still showing.
            if (!getBaseActivity().isFABMenuVisible() || getBaseActivity().isFabSingleVisible()) {
                deactivateFabScrollButton();
            }
        }
    }

    protected void activateFabScrollButton() {
        getBaseActivity().hideFABMenuAnimation();
        getBaseActivity().showFabSingleAnimation();
    }

    protected void deactivateFabScrollButton() {
        getBaseActivity().hideFabSingleAnimation();
        getBaseActivity().showFABMenuAnimation();
    }

    /**
     * Execute a new catalog page request.
     *
     * @param bundle   Params to use in this new request
     * @param isNeeded Defines if a new request is needed(cache mechanism)
     */
    protected void executeSearchRequest(final Bundle bundle, final boolean isNeeded) {
        // Stays null unless the extra category request is sent; when it is sent, its MD5 is passed
        // to the search as a dependency.
        BaseRequest requestMD5 = null;
        if (isNeeded) {

            Bundle params = new Bundle();

            String categoryId = bundle.getString("category_id");

            // A category id of "-1" skips the extra request.
            if (!categoryId.equals("-1")) {
                params.putString(GetMabayaProducts.CATEGORY_ID, categoryId);
                requestMD5 = MabayaRequestUtils.executeCatalogMabayaRequest(params, mResponseCallback);
            }

        }
        // Closes the filter drawer
        getBaseActivity().closeDrawer(Gravity.END);

        // The search always runs with the caller's bundle as its parameters, whether or not the
        // extra request was sent; its result arrives through mResponseCallback.
        RequestManager.newRequest(new SearchRequest()).setParameters(bundle)
                .setMD5DependentRequest(requestMD5 != null ? requestMD5.getMD5() : null)
                .setCallback(mResponseCallback).execute();

    }

    /**
     * Refresh filters to the current state of this catalog page. If they haven't been set yet set
     * them.
     */
    protected void refreshFiltersAndSortTextView() {
        Bundle args = getArguments();
        // On the first call, with neither filters nor a page loaded, the filters, the
        // free-shipping filter and the page are read from the fragment arguments. Later calls only
        // fill missing filters from the loaded page.
        if (mCurrFilters == null && mCatalogPage == null) {
            mCurrFilters = args.getParcelableArrayList("filter");
            mFilterFreeShipping = args.getParcelable("filter_free_shipping");

            if (mCatalogPage == null) {
                mCatalogPage = args.getParcelable("catalog_product_page");
            } else {
                if (mCurrFilters != null) {
                    mCatalogPage.setFilters(mCurrFilters);
                }
            }
        } else if (mCurrFilters == null) {
            mCurrFilters = mCatalogPage.getFilters();
        }

        // Tracking filter
        trackingFilters();
    }

    protected void trackingFilters() {
        // Nothing is tracked while the fragment UI is inactive.
        if (isFragmentUIActive()) {
            if (mCurrFilters != null) {
                for (Filter filter : mCurrFilters) {
                    if (filter != null) {
                        String selectedFilterString = filter.getFilterString();

                        // Filters with an empty selection string are skipped. For the rest, "--"
                        // becomes "_" in the label only; for example, "red--blue" becomes
                        // "red_blue", while optionName keeps the raw string.
                        if (selectedFilterString.isEmpty()) {
                            // this filter was not set
                            continue;
                        } else {
                            selectedFilterString = selectedFilterString.replace("--", "_");
                        }

                        Bundle tracking = new Bundle();
                        String categoryString = "Filter";
                        tracking.putString("category", categoryString);
                        tracking.putString("action", filter.getName());
                        tracking.putString("label", selectedFilterString);
                        tracking.putString("filterName", filter.getName());
                        tracking.putString("optionName", filter.getFilterString());
                        TrackingManager.trackEvent(TrackingManager.TrackingEvent.FILTERS_APPLIED, tracking);
                    }
                }
                // free shipping filter
                if (mFilterFreeShipping != null && mFilterFreeShipping.getState()) {
                    Bundle tracking = new Bundle();
                    tracking.putString("optionName", String.valueOf(mFilterFreeShipping.getState()));
                    tracking.putString("filterName", mFilterFreeShipping.getName());
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.FILTERS_APPLIED, tracking);
                }
            }

        }

    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        boolean handled = false;
        // Only the two wishlist failures are handled. A message is shown and the adapter is
        // refreshed so the cells redraw from their data; every other event returns false.
        switch (request.getEventType()) {
            case REMOVE_ITEM_FROM_WISHLIST_EVENT:
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_FAILED_REMOVE_FROM_WISHLIST), true);
                mCatalogGridView.getAdapter().notifyDataSetChanged();
                handled = true;
                break;
            case ADD_ITEMS_TO_WISHLIST_EVENT:
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_FAILED_ADD_TO_WISHLIST), true);
                mCatalogGridView.getAdapter().notifyDataSetChanged();
                handled = true;
                break;
        }
        return handled;
    }

    public void addToWishlist(BaseProduct product, int position, FragmentType targetScreen) {
        // Logged-in users send the request directly, with the sku in form_data and the grid
        // position alongside it.
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            Bundle params = new Bundle();
            ContentValues values = new ContentValues();
            values.put("sku", product.getSku());
            params.putParcelable("form_data", values);
            params.putInt("position", position);
            RequestManager.newRequest(new CustomerAddWishlistRequest()).setParameters(params)
                    .setCallback(mResponseCallback).execute();
        } else {
            // A guest gets a copy of this fragment's arguments plus the title and product, so the
            // fragment's own arguments stay unchanged. The registration step support is told to
            // continue to targetScreen with that bundle after login.
            Bundle bundle = generateBundleForLogin(position, new Bundle(getArguments()));
            bundle.putParcelable("sku", product);
            CustomApplication.INSTANCE.getRegistrationStepSupport()
                    .setNextStepType(targetScreen);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            // redirect to Login screen
            ScreenManager.newScreen(FragmentType.LOGIN)
                    .setParameters(bundle)
                    .show(getBaseActivity());
        }
    }

    /**
     * Mirrors addToWishlist but sends a remove request; the guest path also marks the bundle as a
     * removal.
     */
    public void removeFromWishlist(BaseProduct product, int position, FragmentType targetScreen) {

        if (CustomApplication.INSTANCE.isLoggedIn()) {
            Bundle params = new Bundle();
            ContentValues values = new ContentValues();
            values.put("sku", product.getSku());
            params.putParcelable("form_data", values);
            params.putInt("position", position);
            RequestManager.newRequest(new CustomerRemoveWishlistRequest()).setParameters(params)
                    .setCallback(mResponseCallback).execute();
        } else {
            Bundle bundle = generateBundleForLogin(position, new Bundle(getArguments()));
            bundle.putParcelable("sku", product);
            bundle.putBoolean("remove_from_wishlist", true);
            CustomApplication.INSTANCE.getRegistrationStepSupport()
                    .setNextStepType(targetScreen);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            // redirect to Login screen
            ScreenManager.newScreen(FragmentType.LOGIN)
                    .setParameters(bundle)
                    .show(getBaseActivity());
        }
    }

    /**
     * Only stores where to restore the grid and which page to fetch next; it does not scroll.
     */
    public void setupScrollToPosition(int position, int page) {
        mCurrentScrollPosition = position;
        mPageNumber = page;
    }

    protected Bundle generateBundleForLogin(int position, Bundle newBundle) {

        // Adds the current action bar title under "title" when both the activity and the title
        // exist; otherwise the bundle is returned unchanged.
        if (getBaseActivity() != null
                && getBaseActivity().getActionBarTitle() != null) {
            newBundle.putString("title",
                    getBaseActivity().getActionBarTitle());
        }
        return newBundle;
    }

    // ======================================================================
    // AppBar - Scroll Listener
    // ======================================================================

    protected final RecyclerView.OnScrollListener mOnScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // More products load when the last visible position passes itemCount - 10. For
                    // example, with 40 items that means position 31 or later, as long as the page
                    // reports more total products than it holds and no load is pending.
                    if (lastVisiblePosition > (recyclerView.getLayoutManager().getItemCount() - 10)) {
                        // Fetch only if there is a catalog page with more products to load
                        if (mCatalogPage != null && !mIsLoadingMore
                                && mCatalogPage.getTotalProducts() > mCatalogPage.getProducts().size()) {
                            getMoreProducts();
                        }
                    }
                    // Runs on every scroll event to keep the FAB state in step with the first
                    // visible position.
                    showOrHideFabWhenScrolling(((GridLayoutManager) mCatalogGridView.getLayoutManager()).findFirstVisibleItemPosition());
                }
            };

    /**
     * With a null product only pageName is sent; otherwise the sku, the special price and the
     * product object are added.
     */
    protected static void trackAddToWishlist(CatalogProduct product, String page) {
        Bundle bundle = new Bundle();
        bundle.putString("pageName", page);
        if (product != null) {
            bundle.putString("listingID", product.getSku());
            bundle.putDouble("value", product.getSpecialPrice());
            bundle.putParcelable("product_object", product);
        }

        TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST, bundle);
    }

    /**
     * Sends the same fields as the add event, without the product object.
     */
    protected static void trackRemoveFromWishlist(CatalogProduct product, String page) {
        Bundle bundle = new Bundle();
        if (product != null) {
            bundle.putString("listingID", product.getSku());
            bundle.putDouble("value", product.getSpecialPrice());
        }
        bundle.putString("pageName", page);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST, bundle);
    }

    // ======================================================================
    // BottomSheets Communicator
    // ======================================================================

    protected void setSortListener(ISortCommunicator sortCommunicator) {
        this.mISortListener = sortCommunicator;
    }

    protected void setFilterCategoryListener(ICategoryCommunicator categoryCommunicator) {
        this.mCategoryCommunicator = categoryCommunicator;
    }

    /**
     * Shared by both sheets. On close, it applies the choice named by the sheet-type key, then
     * dismisses any visible sheet and hides the keyboard. Without that key, only the dismissal and
     * keyboard steps run.
     */
    private final ClosableSlidingLayout.SlideListener mListener = new ClosableSlidingLayout.SlideListener() {
        @Override
        public void onOpened() {
        }

        @Override
        public void onClosed(Bundle args) {
            if (args != null && args.containsKey("right_drawer_sheet_type")) {
                CustomBottomSheet.SheetType type = (CustomBottomSheet.SheetType) args.getSerializable("right_drawer_sheet_type");
                switch (type) {
                    case SORT:
                        // Stores the chosen index and writes it back into the sort sheet, so the
                        // sheet reopens with that selection; listeners receive null as their first
                        // argument.
                        mCurrentSortIndex = args.getInt("right_drawer_sort_index");
                        updateSort(args);
                        if (mISortListener != null) {
                            mISortListener.onSortSelected(null, mCurrentSortIndex);
                        }
                        break;
                    case FILTER:
                        // Shows loading, then hands the option's url and name to the category
                        // communicator when one is set.
                        getBaseActivity().showLoading();
                        FilterOption option = args.getParcelable("right_drawer_filter_option");
                        if (null != mCategoryCommunicator) {
                            mCategoryCommunicator.executeSubCategory(option.getUrl(), option.getName());
                        }
                        break;
                }
            }
            if (mSortSheet != null && mSortSheet.isVisible()) {
                mSortSheet.dismiss();
            }
            if (mCategoriesSheet != null && mCategoriesSheet.isVisible()) {
                mCategoriesSheet.dismiss();
            }
            getBaseActivity().hideSoftKeyboard();
        }
    };

    /**
     * Rebuilds the options each time, so the labels follow the current resources and country, then
     * creates the sheet with the current selection.
     */
    protected void initializeSortSheet() {
        initSortOptions();
        Bundle bundle = new Bundle();
        bundle.putInt("right_drawer_sort_index", mCurrentSortIndex);
        bundle.putParcelableArrayList("right_drawer_sort_list", mSortOptions);
        mSortSheet = CustomBottomSheet.newInstance(getBaseActivity().getApplicationContext(), CustomBottomSheet.SheetType.SORT, bundle, mListener);
    }

    protected void initalizeCategoriesSheet() {
        Bundle bundle = new Bundle();
        // Passes mFilterCategories as it stands, which may still be null, under "filter".
        bundle.putParcelable("filter", mFilterCategories);
        bundle.putString("title_key", getString(R.string.STRING_SELECT_SUBCATEGORY));
        mCategoriesSheet = CustomBottomSheet.newInstance(getBaseActivity().getApplicationContext(), CustomBottomSheet.SheetType.FILTER, bundle, mListener);
    }

    /**
     * Called only after a sort choice and uses mSortSheet directly, so initializeSortSheet must
     * have run first.
     */
    private void updateSort(Bundle args) {
        if (args != null) {
            args.putParcelableArrayList("right_drawer_sort_list", mSortOptions);
            args.putInt("right_drawer_sort_index", mCurrentSortIndex);
            mSortSheet.setSheetBundle(args);
        }
    }

    /**
     * Ids 0 to 5 are always added. Id 6 needs a country and puts its currency symbol in the label,
     * and id 7 also needs geolocation enabled. That gives 6, 7 or 8 options.
     */
    private void initSortOptions() {
        mSortOptions = new ArrayList<>();
        mSortOptions.add(new GenericObject("0", getResources().getString(
                R.string.STRING_CATALOG_SORT_HIGHESTPRICE)));
        mSortOptions.add(new GenericObject("1", getResources().getString(
                R.string.STRING_CATALOG_SORT_LOWESTPRICE)));
        mSortOptions.add(new GenericObject("2", getResources().getString(
                R.string.STRING_CATALOG_SORT_POPULARITY)));
        mSortOptions.add(new GenericObject("3", getResources().getString(
                R.string.STRING_CATALOG_SORT_LATEST)));
        mSortOptions.add(new GenericObject("4", getResources().getString(
                R.string.STRING_CATALOG_SORT_ENDINGSOON)));
        mSortOptions.add(new GenericObject("5", getResources().getString(
                R.string.STRING_CATALOG_DISCOUNT_HIGHEST_PERCENTAGE)));
        if (CustomApplication.INSTANCE.getCountry() != null) {
            mSortOptions.add(new GenericObject("6", String.format(getResources().getString(
                    R.string.STRING_CATALOG_DISCOUNT_HIGHEST_AMOUNT), CustomApplication.INSTANCE.getCountry().getCurrencySymbol())));
            if (CustomApplication.INSTANCE.getCountry().isGeolocationEnabled()) {
                mSortOptions.add(new GenericObject("7", getResources().getString(
                        R.string.STRING_CATALOG_DISTANCE)));
            }
        }
    }
}
