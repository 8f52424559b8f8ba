/*
 * Shows a paged grid of catalog products for a seller or for the signed-in customer, fetched from
 * a product list URL and reloaded when sort or filter choices change. onCreateView reads saved
 * state and fragment arguments to settle the URL, the page size and whether this is a seller shop.
 * onResume then either rebuilds the grid from restored products or asks for page 1 through
 * getCustomerListings. Each SearchRequest answer reaches onSuccessEvent, which stores the catalog
 * page, reports page 1 to the parent fragment or the static seller-shop callback, and hands off to
 * setupProductsPage and setAdapter to show the products and move mPageNumber on, or set it to -1
 * after the last page. Sort choices from the bottom sheet and filter choices from the right drawer
 * both reset mPageNumber to 1 and request again, and in a seller shop the scroll listener asks for
 * the next page near the end of the list.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddWishlistRequest;
import pt.rocket.framework.requests.CustomerListingRequest;
import pt.rocket.framework.requests.CustomerRemoveWishlistRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.interfaces.ISortCommunicator;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.BaseProduct;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.FilterUtils;
import pt.rocket.view.utils.RightDrawerType;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 *
 * User profile products fragment.
 *
 */
public class UserProfileProductsFragment extends BaseCatalogTemplate {

    /**
     * Column count on phones; tablets read theirs from a resource instead.
     */
    private final int mNumberColumns = 2;
    /**
     * Static, so it is shared by every instance; it receives the page-1 catalog only when no
     * parent fragment was found.
     */
    public static SellerShopFragment.ISellerShopCallback mISellerShopCallback = null;
    /**
     * Found by tag in onCreateView; it receives the page-1 catalog, null on an empty or failed
     * load, and the current filters after a filter change.
     */
    private BaseFragment mParentFragment;

    private RecyclerView mCatalogGridView;
    /**
     * Grid index of the last tapped product; setAdapter scrolls back to it 750 ms after a rebuild.
     */
    private int mCurrentScrollPosition;
    
    private View mLoading;
    private View mNoProductsView;
    private RelativeLayout mProductsContainer;

    /**
     * Sent as "productUrl" with each search; while it is null, getCustomerListings shows the empty
     * state instead of loading.
     */
    private String mProductListUrl = null;
    private String mSellerScreenName = null;

    /**
     * Recreated each time a new adapter is built and filled through the adapter; pushed to GTM in
     * onPause.
     */
    private List<ProductImpression> mListProdImpressions;
    /**
     * The same list is handed to the adapter as its dataset, so products appended here show in the
     * grid after a notify.
     */
    private List<CatalogProduct> mCurrentProducts;
    /**
     * Page size sent as "maxitems"; it is static, so the value 10 set by a non-shop instance stays
     * for every later instance in the process.
     */
    private static int sMaxPageItems = 30;
    /**
     * Next page to request: 1 means start over and -1 means every page is loaded, which
     * getCustomerListings treats as nothing to fetch.
     */
    private Integer mPageNumber = 1;
    private boolean mIsCurrentUser;
    private GenericCatalogPage mCatalogPage;
    private boolean mHasSavedInstance = false; // Indicates if it is coming from a saved instance state
    private boolean mIsSellerShop = false;

    /**
     * Value of mPageNumber at the last product tap, compared in the delayed scroll-restore
     * runnable.
     */
    private int mLoadedPage = 1;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore step in onCreateView.
     */
    private static final String KEY_SAVED_STATE = "key_saved_state";
    private static final String KEY_CURRENT_PRODUCTS = "key_current_products";
    private static final String KEY_CURRENT_PAGE = "key_current_page";
    private static final String KEY_STATE_PRODUCT_URL = "key_state_product_url";
    private static final String KEY_CURRENT_CATALOG = "key_current_catalog";

    private Filter mFilterFreeShipping = null;

    private Filter mFilterCategories = null;
    /**
     * While false, mCurrFilters is not sent with searches even when it is set.
     */
    private boolean mHasFilters = false;

    private View mExtraBarView;
    private View mExtraBarViewContainer;
    private ImageView mFiltersNavButton;

    private ArrayList<Filter> mCurrFilters = null;
    /**
     * Filled in createArgsForFilterFragment with clones of the page filters, so later changes to
     * those filters leave this copy as it was.
     */
    private ArrayList<Filter> mPreviousFilters = null;

    /**
     * Set to this fragment in onCreateView; the sort sheet's close handler forwards the chosen
     * index through it.
     */
    ISortCommunicator mISortListener;

    /**
     * The index of each entry equals the sort position that onSortSelected maps to a tracking
     * label.
     */
    ArrayList<GenericObject> mSortOptions;

    private static final String RIGHT_DRAWER_SORT_LIST = "right_drawer_sort_list";
    private static final String RIGHT_DRAWER_SORT_INDEX = "right_drawer_sort_index";
    CustomBottomSheet mSortSheet;
    /**
     * Sort index sent as "sort" with each search; it starts at the POPULARITY ordinal.
     */
    private int mCurrentIndex = ProductsSortConstants.POPULARITY.ordinal();
    /**
     * True from the moment a search is sent until setupProductsPage handles a non-empty result;
     * the scroll listener checks it so it does not fire a second request for the same page.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Collects the sellers of every loaded page, so the adapter's seller map also covers products
     * from earlier pages.
     */
    private HashMap<String, ProductSeller> mAllSellers = new HashMap<>();


    public UserProfileProductsFragment() {
        super(true,true,false);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_PROFILE_PRODUCTS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The sort sheet's close handler calls onSortSelected through this field, so it must be
        // set before any sort is chosen.
        mISortListener = this;
        View result = inflater.inflate(R.layout.user_profile_products_layout, container, false);

        mNoProductsView = result.findViewById(R.id.profile_products_no_products_container);

        Button exploreButton = (Button) result.findViewById(R.id.profile_products_explore_button);
        exploreButton.setOnClickListener(mOnClickListener);

        // Container for the user products
        mProductsContainer = (RelativeLayout) result.findViewById(R.id.profile_products_container);

        mCatalogGridView = (RecyclerView) result.findViewById(R.id.profile_products_grid);
        // Tablets take their column count from a resource; phones use the fixed two columns.
        if(getBaseActivity().isTablet()){
            setRecyclerView(mCatalogGridView, getResources().getInteger(R.integer.catalog_grid_num_columns));
        }else{
            setRecyclerView(mCatalogGridView, mNumberColumns);
        }

        // A non-null state means the view is being recreated; mHasSavedInstance then tells
        // onResume to rebuild the grid from the restored products rather than fetch them again.
        if (savedInstanceState != null) {
            mCurrentProducts = savedInstanceState.getParcelableArrayList(KEY_CURRENT_PRODUCTS);
            mPageNumber = savedInstanceState.getInt(KEY_CURRENT_PAGE);
            mHasSavedInstance = savedInstanceState.getBoolean(KEY_SAVED_STATE);
            mProductListUrl = savedInstanceState.getString(KEY_STATE_PRODUCT_URL);
            mCatalogPage = savedInstanceState.getParcelable(KEY_CURRENT_CATALOG);

        }
        mCatalogGridView.addItemDecoration(new SpacesItemDecoration(6));

        mCatalogGridView.setTag(1);
        Bundle args = getArguments();

        // The parent is looked up by a tag made of its fragment type plus the "unique_md5_key"
        // argument, except for a seller-shop parent, which is tagged by its type alone.
        if (args != null) {
            mSellerScreenName = args.getString("seller_screen_name");
            FragmentType fragmentType = (FragmentType) args.getSerializable("parent_fragment");
            if (fragmentType != null) {
                if(fragmentType != FragmentType.SELLER_SHOP) {
                    this.mParentFragment = (BaseFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(fragmentType + args.getString("unique_md5_key"));
                } else {
                    this.mParentFragment = (BaseFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(fragmentType.toString());
                }
            }

            if (args.containsKey("seller_shop")) {
                mIsSellerShop = args.getBoolean("seller_shop");
            }

            // When "parent_fragment" is present it overrides the "seller_shop" flag read just
            // above: only a SELLER_SHOP parent makes this a shop.
            if (args.containsKey("parent_fragment")) {
                mIsSellerShop = args.getSerializable("parent_fragment").equals(FragmentType.SELLER_SHOP);
            }

            // Filters passed in are marked active, so the first search already carries them.
            if (args.containsKey("filter")) {
                mCurrFilters = args.getParcelableArrayList("filter");
                mHasFilters = true;
            }
            
        }

        // Only a seller shop pages on scroll; other screens take their URL from the arguments and
        // load 10 items per page.
        if(mIsSellerShop) {
            mCatalogGridView.addOnScrollListener(mOnScrollChangedListener);
        } 
        else {
            mProductListUrl = args.getString("products_url");
            sMaxPageItems = 10;
        }


        // Fallback to the signed-in customer's own seller URL when no URL was set and that URL is
        // non-empty.
        if(mProductListUrl == null && CustomApplication.CUSTOMER != null && CustomApplication.CUSTOMER.getSeller() != null && CustomApplication.CUSTOMER.getSeller().getSellerUrl() != null && !CustomApplication.CUSTOMER.getSeller().getSellerUrl().isEmpty()) {
            mProductListUrl = CustomApplication.CUSTOMER.getSeller().getSellerUrl();
        }

        // UI
        this.mIsCurrentUser = (mSellerScreenName == null) || ( (CustomApplication.CUSTOMER != null) && mSellerScreenName.equals( CustomApplication.CUSTOMER.getScreenName()) );

        // mIsCurrentUser, set just above, is true when no seller name was given or it equals the
        // signed-in customer's screen name; for another user the second empty-state line and the
        // explore button are hidden.
        if(!mIsCurrentUser) {
            TextView noProductsText2 = (TextView) result.findViewById(R.id.profile_products_empty_text2);
            noProductsText2.setVisibility(View.GONE);

            TextView exploreButtonView = (TextView) result.findViewById(R.id.profile_products_explore_button);
            exploreButtonView.setVisibility(View.GONE);

            // The first shop opened stores its URL app-wide while that stored URL is empty; from
            // then on the stored URL is used, even when the arguments carry a different
            // "products_url".
            if(mIsSellerShop) {
                if (args.containsKey("products_url") && CustomApplication.getCurrentProductUrl().isEmpty()) {
                    mProductListUrl = args.getString("products_url");
                    CustomApplication.setCurrentProductUrl(mProductListUrl);
                } else {
                    mProductListUrl = CustomApplication.getCurrentProductUrl();
                }
            }
        } else {
            // On the customer's own profile the empty state uses the no-listings texts; the
            // explore button is hidden in both branches.
            TextView noProductsText = (TextView) result.findViewById(R.id.profile_products_empty_text);
            noProductsText.setText(getString(R.string.STRING_NO_LISTINGS));

            TextView noProductsText2 = (TextView) result.findViewById(R.id.profile_products_empty_text2);
            noProductsText2.setText(getString(R.string.STRING_NO_LISTINGS_2));

            TextView exploreButtonView = (TextView) result.findViewById(R.id.profile_products_explore_button);
            exploreButtonView.setVisibility(View.GONE);

        }

        // These views must be found before setupFilterViews, which reads the filter and sort
        // buttons from mExtraBarView.
        mExtraBarView = result.findViewById(R.id.filter_sort);
        mExtraBarViewContainer = result.findViewById(R.id.filter_sort_container);


        setupFilterViews();

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isDetached()) {
            Log.d(TAG, " ---> RESUME FRAGMENT ---> Get Information ");
            getBaseActivity().hideSoftKeyboard();

            // A missing adapter means either a first start or a recreated view; otherwise the grid
            // already holds its products and nothing is reloaded.
            if (null == mCatalogGridView.getAdapter() ) {
                if (mHasSavedInstance && mCurrentProducts != null) {
                  // setAdapter accepts a restored page with no products only while
                  // mHasSavedInstance is still true, so the flag is cleared after this call, not
                  // before. With mPageNumber 1 the list is replaced by the page's products; with
                  // any other value the restored list is kept.
                  setAdapter(2, mPageNumber == 1);
                    mHasSavedInstance = false;

                    mNoProductsView.setVisibility(View.GONE);
                    mProductsContainer.setVisibility(View.VISIBLE);
                    hideLoading();
                } else {
                    // No usable saved state, so start over at page 1 behind the loading overlay.
                    mHasSavedInstance = false;
                    showLoading();
                    mPageNumber = 1;

                    getCustomerListings(mPageNumber);
                }
            }

            // If coming from a new Product Detail
            Bundle args = getArguments();
            // Arguments from a product detail screen with a "sku" ask for a wishlist add at the
            // given position; the key is removed so the add runs only once, and the early return
            // skips the block below.
            if (args.containsKey("sku") && !args.getBoolean("remove_from_wishlist")) {
                Object parcelableItem = args.getParcelable("sku");
                CatalogProduct item = (CatalogProduct) parcelableItem;

                this.mPageNumber = args.getInt("current_page");
                int position;
                if ((position = args.getInt("position", -1)) != -1) {
                    addProductToWishlist(item, position);
                }
                args.remove("sku");
                return;
            }

            // If coming from a new Product Detail
            if (args.containsKey("sku") && !args.getBoolean("remove_from_wishlist")) {
                Object parcelableItem = args.getParcelable("sku");

                CatalogProduct item = (CatalogProduct) parcelableItem;

                this.mPageNumber = args.getInt("current_page");
                int position;
                // A position of -1 means none was passed, so no wishlist request is sent.
                if ((position = args.getInt("position", -1)) != -1) {
                    removeProductFromWishlist(item, position);
                }

                args.remove("sku");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("key_button_list_type_selected_seller_shop", 2);
        // Saved together with the page number, URL and catalog so onCreateView can restore the
        // grid without a new search.
        outState.putParcelableArrayList(KEY_CURRENT_PRODUCTS, (ArrayList)mCurrentProducts);
        outState.putInt(KEY_CURRENT_PAGE, mPageNumber);
        // Marks the bundle as a saved state, which onCreateView copies into mHasSavedInstance.
        outState.putBoolean(KEY_SAVED_STATE, true);
        outState.putString(KEY_STATE_PRODUCT_URL, mProductListUrl);
        outState.putParcelable(KEY_CURRENT_CATALOG, mCatalogPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Impressions are pushed under the "Seller" list only when any were collected since the
        // adapter was built.
        if (mListProdImpressions != null && !mListProdImpressions.isEmpty()) {
            GTMTracker.pushProductImpressions(
                    "Seller",
                    mListProdImpressions,
                    null,
                    null);
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        Bundle bundle = request.getResponseBundle();
        switch (request.getEventType()) {
        // Only the page-1 result is reported upward, first to the parent fragment and otherwise to
        // the static seller-shop callback; later pages are not.
        case GET_PRODUCTS_EVENT:
            mCatalogPage = ((SearchRequest)request).getResponse();
            if(mParentFragment != null && mPageNumber == 1) {
                mParentFragment.sendValuesToFragment(FragmentType.USER_PROFILE.ordinal(), mCatalogPage);
            } else if(mISellerShopCallback != null && mPageNumber == 1) {
                mISellerShopCallback.onCatalogPageLoaded(FragmentType.USER_PROFILE.ordinal(), mCatalogPage);
            }
            // The user's current filters replace those in the answer, so the drawer shows what the
            // user picked.
            if(mCurrFilters != null) {
                mCatalogPage.setFilters(mCurrFilters);
            }
            // The filter and sort bar is shown only under a parent that is not a
            // UserProfileFragment.
            if (!(mParentFragment instanceof UserProfileFragment) && mParentFragment != null) {
                mExtraBarView.setVisibility(View.VISIBLE);
            }
            if(mCatalogPage != null) {
                // putAll keeps the entry from the newest page when a seller key is already
                // present.
                mAllSellers.putAll(mCatalogPage.getProductSellers());
            }
            setupProductsPage();
            break;
        // The position is read from the response bundle under the same key addProductToWishlist
        // put it in, and marks that grid item as in the wishlist.
        case ADD_ITEMS_TO_WISHLIST_EVENT:
            CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
            int position = bundle.getInt("position");
            if (adapter != null) {
                adapter.setInWishlist(position, true);
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST),
                        false);

                adapter.notifyDataSetChanged();
            }

            // The item is read back for tracking; without an adapter the event is still sent, just
            // without listingID and value.
            CatalogProduct item = adapter != null ? adapter.getItem(position) : null;
            Bundle bundleData = new Bundle();
            bundleData.putString("pageName", getString(R.string.gtm_wishlist_profile));
            if (item != null) {
                bundleData.putString("listingID", item.getSku());
                bundleData.putDouble("value", item.getSpecialPrice().doubleValue());
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST, bundleData);
            break;

        // Mirrors the add case, except that no pageName is added to the tracking data.
        case REMOVE_ITEM_FROM_WISHLIST_EVENT:
            adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
            position = bundle.getInt("position");
            if (adapter != null) {
                adapter.setInWishlist(position, false);
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_SUCCESSFULLY_REMOVE_FROM_WISHLIST),
                        false);

                adapter.notifyDataSetChanged();
            }

            item = adapter != null ? adapter.getItem(position) : null;

            bundleData = new Bundle();

            if (item != null) {
                bundleData.putString("listingID", item.getSku());
                bundleData.putDouble("value", item.getSpecialPrice().doubleValue());
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST, bundleData);
            break;
        // After a listing is cancelled the list is reloaded from page 1.
        case CANCEL_LISTING:
            mPageNumber = 1;
            getCustomerListings(mPageNumber);
            break;
        // Opens the create-product screen with the returned listing item; the loading overlay is
        // hidden even when no item came back.
        case GET_CUSTOMER_LISTING_EVENT:
            Bundle args = new Bundle();
            ListingItem listingItem = ((CustomerListingRequest) request).getResponse();
            if(listingItem != null) {
                args.putParcelable("product_item_key", listingItem);
                ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParent(FragmentType.USER_PROFILE).setParameters(args).addToBackstack().show(getBaseActivity());
            }

            hideLoading();
            break;
        default:
            break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // Only errors the activity did not already handle are shown here; in every case the
        // overlay is hidden and true is returned.
        if (!getBaseActivity().handleErrorResponse(request.getResponseBundle())) {
            switch (request.getEventType()) {
            // A failed product load shows the empty state, and a page-1 failure is reported to the
            // parent as null.
            case GET_PRODUCTS_EVENT:
                mNoProductsView.setVisibility(View.VISIBLE);
                mExtraBarViewContainer.setVisibility(View.GONE);
                mProductsContainer.setVisibility(View.GONE);
                if(mParentFragment != null && mPageNumber == 1) {
                    mParentFragment.sendValuesToFragment(FragmentType.USER_PROFILE.ordinal(), null);
                }

                break;

            case ADD_ITEMS_TO_WISHLIST_EVENT:

                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_FAILED_ADD_TO_WISHLIST),
                        true);

                // The adapter's wishlist state was not changed, so redrawing puts the heart icons
                // back as they were.
                mCatalogGridView.getAdapter().notifyDataSetChanged();
                break;

            case REMOVE_ITEM_FROM_WISHLIST_EVENT:

                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_FAILED_REMOVE_FROM_WISHLIST),
                        true);

                mCatalogGridView.getAdapter().notifyDataSetChanged();
                break;
            }
        }
        hideLoading();
        return true;
    }

    /**
     * Grid taps arrive here with the adapter position.
     */
    private final UserProfileFragment.IUserProfileClick mIUserProfileProductsClick = new UserProfileFragment.IUserProfileClick(){
        @Override
        public void onClickListener(int position) {
            switch (((CatalogAdapter) mCatalogGridView.getAdapter()).getItemViewType(position)) {
            // View type 2 is the shop header; a tap on it asks the parent fragment to open the
            // shop.
            case 2:
                if(null != mParentFragment) {
                    mParentFragment.sendValuesToFragment(UserProfileFragment.ProfileActions.ACTION_OPEN_SHOP.ordinal(), null);
                }
                break;
            default:
                // In a seller shop the header takes adapter position 0, so positions shift by one
                // to index the products, e.g. adapter position 1 is product 0.
                if (mIsSellerShop) {
                    position = position - 1;
                }
                if (null != mCurrentProducts && !mCurrentProducts.isEmpty() && position != -1) {
                    CatalogProduct product = mCurrentProducts.get(position);
                    GTMTracker.pushProductClick("Seller", product, null, null);
                    // The product gets its seller from the page's seller map before it is passed
                    // on to the details screen.
                    if (mCatalogPage.getProductSellers() != null && !mCatalogPage.getProductSellers().isEmpty()) {
                        product.setProductSeller(mCatalogPage.getProductSellers().get(product.getSellerScreenName()));
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("product", product);
                    bundle.putSerializable("seller_list", mCatalogPage.getProductSellers());

                    ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParent(FragmentType.USER_PROFILE).setParameters(bundle).addToBackstack().show(getBaseActivity());

                    // The tapped index and the page number are kept so setAdapter can scroll back
                    // here when the grid is rebuilt.
                    mCurrentScrollPosition = position;
                    mLoadedPage = mPageNumber;
                }
                break;
            }
        }
    };

    /**
     * The explore button opens a single HOME screen; any other view that is not selected reloads
     * page 1.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.profile_products_explore_button) {
                ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true).show(getBaseActivity());
            } else if (!v.isSelected()) {
                showLoading();
                mPageNumber = 1;
                getCustomerListings(mPageNumber);
            }
        }
    };

    private final RecyclerView.OnScrollListener mOnScrollChangedListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Fires when the last visible position is within the last five rows, e.g. with 30
            // items any position above 24 qualifies.
            if (((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() > recyclerView.getLayoutManager().getItemCount() - 6) {
                int productNo = mCurrentProducts.size();
                // The next page is asked for only when the server reports more products than are
                // loaded and no request is in flight; if mPageNumber is -1, getCustomerListings
                // sends nothing.
                if (mCatalogPage != null && !mIsLoadingMore) {

                    if (mCatalogPage.getTotalProducts() > productNo) {
                        getCustomerListings(mPageNumber);
                    }
                }
            }
        }
    };



    /**
     * ************************************
     * API**********************************
     */

    private void getCustomerListings(int pageNumber) {

        // -1 marks that every page is loaded, so only the overlay is hidden.
        if (pageNumber != -1) {
            Bundle bundle = new Bundle();

            if (mProductListUrl != null) {
                // Cleared again in setupProductsPage once a non-empty page has been handled.
                mIsLoadingMore = true;
                bundle.putString("productUrl", mProductListUrl);
                bundle.putInt("page", pageNumber);
                bundle.putInt("maxitems", sMaxPageItems);
                bundle.putInt("sort", mCurrentIndex);
                // Filters are sent only after they are marked active by the arguments or by
                // onFilterApplied.
                if(mCurrFilters != null && mHasFilters) {
                    bundle.putParcelableArrayList("filters", mCurrFilters);
                }
                RequestManager.newRequest(new SearchRequest())
                        .setParameters(bundle)
                        .setCallback(mResponseCallback)
                        .execute();
                // For page 1 the old rows are cleared right after the request is sent, so a new
                // sort or filter result does not land on top of them.
                if (pageNumber == 1) {
                    CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
                    if (adapter != null) {
                        adapter.clear();
                    }
                }
            } else {
                // Without a URL there is nothing to fetch, so the empty state is shown.
                mNoProductsView.setVisibility(View.VISIBLE);
                mExtraBarView.setVisibility(View.GONE);
                mProductsContainer.setVisibility(View.GONE);
                hideLoading();
            }
          } else {
            hideLoading();
          }

    }

    private void hideLoading() {
        // The overlay is looked up lazily from the fragment view; before that view exists this
        // does nothing.
        if (mLoading == null) {
            View view = getView();
            if (view != null) {
                mLoading = view.findViewById(R.id.profile_products_loading_overlay);
            }
        }
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }

    }

    private void showLoading() {
        // Same lazy lookup as hideLoading; nothing is shown if the view does not exist yet.
        if (mLoading == null) {
            View view = getView();
            if (view != null) {
                mLoading = view.findViewById(R.id.profile_products_loading_overlay);
            }
        }
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }

    }

    private void setupProductsPage() {

        if (mCatalogPage != null) {
            int totalcount = mCatalogPage.getTotalProducts();

            if (totalcount > 0) {
                // Counts products up to and including the loaded page: with 30 per page, page 2
                // gives 60.
                int lastProductIndex = mPageNumber * sMaxPageItems;

                boolean isFirstPage = mPageNumber == 1;

                // setAdapter runs before the page number moves on, so it and the tracking see the
                // number of the page just loaded.
                setAdapter(2, isFirstPage);
                if (!isFirstPage) {
                    trackPagingProducts();
                }
                // A total below that count ends paging: with 30 per page, a total of 45 on page 2
                // sets -1, while 75 moves on to page 3.
                if (totalcount < lastProductIndex) {
                    mPageNumber = -1;
                } else {
                    mPageNumber += 1;
                }

                // After the last page the adapter's bottom loading row is turned off.
                if (mPageNumber == -1) {
                    ((CatalogAdapter) mCatalogGridView.getAdapter()).setBottomLoading(false);
                }
                mIsLoadingMore = false;

                // Views are switched only while the fragment is attached and visible.
                if (!isDetached() && isVisible()) {

                    mNoProductsView.setVisibility(View.GONE);
                    mProductsContainer.setVisibility(View.VISIBLE);
                    hideLoading();
                }
                // The right drawer's filter data is refreshed with every loaded page.
                getBaseActivity().updateRightNavigationDrawerInfo(generateRightDrawerInfo(RightDrawerType.FILTERS), this, this);

                mExtraBarViewContainer.setVisibility(View.VISIBLE);
                refreshFiltersAndSortTextView();


            } else {
                // A total of zero shows the empty state; the parent hears null only when page 1
                // was asked for.
                if (!isDetached() && isVisible()) {
                    mNoProductsView.setVisibility(View.VISIBLE);
                    mExtraBarView.setVisibility(View.GONE);
                    mProductsContainer.setVisibility(View.GONE);
                    if(mParentFragment != null && mPageNumber == 1) {
                        mParentFragment.sendValuesToFragment(FragmentType.USER_PROFILE.ordinal(), null);
                    }
                    hideLoading();
                    getBaseActivity().hideLoading();
                }
            }
        }
    }

    private int setAdapter(int columnCount, boolean isFirstPage) {
        // A grid is built only when the page has products, or from a restored page whatever its
        // size.
        if (mCatalogGridView != null && ((mCatalogPage != null && !mCatalogPage.getProducts().isEmpty()) || (mHasSavedInstance && mCatalogPage != null))) {
            CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();

            DisplayMetrics metrics = new DisplayMetrics();
            getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen width in pixels, divided by the column count below to size product images.
            int width = metrics.widthPixels;

            int numColumns = columnCount;

            // A layout manager is made only when the grid has none yet.
            if (null == mCatalogGridView.getLayoutManager()) {

                GridLayoutManager gridLayoutManager ;
                if(getBaseActivity().isTablet()){
                    int numCols= columnCount == 2 ? getResources().getInteger(R.integer.catalog_grid_num_columns) : getResources().getInteger(R.integer.catalog_list_num_columns);
                    gridLayoutManager = new GridLayoutManager(getBaseActivity(), numCols);
                }else{
                    gridLayoutManager = new GridLayoutManager(getBaseActivity(), numColumns);
                }


                // Span sizes: the view type 2 header spans 2 columns, view type 4 spans the full
                // width (the tablet column count or 2), and every other item spans one column.
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        CatalogAdapter adapter = ((CatalogAdapter) mCatalogGridView.getAdapter());
                        switch (adapter.getItemViewType(position)){
                            case 2:
                                //Header
                                return  2;
                                //Item
                            default: return 1;
                            case 4:
                                return getBaseActivity().isTablet() ?getResources().getInteger(R.integer.catalog_grid_num_columns) : 2;
                        }
                    }
                });

                mCatalogGridView.setLayoutManager(gridLayoutManager);
                mCatalogGridView.setVerticalScrollBarEnabled(true);
            }


            // An existing adapter on a later page just gets the new products appended to the
            // shared list.
            if (adapter != null && !isFirstPage) {
                if (mPageNumber == 1) {
                    mCurrentProducts.clear();
                    adapter.clear();
          }
          mCurrentProducts.addAll(mCatalogPage.getProducts());
    } else {
        // A fresh or first-page build takes the page's product list as its dataset; a restored
        // list for a later page is kept.
        if (mCurrentProducts == null || isFirstPage) {
            de.akquinet.android.androlog.Log.i("BUNDLE_FROM_LOGIN", "mCurrentProducts 2 " + mCurrentProducts);
          mCurrentProducts = mCatalogPage.getProducts();
        }


        // Wishlist actions are wired only when the products belong to another user.
        UserProfileProductsFragment wishlistListener = null;
        if(!mIsCurrentUser) {
            wishlistListener = this;
        }

        mListProdImpressions = new ArrayList<ProductImpression>();

        // Every shown call passes 2 columns, so images get half the screen width, e.g. 1080 px
        // gives 540 px.
        int imgWidth = width / columnCount;


            // The shop variant gets a header and no footer, other screens a footer and no header;
            // the wishlist counter shows only on the customer's own profile under a parent.
            adapter = new CatalogAdapter.Builder(getBaseActivity())
                .withLayoutId(R.layout.catalog_grid_item)
                .withDataset(mCurrentProducts)
                .withTotalProducts(mCatalogPage.getTotalProducts())
                .withImpressions((ArrayList) mListProdImpressions)
                .hasActions(false)
                .setHasFooter(!mIsSellerShop)
                .withHeaderView(mIsSellerShop)
                .setIsSellerPage(!mIsCurrentUser)
                .withNumberOfColumns(columnCount)
                .withImageWidth(imgWidth)
                .withWishlistListener(wishlistListener)
                .withElementClickListener(mIUserProfileProductsClick)
                .hasWishlistCounter(mIsCurrentUser && (mParentFragment != null))
                .isHomeCatalogFragment(false).withMenuId(R.menu.menu_shop).withFragmentType(FragmentType.USER_PROFILE).withSellerMap(mAllSellers).build();

        // The bottom loading row is shown only in a seller shop, the one mode that pages on
        // scroll.
        adapter.setBottomLoading(mIsSellerShop);

        mCatalogGridView.setAdapter(adapter);
    }
    // The click listener is set again on every call because sortProducts clears it while a new
    // sort loads.
    adapter.setOnClickListener(mIUserProfileProductsClick);
    mCatalogGridView.setVisibility(View.VISIBLE);
    mCatalogGridView.clearFocus();
    // A position of 0 means there is nothing to restore; otherwise the scroll waits 750 ms so the
    // rebuilt grid is laid out.
    if(mCurrentScrollPosition == 0) {
        getBaseActivity().hideLoading();
    } else {
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both branches scroll to the saved index; the index is kept while the page number
                // has moved since the tap and more pages remain, so the next rebuild scrolls there
                // again.
                if(mLoadedPage != mPageNumber && mPageNumber != -1) {
                              mCatalogGridView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                } else {
                    mCatalogGridView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                    mCurrentScrollPosition = 0;
                }
                getBaseActivity().hideLoading();
            }
        }, 750);
    }

            // The notify is posted to the main thread queue, so the data changes above are drawn
            // after the current pass.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCatalogGridView.getAdapter().notifyDataSetChanged();
                }
            });
        }
        // Returns 0 in every path.
        return 0;
    }


    /**
     * The SKU travels as form data, and the grid position is sent along so the success handler
     * knows which item to mark.
     */
    private void addProductToWishlist(BaseProduct product, int position) {
        Bundle bundle = new Bundle();
        ContentValues values = new ContentValues();
        values.put("sku", product.getSku());
        bundle.putParcelable("form_data", values);
        bundle.putInt("position", position);
        RequestManager.newRequest(new CustomerAddWishlistRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    /**
     * Same request shape as addProductToWishlist, for the remove call.
     */
    private void removeProductFromWishlist(BaseProduct product, int position) {
        Bundle bundle = new Bundle();
        ContentValues values = new ContentValues();
        values.put("sku", product.getSku());
        bundle.putParcelable("form_data", values);
        bundle.putInt("position", position);
        RequestManager.newRequest(new CustomerRemoveWishlistRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }



    private void trackPagingProducts() {
        Bundle tracker_data = new Bundle();
        // Same test as mIsCurrentUser in onCreateView: no seller name, or the signed-in customer's
        // own name.
        boolean isCurrentProfile = mSellerScreenName == null
                || (CustomApplication.CUSTOMER != null
                && mSellerScreenName.equals(CustomApplication.CUSTOMER.getScreenName()));

        String screenPage = "";
        // Four screen labels: shop or product list, each for the customer's own profile or for a
        // seller page.
        if (mIsSellerShop) {
            if (isCurrentProfile) {
                screenPage = getString(R.string.gtm_screen_profile_shop);
            } else {
                screenPage = getString(R.string.gtm_screen_seller_page_shop);
            }
        } else {
            if (isCurrentProfile) {
                screenPage = getString(R.string.gtm_screen_profile_products);
            } else {
                screenPage = getString(R.string.gtm_screen_seller_page_products);
            }
        }

        // Label, seller name, " | ", the page label and mPageNumber, which is still the page just
        // loaded because setupProductsPage calls this before moving it on.
        screenPage = screenPage + mSellerScreenName + " | " + getString(R.string.gtm_screen_page) + mPageNumber;
        tracker_data.putString("screen_name", screenPage);
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, tracker_data);
    }

    /*
        ---------- FILTERS ----------
     */
    public void setupFilterViews() {
        // The fragment itself takes the filter and sort button clicks in onClick.
        mFiltersNavButton = (ImageView) mExtraBarView.findViewById(R.id.filters_nav_button);
        mFiltersNavButton.setOnClickListener(this);

        View sortButton = mExtraBarView.findViewById(R.id.sort_button);
        sortButton.setOnClickListener(this);

        // The category tree row is hidden on this screen.
        mExtraBarView.findViewById(R.id.category_tree_displayer).setVisibility(View.GONE);

        // Builds the sort options and the bottom sheet, so the sort button works before any
        // products arrive.
        initializeSortSheet();

    }

    public Bundle generateRightDrawerInfo(RightDrawerType type) {
        // Starts from the filter arguments and adds the title, URL, product total, current sort
        // index and drawer type.
        Bundle rightDrawerFilters = new Bundle(createArgsForFilterFragment());
        rightDrawerFilters.putString("right_drawer_title", mCatalogPage.getPageName());
        rightDrawerFilters.putString("catalog_url", mProductListUrl);
        if (mCatalogPage != null) {
            rightDrawerFilters.putInt("right_drawer_products_amount", mCatalogPage.getTotalProducts());
        }
        rightDrawerFilters.putString("search_query", mCatalogPage.getPageName());

        rightDrawerFilters.putBoolean("right_drawer_update", true);
        rightDrawerFilters.putInt(RIGHT_DRAWER_SORT_INDEX, mCurrentIndex);
        rightDrawerFilters.putSerializable("right_drawer_type", type);
        return rightDrawerFilters;
    }

    /**
     * Packs the page filters, plus the free-shipping and category filters when set, into one
     * bundle for the drawer.
     */
    public Bundle createArgsForFilterFragment() {
        Bundle bundle = new Bundle();
        if (mCatalogPage != null) {
          // The split into categories runs once per page, guarded by the page's filters-set-up
          // flag.
          if (!mCatalogPage.isFiltersSetup()) {
            setupFiltersStructure();
          }

          bundle.putParcelableArrayList("filter", mCatalogPage.getFilters());

          if (mFilterFreeShipping != null) {
            bundle.putParcelable("filter_free_shipping", mFilterFreeShipping);
          }

          if (mFilterCategories != null) {
            bundle.putParcelable("filter_categories", mFilterCategories);
          }

          if (mCatalogPage.getFilters() != null) {
            // Clones are taken so edits to the live filters leave this snapshot as it was.
            mPreviousFilters = new ArrayList<Filter>();
            for (Filter filter : mCatalogPage.getFilters()) {
              mPreviousFilters.add((Filter) filter.clone());
            }
          }
        }
        return bundle;
    }


    public void setupFiltersStructure() {
        // The page's filters are used only when no filters were passed in or picked yet.
        if(mCurrFilters == null) {
            mCurrFilters = mCatalogPage.getFilters();
        }
        this.mFilterCategories = FilterUtils.separateCategoriesFilters(mCurrFilters);
        mCatalogPage.setFiltersSetup(true);
    }

    public void openRightDrawer(RightDrawerType type) {
        // The drawer content is rebuilt before the END drawer opens, so it shows the latest page
        // and sort index.
        getBaseActivity().updateRightNavigationDrawerInfo(generateRightDrawerInfo(type), this, this);
        getBaseActivity().openDrawer(GravityCompat.END);
    }



    public void refreshFiltersAndSortTextView() {
        Bundle arguments = getArguments();

        // With neither filters nor a page yet, both are taken from the fragment arguments;
        // otherwise missing filters are taken from the page.
        if (mCurrFilters == null && mCatalogPage == null) {
            mCurrFilters = arguments.getParcelableArrayList("filter");
            mFilterFreeShipping = (Filter) arguments.getParcelable("filter_free_shipping");
            if (mCatalogPage == null) {
                mCatalogPage = (GenericCatalogPage) arguments.getParcelable("catalog_product_page");
            } else {
                if (mCurrFilters != null) {
                    mCatalogPage.setFilters(mCurrFilters);
                }
            }
        } else if (mCurrFilters == null) {
            mCurrFilters = mCatalogPage.getFilters();
        }

        if (mCatalogGridView != null) {
            CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
            if (adapter != null) {
                // The adapter's filter badge shows the count from calculateFilterCount.
                adapter.setFiltersCounter(calculateFilterCount());
            }
        }
    }



    @Override
    public void onFilterApplied() {
        // Marks filters active so the next search sends them, then reloads from page 1 after
        // closing the drawer and telling the parent about the filters.
        mHasFilters = true;
        showLoading();
        mPageNumber = 1;
        if (getBaseActivity().isDrawerOpened(GravityCompat.END)) {
            getBaseActivity().closeDrawer(GravityCompat.END);
        }

        if(mParentFragment != null) {
            mParentFragment.sendValuesToFragment(FragmentType.USER_PROFILE.ordinal(), mCurrFilters);
        }
        getCustomerListings(mPageNumber);
    }

    /**
     * Counts active filters: a boolean filter that is on adds 1 and any non-empty filter string
     * adds 1, so one filter can add up to 2; free shipping adds 1 when on.
     */
    private int calculateFilterCount() {
        int count = 0;
        if (mCurrFilters != null) {
            for (Filter filter : mCurrFilters) {
                if (filter != null) {
                    String queryValue = filter.getFilterString();

                    if (Filter.TYPE.BOOLEAN.equals(filter.getType()) && filter.getState()) {
                        count += 1;

                    }

                    if (!queryValue.equals("")) {
                        count += 1;
                    }
                }
            }
        }
        if (mFilterFreeShipping != null && mFilterFreeShipping.getState()) {
            count += 1;
        }

        // The filter button is shown as selected whenever at least one filter counts.
        if(count == 0){
            mFiltersNavButton.setSelected(false);
        }else{
            mFiltersNavButton.setSelected(true);
        }

        return count;
    }

    /**
     * Left empty: this screen takes no subcategory action.
     */
    @Override
    public void executeSubCategory(String url, String name) {
    }

    @Override
    public void onSortSelected(Object item, int position) {
        // The position picks a sort key used only as the tracking label, e.g. 3 gives
        // "latest_asc"; the search itself sends the position as "sort".
        String sortType = "";
        if(position == 0) {
            sortType = "price_desc";
        } else if(position == 1) {
            sortType = "price_asc";
        } else if(position == 2) {
            sortType = "popularity_desc";
        } else if(position == 3) {
            sortType = "latest_asc";
        } else if(position == 4) {
            sortType = "time_left_asc";
        } else if(position == 5) {
            sortType = "discount_percentage";
        } else if(position == 6) {
            sortType = "discount_amout";
        } else if(position == 7) {
            sortType = "distance";
        }

        // Any position of 0 or more is sorted, even one outside the list, which gets an empty
        // label.
        if (position >= 0) {
            sortProducts(position, sortType);
        }
    }


    /**
     * Each option's id is its list position, matching the mapping in onSortSelected.
     */
    private void initSortOptions() {
        mSortOptions = new ArrayList<>();
        mSortOptions.add(new GenericObject("0",getResources().getString(R.string.STRING_CATALOG_SORT_HIGHESTPRICE)));
        mSortOptions.add(new GenericObject("1", getResources().getString(R.string.STRING_CATALOG_SORT_LOWESTPRICE)));
        mSortOptions.add(new GenericObject("2", getResources().getString(R.string.STRING_CATALOG_SORT_POPULARITY)));
        mSortOptions.add(new GenericObject("3", getResources().getString(R.string.STRING_CATALOG_SORT_LATEST)));
        mSortOptions.add(new GenericObject("4", getResources().getString(R.string.STRING_CATALOG_SORT_ENDINGSOON)));

        mSortOptions.add(new GenericObject("5",getResources().getString(R.string.STRING_CATALOG_DISCOUNT_HIGHEST_PERCENTAGE)));
        // The label for the highest discount amount is formatted with the country's currency
        // symbol.
        mSortOptions.add(new GenericObject("6",String.format(getResources().getString(R.string.STRING_CATALOG_DISCOUNT_HIGHEST_AMOUNT), CustomApplication.INSTANCE.getCountry().getCurrencySymbol())));
        // The distance option is added only when the country has geolocation, and it stays last so
        // index 7 still means distance.
        if(CustomApplication.INSTANCE.getCountry().isGeolocationEnabled()){
            mSortOptions.add(new GenericObject("7",getResources().getString(R.string.STRING_CATALOG_DISTANCE)));
        }

    }


    private void updateSort(Bundle bundle) {
        // The full list and the chosen index are written back so the sheet reopens on the current
        // choice.
        if(bundle != null){
            bundle.putParcelableArrayList(RIGHT_DRAWER_SORT_LIST, mSortOptions);
            bundle.putInt(RIGHT_DRAWER_SORT_INDEX, mCurrentIndex);
            mSortSheet.setSheetBundle(bundle);
        }
    }

    protected void initializeSortSheet(){

        initSortOptions();
        Bundle sortBundle = new Bundle();
        sortBundle.putInt(RIGHT_DRAWER_SORT_INDEX, mCurrentIndex);
        sortBundle.putParcelableArrayList(RIGHT_DRAWER_SORT_LIST, mSortOptions);

        // The sheet starts on mCurrentIndex and reports back through mListener when it closes.
        mSortSheet = CustomBottomSheet.newInstance(getBaseActivity().getApplicationContext(), CustomBottomSheet.SheetType.SORT, sortBundle, mListener);
    }


    private final ClosableSlidingLayout.SlideListener mListener = new ClosableSlidingLayout.SlideListener() {

        @Override
        public void onOpened() {
        }

        @Override
        public void onClosed(Bundle filters) {
           // Only a closed sort sheet carries a new index; it is stored, written back to the sheet
           // and forwarded to onSortSelected.
           if(filters != null ) {
                if (filters.containsKey("right_drawer_sheet_type")) {
                    CustomBottomSheet.SheetType sheetType = (CustomBottomSheet.SheetType) filters.getSerializable("right_drawer_sheet_type");

                    switch (sheetType) {
                        case SORT:
                            mCurrentIndex = filters.getInt(RIGHT_DRAWER_SORT_INDEX);
                            updateSort(filters);
                            if(mISortListener != null) {
                                mISortListener.onSortSelected(null, mCurrentIndex);
                            }
                            break;
                    }
                }
            }

            // The sheet is dismissed if still visible and the keyboard is hidden, whatever the
            // sheet returned.
            if (mSortSheet.isVisible() && mSortSheet != null) {
                mSortSheet.dismiss();
            }

            getBaseActivity().hideSoftKeyboard();
        }
    };



    private void sortProducts(int position, String sortType) {
        // Tracking is sent before the reload, with the sort key as label.
        Bundle tracker_data = new Bundle();
        tracker_data.putString("category", "Catalog");
        tracker_data.putString("action", "Sort");
        tracker_data.putString("label", sortType);
        tracker_data.putString("sortType", sortType);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CATALOG_SORT, tracker_data);

        // A new sort starts over from page 1 with an empty product list.
        mCurrentIndex = position;
        mPageNumber = 1;

        if (mCurrentProducts != null) {
            mCurrentProducts.clear();
        }

        ((CatalogAdapter) mCatalogGridView.getAdapter()).setOnClickListener(null);
        // Make sure the structure is created
        de.akquinet.android.androlog.Log.i("SETUP FILTER STRUCTURE", " 1 ");
        // The filter structure is set up here if it was not yet, so the drawer and the filter
        // count stay right after the reload.
        if (mCatalogPage != null && !mCatalogPage.isFiltersSetup()) {
            de.akquinet.android.androlog.Log.i("SETUP FILTER STRUCTURE", " 2 ");
            setupFiltersStructure();
        }

        // Page 1 is asked for directly; grid clicks stay off until setAdapter sets the listener
        // again.
        getCustomerListings(1);

    }

    /*
       ---------- END OF FILTERS ----------
      */

    @Override
    public void onClick(View v) {
        // The filter button opens the filter drawer; the sort button is disabled for a second so a
        // quick second tap does not show the sheet twice.
        int viewId = v.getId();
        if(viewId == R.id.filters_nav_button) {
            openRightDrawer(RightDrawerType.FILTERS);
        } else if(viewId == R.id.sort_button) {
        	 ViewUtils.disableClickFor1Second(v);
            mSortSheet.show(getFragmentManager(), "sort_bottom_sheet");
        }
    }
}
