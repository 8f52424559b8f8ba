/*
 * Shows one campaign's product grid, with a banner image and a countdown that tracks the
 * campaign's start and end times. The page comes from the fragment arguments, or from a search
 * request when the screen is opened from a deep link. The banner, title, grid and counter are then
 * built from the shared mCatalogPage, and later pages are appended to the same adapter as they
 * arrive. The start and end strings are turned into epoch times by calculateCounterTime, which the
 * counter task, setTimeView and the click guard all share. A wishlist action that was cut short by
 * login is replayed from argument keys on the next resume.
 */
package pt.rocket.view.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.akquinet.android.androlog.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

public class CampaignFragment extends BaseCatalogFragment implements CatalogAdapter.IWishListManagement {

    /**
     * Request path used for later pages. Outside a deep link it is the raw catalog_url argument;
     * in deep-link mode onResume replaces it with the campaign event action prefixed to that URL.
     */
    private String mCurrentUrl;

    /**
     * Opens product details only while the campaign is between its start and end times. The whole
     * loaded list, the seller map and the tapped index go along, so the pager can start on the
     * tapped item.
     */
    private final UserProfileFragment.IUserProfileClick mOnItemClickListener = new UserProfileFragment.IUserProfileClick() {

        @Override
        public void onClickListener(int position)
        {
            if (null != mCurrentProducts && !mCurrentProducts.isEmpty() && isCampaignStillActive()) {
                CatalogProduct product = mCurrentProducts.get(position);
                // Attaches the seller object looked up by screen name before tracking and passing
                // the product on.
                product.setProductSeller(mAllSellers.get(product.getSellerScreenName()));
                GTMTracker.pushProductClick("Campaign", product, null, null);

                Bundle extras = new Bundle();
                extras.putParcelableArrayList("products_list_key",
                        new ArrayList<>(mCurrentProducts));
                extras.putParcelable("product_key", product);
                extras.putSerializable("seller_list", mAllSellers);
                extras.putString("products_list_url_key", getArguments().getString("catalog_url"));
                // Both item keys carry the campaign's total product count rather than the number
                // loaded so far.
                extras.putInt("max_page_items_key", mCatalogPage.getTotalProducts());
                extras.putInt("total_products_key", mCatalogPage.getTotalProducts());
                extras.putInt("scroll_position_key", position);
                extras.putInt("came_from_key", ProductDetailsViewPagerFragment.Source.CAME_FROM_CAMPAIGN.ordinal());
                ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS_VIEW_PAGER)
                        .setParameters(extras)
                        .addToBackstack()
                        .show(getBaseActivity());
            }
        }
    };

    /**
     * Refreshes the countdown once a minute. It re-posts itself only while the campaign has
     * started, has time left and shows a counter. Any other state ends the chain, leaving either a
     * static label or a hidden counter.
     */
    private final Runnable mCounterUpdaterTask = new Runnable() {
        @Override
        public void run() {
            // Skips all work once the page is gone or the UI is inactive, so a stale post does not
            // touch views.
            if (null != mCatalogPage && isFragmentUIActive()) {
                // The end time is worked out before the start check, but it is only used when the
                // campaign has already started.
                String remainingTime = getRemainingTime(calculateCounterTime(mCatalogPage.getCounterEndDate()));

                if (System.currentTimeMillis() < calculateCounterTime(mCatalogPage.getCounterStartDate())) {
                    disableIneractionWithAdapter(getString(R.string.STRING_CAMPAIGN_COMING_SOON_TEXT));
                } else if (remainingTime != null) {
                    if(mCatalogPage.showCounter()) {
                        mCampaignCounterTextView.setText(remainingTime);
                        mCampaignCounterContainer.setVisibility(View.VISIBLE);
                        CustomApplication.HANDLER.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
                    }else{
                        mCampaignCounterContainer.setVisibility(View.GONE);
                    }
                } else {
                    disableIneractionWithAdapter(getString(R.string.STRING_CAMPAIGN_ERROR_TEXT));
                }
            }
        }
    };

    private ImageView mCampaignImage;

    private ImageView mCampaignCounterImageView;

    private CustomTextView mCampaignCounterTextView;

    private View mCampaignCounterContainer;

    private CatalogAdapter mProductsAdapter;

    private View mCampaignErrorView;

    /**
     * Does nothing but re-post itself every 250 ms. Once started it keeps running until onPause
     * removes it.
     */
    private final Runnable mHideActionMenuItemsTask = new Runnable() {
        @Override
        public void run() {
            CustomApplication.HANDLER.postDelayed(this, DateUtils.SECOND_IN_MILLIS / 4L);
        }
    };

    /**
     * Starts the 250 ms hide loop once, 250 ms after it runs itself.
     */
    private final Runnable mShowActionMenuItemsTask = new Runnable() {
        @Override
        public void run() {
            CustomApplication.HANDLER.postDelayed(mHideActionMenuItemsTask, DateUtils.SECOND_IN_MILLIS / 4L);
        }
    };

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CAMPAIGN;
    }

    @Override
    public void initalizeFragment() {
        super.initalizeFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forces the popularity sort order unless the screen came from a deep link. A null bundle is
     * returned unchanged.
     */
    @Override
    public Bundle prepareFragment(Bundle bundle){
        if( (bundle != null) && !bundle.getBoolean("from_deep_link")) {
            bundle.putInt("product_sort_order", ProductsSortConstants.POPULARITY.ordinal());
        }
        return bundle;
    }

    /**
     * Clears page state so the first request or setup starts from page 1; onResume clears it again
     * on every resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ON CREATE");
        super.onCreate(savedInstanceState);
        mCatalogPage = null;
        mCurrentProducts = null;
        mPageNumber = 1;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "ON CREATE VIEW "+savedInstanceState);
        // Argument flags are read here, before views exist, because onResume and
        // performInitialSetup branch on mFromDeepLink.
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCurrentUrl = args.getString("catalog_url");
            mFromDeepLink = args.getBoolean("from_deep_link");
        }

        View rootView = inflater.inflate(R.layout.campaign_fragment_layout, container, false);
        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout_campaign);
        mCampaignImage = (ImageView) rootView.findViewById(R.id.campaign_image);
        mCampaignCounterImageView = (ImageView) rootView.findViewById(R.id.campaign_counter_image);
        mCampaignCounterTextView = (CustomTextView) rootView.findViewById(R.id.campaign_counter_text);
        mCampaignCounterContainer = rootView.findViewById(R.id.campaign_counter_container);

        mCatalogGridView = (RecyclerView) rootView.findViewById(R.id.campaign_product_grid);
        // Adds spacing of 6 between grid items through SpacesItemDecoration.
        mCatalogGridView.addItemDecoration(new SpacesItemDecoration(6));
        mCatalogGridView.setFocusable(false);

        mCampaignErrorView = rootView.findViewById(R.id.campaign_error_view_layout);

        return rootView;
    }

    /**
     * Restores the scroll position saved by generateBundleForLogin before the login detour.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle arguments = getArguments();
        Handler mHandler = new Handler();
        // The 300 ms delay leaves time for the grid to be filled. The key is removed after use so
        // the jump runs only once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isDetached() && isVisible() && arguments.containsKey("current_scroll_page")){
                    Log.i("FORWARD_WISHLIST", "CURRENT SCROLL POSITION => " + arguments.getInt("current_scroll_page"));
                    int page = arguments.getInt("current_scroll_page");
                    // Collapses the app bar so the restored item is not hidden below the banner.
                    mAppBarLayout.setExpanded(false, true);
                    mCatalogGridView.scrollToPosition(page);
                    arguments.remove("current_scroll_page");
                }
            }
        }, 300);
    }

    /**
     * Builds the screen from mCatalogPage. Outside a deep link the page is read from the
     * arguments; in deep-link mode it must already be set by onSuccessEvent. A null page shows the
     * error view.
     */
    private void performInitialSetup(){
        Log.d(TAG, " PERFORM INITIAL SETUP ");
        Bundle args = getArguments();
        if (args != null) {
            getBaseActivity().showLoading(false);

            if(!mFromDeepLink) {
                mScreenName = args.getString("fragment_name");
                mCatalogPage = (GenericCatalogPage) args.getParcelable("catalog_product_page");

                // When a "sku" key is present, the wishlist action that was interrupted by login is
                // replayed: a removal when marked so, else an add. The keys are removed so it is not
                // replayed on the next resume.
                if( args.containsKey("sku") && !args.getBoolean("remove_from_wishlist")){
                    Log.i("BUNDLE_FROM_LOGIN", "arguments=> "+args);
                    CatalogProduct product = args.getParcelable("sku");
                    // The page number saved at login time is restored, so the next request for
                    // more products continues from there.
                    mPageNumber = args.getInt("current_page");

                    // A position of -1 means none was saved, and the replay is skipped. The sku
                    // key is still removed.
                    final int position = args.getInt("position", -1);
                    if(position != -1){
                        addToWishlist(product, position, FragmentType.CAMPAIGN);
                    }

                    args.remove("sku");
                }

                else if (args.containsKey("sku")) {
                    CatalogProduct product = args.getParcelable("sku");
                    mPageNumber = args.getInt("current_page");
                    final int position = args.getInt("position", -1);
                    if(position != -1) {
                        removeFromWishlist(product, position, FragmentType.CAMPAIGN);
                    }
                    args.remove("sku");
                    args.remove("remove_from_wishlist");
                }

            }

            if (mCatalogPage != null) {

                // Picks one of three states. Before the start time the campaign shows the
                // coming-soon label. With time left it shows the counter or hides it, per
                // showCounter. Once ended it shows the error label and blocks the grid.
                String remainingTime = getRemainingTime(calculateCounterTime(mCatalogPage.getCounterEndDate()));
                Log.i("TIMEZONE", " System.currentTimeMillis() "+System.currentTimeMillis() + " calc "+calculateCounterTime(mCatalogPage.getCounterStartDate()));
                if (System.currentTimeMillis() < calculateCounterTime(mCatalogPage.getCounterStartDate())) {
                    disableIneractionWithAdapter(getString(R.string.STRING_CAMPAIGN_COMING_SOON_TEXT));
                } else if (remainingTime != null) {
                    if(mCatalogPage.showCounter()) {
                        mCampaignCounterTextView.setText(remainingTime);
                        mCampaignCounterContainer.setVisibility(View.VISIBLE);
                        // Starts the minute-by-minute refresh handled by mCounterUpdaterTask.
                        CustomApplication.HANDLER.postDelayed(mCounterUpdaterTask, DateUtils.MINUTE_IN_MILLIS);
                    }else{
                        mCampaignCounterContainer.setVisibility(View.GONE);
                    }
                } else {
                    disableIneractionWithAdapter(getString(R.string.STRING_CAMPAIGN_ERROR_TEXT));
                }

                setupBanners();
                // The grid is only built when the page reports at least one product. The banner is
                // set up either way.
                if (mCatalogPage.getTotalProducts() > 0) {
                    setupProductsPage();
                }

                Bundle trackingBundle = new Bundle();
                trackingBundle.putString("category", "Campaign");
                trackingBundle.putString("action", "ViewList");
                trackingBundle.putString("label", mCatalogPage.getPageName());
                trackingBundle.putLong("value", mCatalogPage.getTotalProducts());
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.CAMPAIGN, trackingBundle);

                // The same bundle is reused, so the GTM event carries the category, action, label
                // and value from the first event plus these two keys.
                trackingBundle.putInt("pageNumber", 0);
                trackingBundle.putString("screen_name", mCatalogPage.getPageName());
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.CAMPAIGN_GTM, trackingBundle);

                // push the campaign listing view with the first products
                Bundle gtmBundle = new Bundle();
                // Builds a JSON-like array of up to the first three SKUs. With products A and B it
                // gives ["A","B"]; with none it gives [].
                String value = "[";
                if (mCatalogPage.getProducts() != null && !mCatalogPage.getProducts().isEmpty()) {
                    value += "\"" + mCatalogPage.getProducts().get(0).getSku() + "\"";
                }
                if (mCatalogPage.getProducts() != null &&  mCatalogPage.getProducts().size() > 1) {
                    value += "," + "\"" + mCatalogPage.getProducts().get(1).getSku() + "\"";
                }
                if (mCatalogPage.getProducts() != null && mCatalogPage.getProducts().size() > 2) {
                    value += "," + "\"" + mCatalogPage.getProducts().get(2).getSku() + "\"";
                }
                value += "]";
                gtmBundle.putString("value", value);
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.VIEW_CAMPAIGN_LISTING, gtmBundle);
            	
            	// gtmBundle still holds the SKU value when it is passed to the timing and screen
            	// trackers.
            	gtmBundle.putLong("begin_time", mBeginRequestMillis);
                gtmBundle.putString("screen_name", getString(R.string.gtm_screen_campaign) + mCatalogPage.getPageName());
                TrackingManager.trackTiming(TrackingManager.TrackingScreen.CAMPAIGN, gtmBundle);
                TrackingManager.trackScreen(TrackingManager.TrackingScreen.CAMPAIGN, gtmBundle);

                getBaseActivity().hideLoading();
            }else {
                showCampaignErrorView();
                getBaseActivity().hideLoading();
            }
        }
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" string to epoch milliseconds. The string is parsed in the
     * device's default zone, and then the difference between the country offset (from
     * getTimeZoneOffset) and the device's current offset is taken off. For example, with
     * 10,800,000 for the country and 3,600,000 for the device, 7,200,000 ms is subtracted. A null
     * or unparseable string falls back to the current time before the shift, and a negative result
     * is clamped to 0.
     */
    private static long calculateCounterTime(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date parsedDate = new Date();
        if(date != null) {
            try {
                parsedDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        long timeZoneOffset = CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone()) - getTimeOffset(System.currentTimeMillis());
        long time =  parsedDate.getTime() - timeZoneOffset;
        if(time < 0){
            time = 0;
        }
        return time;
    }

    /**
     * Offset of the device's default zone from UTC, in ms, at the given instant, including any
     * daylight saving in force.
     */
    public static int getTimeOffset(long date) {
        return TimeZone.getDefault().getOffset(date);
    }

    /**
     * True only when now lies within start and end, inclusive at both ends. mCatalogPage must be
     * non-null.
     */
    private boolean isCampaignStillActive(){
        long calculatedTimeStart = calculateCounterTime(mCatalogPage.getCounterStartDate());
        long calculatedTimeEnd = calculateCounterTime(mCatalogPage.getCounterEndDate());
        return (calculatedTimeStart <= System.currentTimeMillis() && System.currentTimeMillis() <= calculatedTimeEnd);
    }

    /**
     * Every resume rebuilds the screen from scratch. Page state is reset, and then the page is
     * either read from the arguments or requested again when the screen came from a deep link.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "ON RESUME");
        super.onResume();
        mCatalogPage = null;
        mCurrentProducts = null;
        mPageNumber = 1;
        Bundle args = getArguments();

        if (!mFromDeepLink) {
            performInitialSetup();
        }else{
            // In deep-link mode no page is held yet. The first page is requested here, and the
            // response goes through mResponseCallback.
            getBaseActivity().showLoading(false);
            String url = args.getString("catalog_url");

            Bundle parameters = new Bundle();
            parameters.putBoolean("use_full_path", false);
            parameters.putString("productUrl", EventType.GET_CAMPAIGN_EVENT.action+url);
            parameters.putInt("page", mPageNumber);
            parameters.putInt("itemsPerPage", SearchRequest.MAX_PAGE_ITEMS);

            // Kept so getMoreProducts asks for later pages with the same prefixed path.
            mCurrentUrl = EventType.GET_CAMPAIGN_EVENT.action + url;
            RequestManager.newRequest(new SearchRequest())
                    .setParameters(parameters)
                    .setCallback(mResponseCallback)
                    .execute();

        }

        if(null != getBaseActivity() && null != getBaseActivity().getSupportActionBar()) {
            getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        getBaseActivity().hideSoftKeyboard(getView());
        setTitle();

        // Only reached outside a deep link, where performInitialSetup has already run. A page with
        // zero products falls back to the error view.
        if (!mFromDeepLink && mCatalogPage != null && mCatalogPage.getTotalProducts() == 0) {
            Log.d(TAG, "code1fromDeepLink executing showCampaignErrorView");
            showCampaignErrorView();
        }

        // Close the search view
        CustomApplication.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if(!isDetached() && isVisible()) {
                    getBaseActivity().closeSearch();
                }
            }
        });

        setTimeView();
    }

    /**
     * Stops the action-menu loop, flushes the impressions gathered by the adapter to GTM, and
     * saves the first visible item for setAdapter to restore.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "ON PAUSE");
        super.onPause();
        CustomApplication.HANDLER.removeCallbacks(mShowActionMenuItemsTask);
        CustomApplication.HANDLER.removeCallbacks(mHideActionMenuItemsTask);

        if (mProdImpressionsList != null && !mProdImpressionsList.isEmpty()) {
            String action = "Campaign";
            GTMTracker.pushProductImpressions(action, mProdImpressionsList, null, null);
        }

        Bundle args = getArguments();
        if(args != null ){
            if(mCatalogGridView != null && mCatalogGridView.getLayoutManager() != null) {
                // The cast holds because setAdapter only ever installs a GridLayoutManager.
                args.putInt("catalog_current_top", ((GridLayoutManager) mCatalogGridView.getLayoutManager()).findFirstVisibleItemPosition());
            }
        }else if(mCatalogGridView != null) {
            // With no arguments bundle, a new one is created so the scroll position survives until
            // the next setAdapter.
            args = new Bundle();
            args.putInt("catalog_current_top", ((GridLayoutManager) mCatalogGridView.getLayoutManager()).findFirstVisibleItemPosition());
            setArguments(args);
        }
        Log.i("SCROLL Y", " POSITION "+args);

        if(null != getBaseActivity() && null != getBaseActivity().getSupportActionBar()) {
            getBaseActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
            getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Method to set initial state on action bar items (timer, navigation buttons...)
     */
    private void setTimeView() {
        if (mCatalogPage != null) {
            String remainingTime = getRemainingTime(calculateCounterTime(mCatalogPage.getCounterEndDate()));
            if (System.currentTimeMillis() < calculateCounterTime(mCatalogPage.getCounterStartDate())) {
                disableIneractionWithAdapter(getString(R.string.STRING_CAMPAIGN_COMING_SOON_TEXT));
            } else if (remainingTime == null) {
                disableIneractionWithAdapter(getString(R.string.STRING_CAMPAIGN_ERROR_TEXT));
            }

        }
        // show action bar menu items;
        CustomApplication.HANDLER.postDelayed(mShowActionMenuItemsTask, 300L);
    }

    /**
     * This method creates the necessary objects and properties to show the grid view with the
     * results
     *
     * @param gridColumns
     *            the number of columns of the grid
     */
    private void setAdapter(int gridColumns, boolean reset) {
        if (mCatalogPage != null && !mCatalogPage.getProducts().isEmpty()) {

            // If it is the first time it runs it will set the grid layout manager
            if (null == mCatalogGridView.getLayoutManager()) {
                // On tablets the column count comes from resources: the grid count when 2 is asked
                // for, else the list count. The layout manager is set only once per view.
                if (getBaseActivity().isTablet()) {
                    mCatalogGridView.setLayoutManager(new GridLayoutManager(getBaseActivity(), (gridColumns == 2 ? getResources()
                            .getInteger(
                                    R.integer.catalog_grid_num_columns) : getResources()
                            .getInteger(
                                    R.integer.catalog_list_num_columns))));

                } else {
                    mCatalogGridView.setLayoutManager(new GridLayoutManager(getBaseActivity(), gridColumns));

                }
                mCatalogGridView.setVerticalScrollBarEnabled(true);
            }

            if (mProductsAdapter == null || reset) {
                // A reset replaces the held list with this page and merges its sellers into
                // mAllSellers, so the click listener can resolve each product's seller.
                if (mCurrentProducts == null || reset) {
                    mCurrentProducts = mCatalogPage.getProducts();
                    mAllSellers.putAll(mCatalogPage.getProductSellers());
                }

                int mScreenWidth = 0;
                if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT) {
                    mScreenWidth = getBaseActivity().getWindowManager().getDefaultDisplay().getWidth();
                } else {
                    Display display = getBaseActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    mScreenWidth = size.x;
                }

                // A fresh list is handed to the new adapter, which fills it as items are shown;
                // onPause pushes it to GTM.
                mProdImpressionsList = new ArrayList<>();
                // Calculates the size for each image in the grid
                int elementWidth = mScreenWidth / gridColumns;

                mProductsAdapter = new CatalogAdapter.Builder(getBaseActivity().getApplicationContext())
                        .withLayoutId(R.layout.catalog_grid_item)
                        .withDataset(mCurrentProducts)
                        .withTotalProducts(mCatalogPage.getTotalProducts())
                        .withImpressions((ArrayList) mProdImpressionsList)
                        .hasActions(false)
                        .withNumberOfColumns(gridColumns)
                        .withImageWidth(elementWidth)
                        .withWishlistListener(this)
                        .withElementClickListener(mOnItemClickListener)
                        .withMenuId(R.menu.menu_shop)
                        .withSellerMap(mAllSellers)
                        .withBottomLoading(false)
                        .isExpired(!(mCampaignCounterImageView.getVisibility() == View.VISIBLE))
                        .withFragmentType(FragmentType.CAMPAIGN)
                        .build();

                mCatalogGridView.setAdapter(mProductsAdapter);

                mProductsAdapter.notifyDataSetChanged();
            } else {
                // Later pages are appended, so positions already shown keep their indexes for the
                // click listener.
                mProductsAdapter.addAll(mCatalogPage.getProducts());
            }

            mCatalogGridView.setVisibility(View.VISIBLE);
            final Bundle args = getArguments();
            Log.i("SCROLL Y", " args "+args);
            if(args != null) {
                // The position saved by onPause is read once and removed, then applied after
                // layout. A saved position of 0 is ignored.
                final int scrollPosition = args.getInt("catalog_current_top", 0);
                args.remove("catalog_current_top");
                Log.i("SCROLL Y", " POSITION "+scrollPosition);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(scrollPosition > 0) {
                            mAppBarLayout.setExpanded(true, true);
                            mCatalogGridView.scrollToPosition(scrollPosition);
                        }
                    }
                });
            }

            // assign the click listening
            ((CatalogAdapter) mCatalogGridView.getAdapter()).setOnClickListener(mOnItemClickListener);

            // mCurrentScrollPosition is kept by the base fragment; any non-zero value is
            // re-applied after layout.
            if (mCurrentScrollPosition != 0) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mCatalogGridView.scrollToPosition(mCurrentScrollPosition);
                    }
                });
            }
        }
    }

    /**
     * Chooses the page name first, then the catalog_title argument, then the default campaign
     * string. mScreenName follows the chosen title, so later tracking and the login bundle use it.
     */
    private void setTitle() {
        String title = "";
        Bundle args  = getArguments();
        if (mCatalogPage != null) {
            title = mCatalogPage.getPageName();
        } else if (args.containsKey("catalog_title")) {
            title = args.getString("catalog_title");
            if(null != getBaseActivity() && null != getBaseActivity().getSupportActionBar())
                getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // if there is no title it shows a default title
        if (title != null && !title.isEmpty()) {
            getBaseActivity().setTitle(title);
            mScreenName = title;

        } else {
            getBaseActivity().setTitle(getResources().getString(R.string.STRING_CAMPAIGN));
            mScreenName = getResources().getString(R.string.STRING_CAMPAIGN);
        }

    }

    /**
     * Method used to setup the banners (landscape only or both) depending on the device and
     * orientation
     */
    private void setupBanners() {
    	if (mCatalogPage != null) {
    		String imageLandscape = mCatalogPage.getLandscapeBanner();
    		if (imageLandscape != null) {
                imageLandscape = imageLandscape.replace(" ", "%20");
            }
        	String imagePortrait = mCatalogPage.getPortraitBanner();
            if (imagePortrait != null) {
                imagePortrait = imagePortrait.replace(" ", "%20");
            }
            Log.i(TAG, " imageportrait " + imagePortrait);

            RocketImageLoader.RocketImageLoaderListener loaderListener = new RocketImageLoader.RocketImageLoaderListener() {

                @Override
                public void onLoadedSuccess(Bitmap loadedImage) {
                    if (loadedImage != null) {

                        int imageWidth = loadedImage.getWidth();
                        int imageHeight = loadedImage.getHeight();

                        DisplayMetrics metrics = new DisplayMetrics();
                        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int widthScreen = metrics.widthPixels;
                        int heightScreen = metrics.heightPixels;
                        Log.i(TAG, "code1imagesize : imageWidth : " + imageWidth + " imageHeight : " + imageHeight);
                        Log.i(TAG, "code1imagesize : widthScreen : " + widthScreen + " heightScreen : " + heightScreen);
                        // Scales the banner to the full screen width and keeps its aspect ratio.
                        // For example, an 800×400 image on a 1080 px wide screen gets a height of
                        // 1080×400/800 = 540.
                        int newHeight = (widthScreen * imageHeight) / imageWidth;

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCampaignImage.getLayoutParams();
                        Log.i(TAG, "code1imagesize : " + mCampaignImage.getHeight() + " : " + newHeight);
                        layoutParams.width = widthScreen;
                        layoutParams.height = newHeight;
                        mCampaignImage.setLayoutParams(layoutParams);

                        Log.i(TAG, "code1imagesize : width : " + imageWidth + " imageHeight : " + imageHeight);
                        mCampaignImage.setImageBitmap(loadedImage);
                    }
                }

                // A failed or cancelled load leaves the banner view as it was.
                @Override
                public void onLoadedError() {
                }
                
                @Override
                public void onLoadedCancel(String imageUrl) {
                }
            };

            String finalImage = isTabletLandscapeMode() ? imageLandscape : imagePortrait;
            RocketImageLoader.getInstance().preload(finalImage, loaderListener);

        }
    }

    /**
     * Method to update the UI like banners, grids, counter...
     */
    private void setupProductsPage() {
        if (mCatalogPage != null) {

            int totalProducts = mCatalogPage.getTotalProducts();

            int currentSize = mPageNumber * 30;
            // if 30 items were loaded add 1 to pageNumber
            // and sets isLoadingMore to false. Else it sets pageNumber to -1
            // and removes the loading more item from the adapter

            // title
            setTitle();

            // grid data
            if (mCatalogGridView != null) {
                // Whether to reset is decided before the page number moves on, so only the first
                // page rebuilds the adapter.
                boolean isFragmentReset = (mPageNumber == 1);
                setAdapter(2, isFragmentReset);
            }

            // A page with fewer than 30 items also ends paging, even if the total says more
            // remain.
            if (totalProducts > currentSize && (mCatalogPage.getProducts().size() >= 30)) {
                mPageNumber++;
            } else {
                mPageNumber = -1;
                ((CatalogAdapter) mCatalogGridView.getAdapter()).setBottomLoading(false);
            }
            mIsLoadingMore = false;

            // hide view
            if (!isDetached() && isVisible()) {
                getBaseActivity().hideLoading();

                // Shows the content container 300 ms after the loading view is hidden, and only if
                // the fragment is still shown.
                CustomApplication.HANDLER.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(!isDetached() && isVisible()) {
                            getBaseActivity().showContentContainer();
                        }
                    }
                }, 300L);
            }
        }
    }

    /**
     * Routes search responses and wishlist results. A products response with at least one product
     * runs the full setup on page 1 and only appends on later pages. A null or empty response
     * shows the error view.
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        Bundle bundle = request.getResponseBundle();
        switch (request.getEventType()) {
            case GET_PRODUCTS_EVENT:
                mCatalogPage = ((SearchRequest) request).getResponse();
                if ((mCatalogPage != null) && (mCatalogPage.getTotalProducts() > 0)) {
                    mAllSellers.putAll(mCatalogPage.getProductSellers());
                    if(mPageNumber == 1){
                        performInitialSetup();
                    }else{
                        setupProductsPage();
                    }
                } else {
                    showCampaignErrorView();
                    getBaseActivity().hideLoading();
                }

                mIsLoadingMore = false;
                break;
            case ADD_ITEMS_TO_WISHLIST_EVENT:
                CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
                // The position comes from the response bundle, so the flag and the tracking use
                // the grid item the request was made for.
                int position = bundle.getInt("position");
                if (adapter != null) {
                    adapter.setInWishlist(position, true);

                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST), false);
                    adapter.notifyDataSetChanged();

                    CatalogProduct product = adapter.getItem(position);
                    trackAddToWishlist(product, getString(R.string.gtm_wishlist_campaign));
                }
                break;
            case REMOVE_ITEM_FROM_WISHLIST_EVENT:
                adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
                position = bundle.getInt("position");
                if (adapter != null) {
                    adapter.setInWishlist(position, false);

                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_REMOVE_FROM_WISHLIST), false);
                    adapter.notifyDataSetChanged();

                    CatalogProduct product = adapter.getItem(position);
                    trackRemoveFromWishlist(product, getString(R.string.gtm_wishlist_campaign));
                }
                break;
        }
    }

    /**
     * Lets the base class handle the error first, then the activity. The campaign error view
     * appears only if neither handles it. The return value is always true.
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        Bundle bundle = request.getResponseBundle();
        if (!super.onErrorEvent(request)) {
            if (!getBaseActivity().handleErrorResponse(bundle)) {
                showCampaignErrorView();
                getBaseActivity().hideLoading();
            }else{
                getBaseActivity().hideLoading();
            }
        }
        return true;
    }

    /**
     * Disable interations with the adapter to allow only the hiding of the campaign
     */
    private void disableIneractionWithAdapter(String label) {
        if (mCatalogGridView != null) {
            mCatalogGridView.setClickable(false);
        }
        mCampaignCounterContainer.setVisibility(View.VISIBLE);
        if (mProductsAdapter != null) {
            mProductsAdapter.setExpired(true);
        }
        mCampaignCounterImageView.setVisibility(View.GONE);
        mCampaignCounterTextView.setText(label);
    }

    /**
     * Show campaign error view and hide all the other campaign elements
     */
    private void showCampaignErrorView() {
        getBaseActivity().hideGenericErrorView();
        // hide layouts
        mCatalogGridView.setVisibility(View.GONE);
        mCampaignCounterContainer.setVisibility(View.GONE);

        setupBanners();

        setTitle();

        // show error
        mCampaignImage.setVisibility(View.VISIBLE);
        mCampaignErrorView.setVisibility(View.VISIBLE);
        mCampaignErrorView.findViewById(R.id.campaign_error_view_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ScreenManager.newScreen(FragmentType.HOME)
                        .setIsSingleInstance(true)
                        .show(getBaseActivity());
            }
        });

        getBaseActivity().hideSingleFab();

        getBaseActivity().hideFABMenu();

        getBaseActivity().hideExtendedToolBar();

        // Starts the 250 ms action-menu loop, which runs until onPause.
        CustomApplication.HANDLER.postDelayed(mHideActionMenuItemsTask, DateUtils.SECOND_IN_MILLIS / 4L);
    }

    /**
     * Returns null when the end time is now or past. Otherwise it returns days, then hours, then
     * minutes with the "to go" text. For example, 90,061 seconds left splits into 1 day, 3,661 s,
     * 1 hour, 61 s and 1 minute, giving "1d 01h 01m " plus that text. Days are not padded, and
     * hours are left out when zero. Minutes are always shown, so 59 seconds reads "00m ".
     */
    private String getRemainingTime(final long endDate) {
        String remainingTime = null;
        // Time to get how many seconds are left.
        int counterTimerSecondsLeft = (int) ((endDate - System.currentTimeMillis()) / DateUtils.SECOND_IN_MILLIS);
        Log.d(TAG, "Remaining seconds: " + counterTimerSecondsLeft);

        if (counterTimerSecondsLeft > 0) {
            // 86400 = 24 hours in seconds.
            int counterTimerDays = counterTimerSecondsLeft / 86400;

            // Get the rest of the time left in seconds.
            counterTimerSecondsLeft = counterTimerSecondsLeft % 86400;

            // 3600 = 1 hour in seconds.
            int counterTimerHours = counterTimerSecondsLeft / 3600;

            counterTimerSecondsLeft = counterTimerSecondsLeft % 3600;

            int counterTimerMins = counterTimerSecondsLeft / 60;

            // Makes a text with the remaining time.
            StringBuilder timerText = new StringBuilder();

            if (counterTimerDays > 0) {
                timerText.append(counterTimerDays);
                timerText.append("d ");
            }
            if (counterTimerHours > 0) {
                timerText.append(twoDigitString(counterTimerHours));
                timerText.append("h ");
            }
            timerText.append(twoDigitString(counterTimerMins)).append("m "
                    + getBaseActivity().getApplicationContext().getResources().getString(R.string.STRING_CAMPAIGN_TO_GO_TEXT));

            remainingTime = timerText.toString();
        }
        return remainingTime;
    }

    /**
     * @param number to be converted to string. Returns 00 if zero or a two char
     *            string
     * @return the two digit string
     */
    private static String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Saves the state needed to come back after login. current_page and position are read back by
     * performInitialSetup, and current_scroll_page by onViewCreated.
     */
    @Override
    protected Bundle generateBundleForLogin(int position, Bundle bundle) {
        bundle.putString("fragment_name", mScreenName);
        bundle.putParcelableArrayList("current_products", (ArrayList) mCurrentProducts);
        bundle.putBoolean("next_step", true);
        bundle.putBoolean("make_wishlist_request", true);
        bundle.putBoolean("builder", true);
        bundle.putInt("current_scroll_page", ((GridLayoutManager) mCatalogGridView.getLayoutManager()).findFirstVisibleItemPosition());
        bundle.putInt("current_page", mPageNumber);
        bundle.putInt("position", position);
        return bundle;
    }

    @Override
    protected void getMoreProducts(Bundle args) {
        // Get more products
        super.getMoreProducts(generateRequestParameters(getArguments()));
    }

    /**
     * Generate initial bundle for a request
     */
    private Bundle generateRequestParameters(Bundle args) {
        args.putString("productUrl", mCurrentUrl);
        args.putInt("page", mPageNumber);
        args.putInt("itemsPerPage", 30);
        return args;
    }

}
