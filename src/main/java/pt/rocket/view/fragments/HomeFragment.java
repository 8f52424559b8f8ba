/*
 * Builds and runs the home screen. The screen holds a teaser carousel, a recently viewed product
 * strip and a tabbed pager of recommended boxes, categories and, when enabled, brands, and it
 * opens the catalog, product, campaign and seller screens from them. Loading is chained through
 * one response callback: onResume posts a delayed batch that requests teasers and Mabaya products,
 * and the Mabaya or brand result then sets the tab count and calls setupTabWidget and
 * getTabsContent, which request categories and homepage boxes. onSuccessEvent and onErrorEvent
 * route each result by event type to setup methods that create the pager adapter once and
 * afterwards only update it. Fields such as mCurrentTeaser, mBrand and mFromSearch carry the
 * context of a click across the asynchronous search, and onResume and onPause pair up to add and
 * remove the scroll listener, start and stop the auto-scroll timer, and flush tracked impressions.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CatalogCategoriesRequest;
import pt.rocket.framework.requests.CustomerAutoLoginRequest;
import pt.rocket.framework.requests.GetCustomerPDARequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.HomePageBrandsRequest;
import pt.rocket.framework.requests.MainHomePageBoxesRequest;
import pt.rocket.framework.requests.MainHomePageTeasersRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.requests.SellerInformationRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.HomePromoRecyclerAdapter;
import pt.rocket.view.adapters.HomepagePagerAdapter;
import pt.rocket.view.adapters.ProductsRecyclerAdapter;
import pt.rocket.view.adapters.TeasersPagerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.WrapperViewPager;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.database.BrandsSectionsTableHelper;
import pt.rocket.view.database.LastViewedTableHelper;
import pt.rocket.view.objects.Brand;
import pt.rocket.view.objects.BrandPromoPage;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.OrdersHistoricGroup;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.PromoPage;
import pt.rocket.view.objects.PromoSection;
import pt.rocket.view.objects.SellerInformation;
import pt.rocket.view.objects.Teaser;
import pt.rocket.view.objects.TeaserTracking;
import pt.rocket.view.tasks.AutoScrollViewPagerTask;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.CheckVersion;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.viewpagerindicator.IndicatorsOnPageChangeListener;
import pt.rocket.view.wizards.WizardFragment;

/**
 * HomeFragment class responsible for displaying all of the content in Home
 * screen : SearchBox / PromoteBoxes / ViewPagerCarousel
 */
public class HomeFragment extends BaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Pager under the tab strip. Its HomepagePagerAdapter is created by whichever of
     * setupHomepageBoxes or setupCategoriesPager first finds it without one, and later calls only
     * update that adapter. Swiping is locked in onCreateView, so only the tabs change its page.
     */
    private ViewPager mViewPagerHomepage;
    /**
     * Read from the application in onCreateView, written back to the application in onPause and
     * saved in onSaveInstanceState; no method of this class measures it.
     */
    private int mTeaserMeasuredHeight;
    /**
     * Non-null while the teaser auto-scroll is scheduled. enableAutoScrollViewPager creates a
     * timer only when this is null, and disableAutoScrollViewPager cancels it and sets it back to
     * null.
     */
    private Timer mTimer;
    /**
     * Created in onCreateView, added to the scroll view's tree observer in onResume and removed
     * again in onPause, so it only fades the search bar while the screen is resumed.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private ScrollView mMainScrollView;

    /**
     * The wizard dialog currently shown through the child fragment manager; onDismiss reads its
     * type to pick the next wizard, and onPause dismisses, removes and nulls it.
     */
    private WizardFragment mWizardFragment;
    /**
     * Null until onCreateOptionsMenu runs, which is why the scroll listener checks it before
     * toggling; it is hidden while the in-page search bar is visible and shown once the bar fades
     * out.
     */
    private MenuItem mSearchMenuItem;

    private ViewPager mViewPagerTeasers;
    private RelativeLayout mTeasersContainer;
    /**
     * Zero-based index of the selected homepage tab. It is saved as "current_tab", restored in
     * onViewCreated, reselected by setupTabWidget, and sent one-based in promo click tracking.
     */
    private int mHomeBoxesTabIndex;

    private TabLayout mHomepagePagerTabStrip;
    /**
     * Either 2 or 3; it becomes 3 only when the brand promo page has sections left after
     * filtering, and it is passed to each HomepagePagerAdapter built here.
     */
    private int mNumberOfTabs = 2;
    /**
     * True while a categories request is outstanding, so getTabsContent does not also set up the
     * pager from the categories already held; setupCategoriesPager clears it when the response is
     * applied.
     */
    private boolean mRequestingCategories;
    private View mSearchBar;
    private ArrayList<Category> mCategories;
    /**
     * Mabaya products from a response flagged "full_list"; they become the sponsored homepage
     * section in addMabayaPromos and are handed to the category pager adapter.
     */
    private ArrayList<CatalogProduct> mMabayaProductsList;
    /**
     * Sellers from the latest Mabaya page that had a response, keyed by string; they are merged
     * into the promo page's seller map and into the catalog page's seller map before those are
     * shown.
     */
    private HashMap<String, ProductSeller> mMabayaProductSellers;
    private View mMainFragmentContainer;
    private LinearLayout mRecentViewedOuterListContainer;
    private RecyclerView mRecentProductsList;
    /**
     * Copy of the products of a Mabaya response without "full_list"; it is passed to the catalog
     * screen under "mabaya_catalog_products".
     */
    private ArrayList<CatalogProduct> mMabayaCatalogProductsList;
    private TextView mRecentItemsText;
    /**
     * Teaser whose click started the running products search. onSuccessEvent reads its type to
     * pick the seller, campaign or catalog flow, and each of those flows clears it once its screen
     * opens; a products error clears it too.
     */
    private Teaser mCurrentTeaser;
    private ArrayList<Teaser> mTeasers;
    /**
     * A new list is made on each teaser load and handed to the teaser adapter, which can add to
     * it; sendTrackImpressions pushes a copy and then empties it.
     */
    private ArrayList<TeaserTracking> mTeasersImpressions;
    /**
     * List given to the recently viewed adapter; after one push in sendTrackImpressions it is set
     * to null, and populateLastViewedItems creates a new one on the next load.
     */
    private ArrayList<ProductImpression> mListRecProdImpressions;
    /**
     * Brand sections response; it decides whether a brands tab exists and is given to the pager
     * adapter as its home brands.
     */
    private BrandPromoPage mBrandPromoPage;
    /**
     * Brand from the last brand click, kept until the catalog opens so its name can become the
     * catalog title; processGetProductsSuccess clears it after using the name.
     */
    private Brand mBrand;
    /**
     * When true, a products success builds a search-results bundle, and a products error is
     * checked for the search error codes; it is reset to false once the catalog screen opens.
     */
    private boolean mFromSearch = false;
    /**
     * Gate read by the recently viewed and teaser click listeners, which ignore clicks while it is
     * false; enableViews sets it to true.
     */
    private boolean mViewEnabled = true;
    /**
     * The last search request started from this screen, kept so onBackPressed can cancel it while
     * it is still executing.
     */
    private BaseRequest mCurrentRequest = null;
    /**
     * Opens product details for a recently viewed item, passing only its SKU.
     */
    private final ProductsRecyclerAdapter.MyClickListener mOnItemClickListener = new ProductsRecyclerAdapter.MyClickListener() {

        @Override
        public void onItemClick(int position, View v) {
            if (!mViewEnabled) {
                return;
            }
            // The adapter is read from the list at click time, so after populateLastViewedItems
            // swaps in a new adapter the position indexes the current list.
            ProductsRecyclerAdapter adapter = (ProductsRecyclerAdapter) mRecentProductsList.getAdapter();
            getBaseActivity().hideSoftKeyboard(v);
            Bundle args = new Bundle();
            args.putString("productSKU", adapter.getList().get(position).getSku());

            ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParameters(args).addToBackstack().show(getBaseActivity());
        }

    };
    /**
     * Opens the product pager for an item in one of the homepage promo boxes, with tracking for
     * the click and, for Mabaya items, a second tracking call.
     */
    private final ProductsRecyclerAdapter.MyClickListener mOnPromoItemClickListener = new ProductsRecyclerAdapter.MyClickListener() {

        @Override
        public void onItemClick(int position, View v) {

            // The clicked view's parent is cast to the RecyclerView of a promo box, so the adapter
            // and its products come from the box that was clicked and not from a field.
            HomePromoRecyclerAdapter adapter = (HomePromoRecyclerAdapter) ((RecyclerView) v.getParent()).getAdapter();
            getBaseActivity().hideSoftKeyboard();

            //GTM - Product Clicked
            CatalogProduct product = adapter.getItem(position);
            // The GTM position is one-based, so tab index 0 is sent as "1".
            GTMTracker.pushProductClick("Homepage Box: ", product, String.valueOf(mHomeBoxesTabIndex + 1), null);

            //Mabaya tracking
            if (!product.getMabayaAdInfo().isEmpty()) {
                // Pager page 0 reports the click with the first home Mabaya widget label, and any
                // other page with the second.
                if (mViewPagerHomepage.getCurrentItem() == 0) {
                    trackMabayaProductClick(product, getString(R.string.gtm_mabaya_widget_home_w1));
                } else {
                    trackMabayaProductClick(product, getString(R.string.gtm_mabaya_widget_home_w2));
                }
            }

            // The whole box list goes along with the clicked product and its index, so the product
            // pager can move through the box; both the page-size and total keys carry the box
            // size, e.g. 12 for a box of 12 products.
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList("products_list_key", (ArrayList<CatalogProduct>) adapter.getProducts());
            arguments.putParcelable("product_key", adapter.getItem(position));
            arguments.putInt("max_page_items_key", adapter.getProducts().size());
            arguments.putInt("total_products_key", adapter.getProducts().size());
            arguments.putInt("category_tab_index", mHomeBoxesTabIndex);
            arguments.putInt("scroll_position_key", position);
            arguments.putSerializable("seller_list", adapter.getProductSellers());
            arguments.putInt("came_from_key", ProductDetailsViewPagerFragment.Source.CAME_FROM_HOMEPAGE_BOXES.ordinal());
            // Navigate
            ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS_VIEW_PAGER).setParameters(arguments).addToBackstack().show(getBaseActivity());

        }

    };

    /**
     * Handles teaser carousel clicks and picks one of three flows from the teaser type.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!mViewEnabled) {
                return;
            }

            switch (v.getId()) {

            case R.id.view_pager_teaser_item_container:
                // The Teaser is read from the view's tag; its one-based place in mTeasers is sent
                // with the click, e.g. the third teaser is reported as 3.
                Teaser teaser = (Teaser) v.getTag();
                Bundle args = new Bundle();
                GTMTracker.pushTeaserClick(new TeaserTracking(mTeasers.indexOf(teaser) + 1, teaser));
                // A PRODUCT teaser opens product details and stops here.
                if (teaser.getType() == Teaser.Type.PRODUCT) {
                    args.putString("productUrl", teaser.getUrl());
                    ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParameters(args).addToBackstack().show(getBaseActivity());
                    break;
                }
                // Every other teaser is kept in mCurrentTeaser so that the GET_PRODUCTS_EVENT
                // handler can tell seller, campaign and plain teasers apart when the search
                // returns.
                if (teaser.getType() == Teaser.Type.ALL_SELLER_PRODUCTS) {
                    mCurrentTeaser = teaser;
                } else {
                    mCurrentTeaser = teaser;
                    // A campaign teaser sends its own SearchRequest for page 1 with 30 items,
                    // records it as mCurrentRequest so back can cancel it, and leaves the switch
                    // before getProducts runs.
                    if (mCurrentTeaser.getType() == Teaser.Type.CAMPAIGN) {
                        // Campaign search
                        Bundle bundles = new Bundle();
                        bundles.putString("productUrl", mCurrentTeaser.getUrl());
                        bundles.putInt("itemsPerPage", 30);
                        bundles.putInt("page", 1);
                        BaseRequest request = new SearchRequest();
                        RequestManager.newRequest(mCurrentRequest = request).setParameters(bundles).setCallback(mResponseCallback)
                                .execute();
                        getBaseActivity().showLoading();
                        break;
                    }
                }
                // Seller and plain teasers both use the catalog search built from the teaser URL,
                // sorted by popularity.
                getProducts(null, teaser.getUrl());
                break;

            default:
                break;
            }

        }
    };
    /**
     * Starts a catalog search for the clicked brand; the brand is read from the view tag under
     * brand_tag, and a view without one does nothing.
     */
    private final AdapterView.OnItemClickListener brandClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Brand brand = (Brand) v.getTag(R.id.brand_tag);
            mBrand = brand;
            if (mBrand != null) {
                getProducts(null, mBrand.getUrl());
            }

        }

    };
    /**
     * Set once the unread-messages animation has been scheduled and never cleared in this class,
     * so updateMessagesUnreadValue schedules it at most once per fragment instance.
     */
    private boolean mIsAnimatingMessagesUnread = false;

    /**
     * Starts at 1. A teaser success and the errors for teasers, promo sections and recent products
     * each count it down, and enableViews runs once it is zero or below, so the first of those
     * events enables the views.
     */
    private int mRequestCount = 1;
    /**
     * True once the PDA screen has been opened, which stops checkPDAActions from requesting it
     * again.
     */
    private boolean mExecutedPDAScreen = false;
    public boolean mIsRefreshing = false;

    /**
     * Stores the inverse: passing true lets checkPDAActions open the PDA screen again, false
     * blocks it.
     */
    public void setPDAScreenExecutable(boolean executable) {
        mExecutedPDAScreen = !executable;
    }

    /**
     * Declares the search and cart action bar items; the other flags go to BaseFragment unchanged.
     */
    public HomeFragment() {
        super(R.string.STRING_HOME, EnumSet.of(ActionBarMenuItem.SEARCH_SCREEN, ActionBarMenuItem.CART), false, true,
                false, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.HOME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Start time sent with the VIEW_HOME tracking event in onResume.
        mBeginRequestMillis = System.currentTimeMillis();
        getBaseActivity().redrawNavigationDrawer();
        setHasOptionsMenu(true);
        setHasFABMenuEnabled(true);
        CustomApplication.INSTANCE.setThemeContext(getBaseActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tab index saved here is restored in onViewCreated; the teaser height is saved with
        // it.
        outState.putInt("teaser_measured_height", mTeaserMeasuredHeight);
        outState.putInt("current_tab", mHomeBoxesTabIndex);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Wizard precedence: a server message first; else the home tips wizard while
        // "home_tips_key_2" is missing or true; else the search wizard, shown once when "updated"
        // is true and then switched off by resetting that flag.
        if (isFragmentUIActive()) {

            if (null != CustomApplication.INSTANCE.getCountry() && CustomApplication.INSTANCE.getCountry().isServerMessageActive(getBaseActivity().getApplicationContext())) {
                showWizard(WizardFragment.WIZARDS_TYPE.SERVER_MESSAGE);
            } else {
                SharedPreferences prefs = getBaseActivity().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
                boolean showHomeFragWizard = prefs.getBoolean("home_tips_key_2", true);
                if (showHomeFragWizard) {
                    showWizard(WizardFragment.WIZARDS_TYPE.HOME_WIZARD);
                } else {
                    boolean showSearchInSpotFragWizard = prefs.getBoolean("updated", false);
                    if (showSearchInSpotFragWizard) {
                        showWizard(WizardFragment.WIZARDS_TYPE.HOME_SEARCH_WIZARD);

                        SharedPreferences.Editor editPrefs = prefs.edit();
                        editPrefs.putBoolean("updated", false);
                        // commit writes the preference synchronously, so the flag is cleared
                        // before the wizard can be dismissed.
                        editPrefs.commit();
                    }
                }
            }
        }

        updateMessagesUnreadValue();

        // The title comes from the theme's brand_name attribute when the shop name string contains
        // the other shop name resource, compared in lower case; otherwise the shop name string
        // itself is the title.
        TypedValue shopName = new TypedValue();
        Resources.Theme theme = getBaseActivity().getTheme();
        theme.resolveAttribute(R.attr.brand_name, shopName, true);
        CharSequence screenTitle = shopName.string;

        String brandName = getString(R.string.shopname);
        if (brandName.toLowerCase().contains(getString(R.string.jumia_shopname).toLowerCase())) {
            getBaseActivity().setTitle(screenTitle.toString());
        } else {
            getBaseActivity().setTitle(brandName);
        }

        // Check version
        if (CheckVersion.run(CustomApplication.INSTANCE.getApplicationContext())) {
            CheckVersion.showDialog(getBaseActivity());
        }
        // Tracking
        Bundle viewHomePageBundle = new Bundle();
        viewHomePageBundle.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.VIEW_HOME, viewHomePageBundle);

        // Auto-login runs only when the app is not logged in and a stored customer token exists;
        // its result reaches processAutoLogin or the AUTO_LOGIN_EVENT error branch.
        if (!CustomApplication.INSTANCE.isLoggedIn() && CustomApplication.INSTANCE.getCustomerUtils() != null
                && CustomApplication.INSTANCE.getCustomerUtils().getToken() != null) {
            Log.i(TAG, "RETRO code1autologin sending request...");
            BaseRequest request = new CustomerAutoLoginRequest();
            RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
        }
        // Home content requests run 250 ms later on the main thread. When MabayaRequestUtils
        // starts a request it returns it, and the GET_MABAYA_PRODUCTS success or error handler
        // builds the tabs; when it returns null the tabs are built here, through brand sections
        // when the country's brand config is on, else with two tabs.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                BaseRequest request = new MainHomePageTeasersRequest();
                RequestManager.newRequest(request).setCallback(mResponseCallback).execute();

                request = MabayaRequestUtils.executeHomeMabayaRequest(mResponseCallback);

                if (request == null) {
                    if (CustomApplication.INSTANCE.getCountry().getBrandConfig()) {
                        request = new HomePageBrandsRequest();
                        RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
                    } else {
                        mNumberOfTabs = 2;
                        setupTabWidget();
                        BrandsSectionsTableHelper.clear();
                        getTabsContent();
                    }
                }

            }
        };
        handler.postDelayed(runnable, 250L);

        getBaseActivity().unlockNavigationDrawer(Gravity.START);
        getBaseActivity().lockNavigationDrawerClosed(Gravity.END);
        getBaseActivity().updateNavigationDrawerInfo();

        // Added here, as onPause removes it
        mMainScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        // Starts the teaser timer; populateLastViewedItems calls this again after teasers load,
        // and the null check on mTimer keeps a scheduled timer from being replaced.
        enableAutoScrollViewPager();
        if (null != getView()) {
            getView().invalidate();
            getView().requestLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Impressions are flushed before the pager adapter is reset below, because the homepage
        // box impressions are read from that adapter.
        sendTrackImpressions();

        // dismiss wizard when focus change
        if (mWizardFragment != null) {
            mWizardFragment.dismiss();
            // The wizard is shown through the child manager in showWizard(), like this removal.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.detach(mWizardFragment);
            ft.remove(mWizardFragment);
            ft.commit();
            mWizardFragment = null;
        }

        // Clean the Adapter
        if (null != mViewPagerHomepage.getAdapter()) {
            HomepagePagerAdapter pagerAdapter = (HomepagePagerAdapter) mViewPagerHomepage.getAdapter();
            pagerAdapter.resetTabPages();
        }

        // Remove OnScrollChangeListener from the ScrollView
        mMainScrollView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);

        // Cancels the teaser timer so the carousel stops advancing while the screen is paused;
        // onResume starts a new one.
        disableAutoScrollViewPager();

        // Stored on the application so the next onCreateView starts from the same teaser height.
        CustomApplication.setCurrentTeaserHeight(mTeaserMeasuredHeight);
    }

    /**
     * Pushes three kinds of impressions: the teasers, the recently viewed products, and each
     * homepage box tab, whose zero-based index is sent as the position string, e.g. "0" for the
     * first tab.
     */
    private void sendTrackImpressions() {
        if (mTeasersImpressions != null && !mTeasersImpressions.isEmpty()) {
            GTMTracker.pushPromoTeasersImpressions(new ArrayList<TeaserTracking>(mTeasersImpressions));
            // The teaser list is emptied after sending, so a second pause without a reload does
            // not send the same impressions twice while the pager adapter can still fill it.
            mTeasersImpressions.clear();
        }
        if (mListRecProdImpressions != null && !mListRecProdImpressions.isEmpty()) {
            GTMTracker.pushProductImpressions("Recently Viewed", mListRecProdImpressions, null, null);
            // With the field null, nothing more is pushed for recently viewed products until
            // populateLastViewedItems runs again.
            mListRecProdImpressions = null;
        }
        if (mViewPagerHomepage.getAdapter() != null) {
            HomepagePagerAdapter adpt = (HomepagePagerAdapter) mViewPagerHomepage.getAdapter();
            for (int i = 0; i < adpt.getCount(); i++) {
                GTMTracker.pushProductImpressions("Homepage Box: ", adpt.getHomeBoxImpressions(i), String.valueOf(i), null);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Cancel requests if ongoing
        if (mCurrentRequest != null && mCurrentRequest.getIsExecuting()) {
            mCurrentRequest.cancelRequest();
        }

        if (null != getBaseActivity()) {
            if (getBaseActivity().isDrawerOpened(Gravity.END)) {
                getBaseActivity().closeDrawer(Gravity.END);
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

        EventType eventType = request.getEventType();
        Log.d(TAG, "HANDLE EVENT SUCCESS: " + eventType);
        switch (eventType) {

        // Categories with no products are dropped before the pager sees them.
        case GET_CATEGORIES_EVENT:
            mCategories = ((CatalogCategoriesRequest) request).getResponse();
            mCategories = filterCategories();
            setupCategoriesPager();
            break;
        case GET_TEASERS_EVENT:
            // Recently viewed products are loaded only after teasers arrive, and that step also
            // restarts the auto-scroll when there are enough teaser pages.
            setupViewPagerWithTeasers(request);
            populateLastViewedItems();
            break;
        case GET_MABAYA_PRODUCTS:
            GenericCatalogPage response = ((GetMabayaProducts) request).getResponse();

            // Without "full_list", the result is cloned into mMabayaCatalogProductsList, which is
            // passed on to the catalog screen. With "full_list" it fills mMabayaProductsList,
            // which feeds the sponsored homepage section and the category pager. A success
            // without a page keeps both lists and the sellers as they were.
            if (!request.getResponseBundle().containsKey("full_list") && response != null && response.getProducts() != null) {
                mMabayaCatalogProductsList = (ArrayList<CatalogProduct>) ((ArrayList<CatalogProduct>) response.getProducts()).clone();
            } else if (response != null) {
                mMabayaProductsList = (ArrayList<CatalogProduct>) response.getProducts();
            }
            if (response != null) {
                mMabayaProductSellers = response.getProductSellers();
            }

            // Whatever the Mabaya result, the chain goes on to brand sections or straight to two
            // tabs, just as in the error branch and in onResume.
            if (CustomApplication.INSTANCE.getCountry().getBrandConfig()) {
                request = new HomePageBrandsRequest();
                RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
            } else {
                mNumberOfTabs = 2;
                setupTabWidget();
                BrandsSectionsTableHelper.clear();
                getTabsContent();
            }
            break;
        case GET_BRAND_PROMO_SECTIONS_EVENT:
            // A third brands tab is added only when filterBrandSections leaves at least one
            // section; content is requested before the tabs are rebuilt.
            mBrandPromoPage = (BrandPromoPage) request.getResponse();
            if (HomePageBrandsRequest.filterBrandSections(mBrandPromoPage.getPromoSections()).isEmpty()) {
                mNumberOfTabs = 2;
            } else {
                mNumberOfTabs = 3;
            }
            getTabsContent();
            setupTabWidget();
            break;
        case GET_PRODUCTS_EVENT:
            // mCurrentTeaser picks the destination: a seller teaser goes on to a seller
            // information request, a campaign to the campaign screen, and anything else to the
            // catalog or the no-results screen.
            if (mCurrentTeaser != null && mCurrentTeaser.getType() == Teaser.Type.ALL_SELLER_PRODUCTS) {
                processSellerProductsSuccess(request);
            } else if (mCurrentTeaser != null && mCurrentTeaser.getType() == Teaser.Type.CAMPAIGN) {
                processCampaignsSuccess(request);
                break;
            } else {
                processGetProductsSuccess(request);
            }
            break;
        case GET_SELLER_INFO:
            // Second step of the seller teaser flow: the search page that
            // processSellerProductsSuccess put in the request parameters is read from the response
            // bundle under the same key.
            Bundle bundle = request.getResponseBundle();
            response = bundle.getParcelable("catalog_product_page");
            SellerInformation sellerInformationResponse = ((SellerInformationRequest) request).getResponse();
            openSellerShop(response, sellerInformationResponse);
            break;
        case GET_PROMO_SECTIONS_EVENT:
            setupHomepageBoxes(request);
            break;
        case AUTO_LOGIN_EVENT:
            processAutoLogin();
            break;
        case GET_CUSTOMER_PDA_ORDERS:
            getBaseActivity().hideLoading();
            OrdersHistoricGroup groups = ((GetCustomerPDARequest) request).getResponse();
            // The PDA screen opens only when there is at least one order group; with zero the
            // loading indicator is just hidden.
            if (groups.getCount() > 0) {
                goToPDA(groups);
            }
            break;
        default:
        }

    }

    /**
     * Tracks the success with customer details when CUSTOMER is set, marks the app logged in and
     * then checks PDA actions; that check reads the logged-in flag, so it must come after
     * setLoggedIn.
     */
    private void processAutoLogin() {
        // Track auto login success
        Bundle bundleAutoLogin = new Bundle();

        bundleAutoLogin.putString("category", "MyAccount");
        bundleAutoLogin.putString("action", "AutoLoginSuccess");
        if (CustomApplication.CUSTOMER != null) {
            bundleAutoLogin.putString("label", CustomApplication.CUSTOMER.getIdAsString());
            bundleAutoLogin.putString("user_id", CustomApplication.CUSTOMER.getIdAsString());
            bundleAutoLogin.putString("screen_name", CustomApplication.CUSTOMER.getScreenName());
            bundleAutoLogin.putInt("number_of_purchases", CustomApplication.CUSTOMER.getTotalOrders());
            bundleAutoLogin.putString("gender", CustomApplication.CUSTOMER.getGender().name());
        }
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_LAUNCH_WITH_AUTOLOGIN, bundleAutoLogin);

        // The unread counter refresh waits 250 ms and checks the logged-in flag again when it
        // runs.
        if (CustomApplication.INSTANCE.getNumberOfUnreadMessagesInt() > 0) {
            Handler messagesunread = new Handler();
            Runnable messagesunreadrunnable = new Runnable() {
                @Override
                public void run() {
                    if (CustomApplication.INSTANCE.isLoggedIn()) {
                        getBaseActivity().updateUnreadValue(NavigationDrawerFragment.UnreadCounters.Messages);
                    }
                }
            };
            messagesunread.postDelayed(messagesunreadrunnable, 250L);
        }
        CustomApplication.INSTANCE.setLoggedIn(true);
        getBaseActivity().updateNavigationDrawerInfo();
        checkPDAActions();
    }

    /**
     * First step of the seller teaser flow: the first seller in the search page names the shop,
     * and the page itself travels in the seller information request's bundle so openSellerShop can
     * reuse it.
     */
    private void processSellerProductsSuccess(BaseRequest request) {
        Bundle responseBundle = null;
        GenericCatalogPage response = ((SearchRequest) request).getResponse();
        responseBundle = new Bundle();
        responseBundle.putString("screen_name", response.getSellerList().get(0).getScreenName());
        responseBundle.putParcelable("catalog_product_page", response);
        BaseRequest newRequest = new SellerInformationRequest();
        RequestManager.newRequest(newRequest).setParameters(responseBundle).setCallback(mResponseCallback).execute();
    }

    /**
     * The catalog page is always passed; URL, listing flags and title are added only when the page
     * has products, and the campaign screen opens either way after mCurrentTeaser is cleared.
     */
    private void processCampaignsSuccess(BaseRequest request) {
        Bundle responseBundle = new Bundle();
        GenericCatalogPage response = ((SearchRequest) request).getResponse();
        responseBundle.putParcelable("catalog_product_page", response);
        if (response != null && response.getTotalProducts() > 0) {
            if (mCurrentTeaser != null) {
                responseBundle.putString("catalog_url", mCurrentTeaser.getUrl());
            } else {
                responseBundle.putString("catalog_url", "");
            }
            responseBundle.putBoolean("fixed_listing", false);
            responseBundle.putBoolean("use_full_path", request.getResponseBundle().getBoolean("use_full_path", false));
            if (mCurrentTeaser != null && mCurrentTeaser.getTeaserName() != null) {
                responseBundle.putString("catalog_title", mCurrentTeaser.getTeaserName());
            } else {
                responseBundle.putString("catalog_title", getString(R.string.STRING_CAMPAIGN));
            }
        }
        mCurrentTeaser = null;
        ScreenManager.newScreen(FragmentType.CAMPAIGN).setParameters(responseBundle).addToBackstack()
                .show(getBaseActivity(), new Builder().withTitle(R.string.STRING_CAMPAIGN)
                        .withActionMenuList(EnumSet.of(ActionBarMenuItem.SEARCH_SCREEN, ActionBarMenuItem.CART)).withBackButtonEnabled(true)
                        .withExtendedToolBar(true).withRightDrawer(false));
    }

    /**
     * Reads mCurrentTeaser's URL before clearing it, so the teaser from the click must still be
     * set; the shop screen gets USER_PROFILE as its parent.
     */
    private void openSellerShop(GenericCatalogPage response, SellerInformation sellerInformationResponse) {
        Bundle responseBundle = new Bundle();
        ProductSeller sellerObject = response.getSellerList().get(0);
        responseBundle.putString("seller_screen_name", sellerObject.getScreenName());
        responseBundle.putParcelable("seller_information", sellerInformationResponse);
        responseBundle.putString("products_url", mCurrentTeaser.getUrl());
        responseBundle.putString("seller_image_url", sellerObject.getSellerProfileImage());
        responseBundle.putBoolean("seller_shop", true);
        responseBundle.putBoolean("comes_from_user_profile", true);
        mCurrentTeaser = null;
        ScreenManager.newScreen(FragmentType.SELLER_SHOP).setParent(FragmentType.USER_PROFILE).setParameters(responseBundle)
                .addToBackstack().show(getBaseActivity());
    }

    private void processGetProductsSuccess(BaseRequest request) {
        Bundle bundle = new Bundle();
        Bundle responseBundle = request.getResponseBundle();
        GenericCatalogPage response = ((SearchRequest) request).getResponse();
        // Show "No Products Found" when the page has no products
        if (response != null && !response.getProducts().isEmpty()) {

            // Search results carry the query from the response bundle and an empty catalog URL;
            // otherwise the URL comes from the teaser, then from the request's productUrl, and is
            // empty when neither exists.
            if (mFromSearch) {
                bundle.putString("catalog_url", "");
                bundle.putString("search_query", responseBundle.getString("search_query"));
                bundle.putBoolean("use_full_path", responseBundle.getBoolean("use_full_path", false));
                bundle.putString("fragment_name", CustomApplication.INSTANCE.getString(R.string.ga_search_results_list));

            } else {
                if (mCurrentTeaser != null) {
                    bundle.putString("catalog_url", mCurrentTeaser.getUrl());
                } else if (responseBundle.containsKey("productUrl")) {
                    bundle.putString("catalog_url", responseBundle.getString("productUrl"));
                } else {
                    bundle.putString("catalog_url", "");
                }
                bundle.putBoolean("fixed_listing", false);
                bundle.putBoolean("use_full_path", responseBundle.getBoolean("use_full_path", false));
                bundle.putString("fragment_name", CustomApplication.INSTANCE.getString(R.string.ga_campaign_results_list));

                // Title order: a non-empty teaser name; then a non-empty brand name, which wins
                // over the response's catalog_title and clears mBrand; then catalog_title; and the
                // deals string only when both title and brand are null. A brand with an empty name
                // and no catalog_title leaves the title null.
                if (mCurrentTeaser != null && mCurrentTeaser.getTeaserName() != null && !mCurrentTeaser.getTeaserName().isEmpty()) {
                    bundle.putString("catalog_title", mCurrentTeaser.getTeaserName());
                } else {
                    String catalogTitle = responseBundle.getString("catalog_title");

                    if (catalogTitle == null && mBrand == null) {
                        catalogTitle = getString(R.string.STRING_DEALS);

                    } else {
                        if (mBrand != null && !mBrand.getName().isEmpty()) {
                            catalogTitle = mBrand.getName();
                            mBrand = null;
                        }
                    }
                    bundle.putString("catalog_title", catalogTitle);
                }
            }
            // Mabaya sellers are merged into the page's own seller map, which travels with the
            // page; the merge is skipped when either map is null.
            bundle.putParcelableArrayList("mabaya_catalog_products", mMabayaCatalogProductsList);
            if (response != null && null != mMabayaProductSellers && null != response.getProductSellers()) {
                response.getProductSellers().putAll(mMabayaProductSellers);
            }
            bundle.putParcelable("catalog_product_page", response);
            ScreenManager.newScreen(FragmentType.CATALOG).setParameters(bundle).addToBackstack()
                    .show(getBaseActivity(), new Builder().withTitle(R.string.STRING_CATALOG_TITLE).withBackButtonEnabled(true)
                            .withActionMenuList(EnumSet.of(ActionBarMenuItem.SEARCH_SCREEN, ActionBarMenuItem.CART)).withExtendedToolBar(true)
                            .withRightDrawer(true));
            // Context fields are reset only on a non-empty result; the no-results branch leaves
            // mCurrentTeaser and mFromSearch as they were.
            mCurrentTeaser = null;
            mFromSearch = false;
        } else {
            ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).show(getBaseActivity());
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {

        Bundle bundle = request.getResponseBundle();
        boolean screenRedirection = false;
        if (!getBaseActivity().isNetworkAvailable()) {
            getBaseActivity().showSnackBar();
        }

        switch (request.getEventType()) {
        // A teaser failure still counts toward mRequestCount, so the views are enabled anyway.
        case GET_TEASERS_EVENT:
            mRequestCount--;
            if (mRequestCount <= 0) {
                enableViews();
            }
            break;
        case GET_MABAYA_PRODUCTS:
            // A Mabaya failure continues the same chain as its success, so the tabs are still
            // built.
            if (CustomApplication.INSTANCE.getCountry().getBrandConfig()) {
                request = new HomePageBrandsRequest();
                RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
            } else {
                mNumberOfTabs = 2;
                setupTabWidget();
                BrandsSectionsTableHelper.clear();
                getTabsContent();
            }
            break;
        case GET_BRAND_PROMO_SECTIONS_EVENT:
            // Brand sections failed, so the pager falls back to two tabs.
            mNumberOfTabs = 2;
            setupTabWidget();
            BrandsSectionsTableHelper.clear();
            getTabsContent();
            break;
        case GET_PRODUCTS_EVENT:
            // No network goes to the activity's error handling; a failure not from search shows no
            // results; a search failure shows no results only for SEARCH_NO_QUERY or
            // SEARCH_NO_RESULTS, and otherwise the generic error message is shown.
            if (request.getErrorCode() == ErrorCode.NO_NETWORK) {
                screenRedirection = true;
                getBaseActivity().handleErrorResponse(bundle);
            } else if (!mFromSearch) {
                screenRedirection = true;
                ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).show(getBaseActivity());
            } else {
                HashMap<String, List<String>> errors = (HashMap<String, List<String>>) bundle
                        .getSerializable("responseerrormessage");
                if (null != errors && null != errors.get("error")) {
                    List<String> errorList = errors.get("error");
                    if (errorList.contains("SEARCH_NO_QUERY") || errorList.contains("SEARCH_NO_RESULTS")) {
                        screenRedirection = true;
                        Bundle args = new Bundle();
                        args.putString("search_query", bundle.getString("search_query"));
                        ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).setParameters(args).addToBackstack()
                                .show(getBaseActivity());
                    }
                }
            }

            if (!screenRedirection) {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_GENERIC_ERROR_TEXT), true);
            }

            mCurrentTeaser = null;
            break;
        case GET_PROMO_SECTIONS_EVENT:
        case GET_RECENT_PRODUCTS_EVENT:
            mRequestCount--;
            if (mRequestCount <= 0) {
                enableViews();
            }
            break;
        case AUTO_LOGIN_EVENT:
            // A failed auto-login is tracked, the app is marked logged out and the live chat
            // button is hidden.
            Bundle bundleAutoLogin = new Bundle();
            bundleAutoLogin.putString("category", "MyAccount");
            bundleAutoLogin.putString("action", "AutoLoginFailed");

            TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_LAUNCH_WITHOUT_AUTOLOGIN, bundleAutoLogin);

            CustomApplication.INSTANCE.setLoggedIn(false);
            getBaseActivity().updateNavigationDrawerInfo();
            getBaseActivity().setChildFabVisibility(R.drawable.ico_live_chat, View.GONE);
            break;
        case GET_CUSTOMER_PDA_ORDERS:
            getBaseActivity().hideLoading();
            break;
        default:
            // Other events open no results for the two search error codes and otherwise leave the
            // error to the activity.
            HashMap<String, List<String>> errors = (HashMap<String, List<String>>) bundle
                    .getSerializable("responseerrormessage");
            if (null != errors && null != errors.get("error")) {
                List<String> errorList = errors.get("error");
                if (errorList.contains("SEARCH_NO_QUERY") || errorList.contains("SEARCH_NO_RESULTS")) {
                    screenRedirection = true;
                    Bundle args = new Bundle();
                    args.putString("search_query", bundle.getString("search_query"));
                    ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).setParameters(args).addToBackstack()
                            .show(getBaseActivity());
                }
            }

            if (!screenRedirection) {
                getBaseActivity().handleErrorResponse(bundle);
            }
            break;
        }

        return screenRedirection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View homeLayoutView = inflater.inflate(R.layout.home_fragment_layout, container, false);

        // Textviews
        mRecentItemsText = (TextView) homeLayoutView.findViewById(R.id.recently_viewed_label);
        mMainFragmentContainer = homeLayoutView.findViewById(R.id.main_fragment_container);
        mRecentProductsList = (RecyclerView) homeLayoutView.findViewById(R.id.recently_viewed_list);
        mRecentViewedOuterListContainer = (LinearLayout) homeLayoutView.findViewById(R.id.recently_viewed_outerlist_container);
        mViewPagerTeasers = (ViewPager) homeLayoutView.findViewById(R.id.viewpager_teasers);
        mTeasersContainer = (RelativeLayout) homeLayoutView.findViewById(R.id.teasers_container);
        mViewPagerHomepage = (ViewPager) homeLayoutView.findViewById(R.id.homepage_pager);
        ((WrapperViewPager) mViewPagerHomepage).lockSwipe();
        mHomepagePagerTabStrip = (TabLayout) homeLayoutView.findViewById(R.id.homepage_pager_tab);
        mSearchBar = homeLayoutView.findViewById(R.id.search_bar_container);
        mSearchBar.setOnClickListener(this);
        ActionBar mActionBar = getBaseActivity().getSupportActionBar();
        if (null != mActionBar) {
            mActionBar.setElevation(0);
        }
        // The teaser height starts from the value the last onPause stored on the application.
        mTeaserMeasuredHeight = CustomApplication.getCurrentTeaserHeight();

        mMainScrollView = (ScrollView) homeLayoutView.findViewById(R.id.main_fragment_scroll);

        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Alpha falls from 1 at scroll 0 to 0 at 100 px and goes negative beyond that;
                // e.g. scrollY 25 gives 0.75, and scrollY 100 gives 0, which hides the bar, shows
                // the search menu item and raises the action bar elevation to 8.
                float alpha = (100 - mMainScrollView.getScrollY()) / 100F;//Transparency value based on scroll position
                Log.i("SCROLL", " VERTICAL OFFSET  " + mMainScrollView.getScrollY() + " alpha value " + alpha);
                if (null != mSearchBar) {
                    ViewHelper.setAlpha(mSearchBar, alpha);
                    if (alpha <= 0) {
                        mSearchBar.setVisibility(View.GONE);
                        if (null != mSearchMenuItem) {
                            mSearchMenuItem.setVisible(true);

                            //Set actionbar elevation
                            ActionBar mActionBar = getBaseActivity().getSupportActionBar();
                            if (null != mActionBar) {
                                mActionBar.setElevation(8);
                            }
                        }
                    } else {
                        mSearchBar.setVisibility(View.VISIBLE);
                        if (null != mSearchMenuItem) {
                            mSearchMenuItem.setVisible(false);
                            //Set actionbar elevation
                            ActionBar mActionBar = getBaseActivity().getSupportActionBar();
                            if (null != mActionBar) {
                                mActionBar.setElevation(0);
                            }
                        }
                    }
                }
            }
        };

        return homeLayoutView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds the FAB sub-buttons, then checks PDA actions, which can open the PDA screen at
        // once for a logged-in user.
        setFloatingActionsMenuOptions(generateFabMenuSubButtons());
        checkPDAActions();

        // The tab index is restored here, before onResume's delayed requests call setupTabWidget,
        // so the rebuilt tabs select it.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_tab")) {
            mHomeBoxesTabIndex = savedInstanceState.getInt("current_tab");
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item starts hidden because the in-page search bar shows at the top; the
        // scroll listener toggles it afterwards.
        mSearchMenuItem = menu.findItem(R.id.action_search_screen);
        mSearchMenuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sell closes the left drawer and then still goes on to BaseFragment's handling; the right
        // drawer item toggles the drawer and the search item opens search, and both consume the
        // event.
        if (R.id.action_sell == id) {
            getBaseActivity().closeDrawer(Gravity.START);
            onClickOnSell();
        } else if (R.id.action_right_drawer == id) {
            if (getBaseActivity().isDrawerOpened(Gravity.END)) {
                getBaseActivity().closeDrawer(Gravity.END);
            } else {
                getBaseActivity().openDrawer(Gravity.END);
            }
            return true;
        } else if (id == R.id.action_search_screen) {
            ScreenManager.newScreen(FragmentType.SEARCH_CATEGORIES).addToBackstack().show(getBaseActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-null search term sends a query with use_full_path false; otherwise the catalog URL is
     * sent sorted by popularity with use_full_path true. Both ask for page 1 with 30 items, and
     * is_campaign follows mCurrentTeaser's type at call time.
     */
    private void getProducts(String searchTerm, String catalogUrl) {
        Bundle productRequestBundle = new Bundle();
        if (searchTerm != null) {
            productRequestBundle.putString("searchQuery", searchTerm);
            productRequestBundle.putBoolean("use_full_path", false);
        } else {
            productRequestBundle.putString("productUrl", catalogUrl);
            productRequestBundle.putInt("sort", ProductsSortConstants.POPULARITY.ordinal());
            productRequestBundle.putBoolean("use_full_path", true);
        }
        productRequestBundle.putInt("page", 1);
        productRequestBundle.putInt("maxitems", 30);
        showLoading();
        if (mCurrentTeaser != null && mCurrentTeaser.getType() == Teaser.Type.CAMPAIGN) {
            productRequestBundle.putBoolean("is_campaign", true);
        } else {
            productRequestBundle.putBoolean("is_campaign", false);
        }
        BaseRequest request = new SearchRequest();
        // Kept in mCurrentRequest so onBackPressed can cancel it.
        RequestManager.newRequest(mCurrentRequest = request).setParameters(productRequestBundle).setCallback(mResponseCallback)
                .execute();
    }

    /**
     * Waits 500 ms and then does nothing while mIsRefreshing is set. Logged-in users, or countries
     * that log in at the last step, go straight to create product; others go to login with create
     * product stored as the next step.
     */
    private void onClickOnSell() {

        mMainFragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsRefreshing) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("next_step", true);
                    if (CustomApplication.INSTANCE.isLoggedIn() || CustomApplication.INSTANCE.getCountry().isLoginAtLastStep()) {
                        ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParameters(bundle).addToBackstack()
                                .show(getBaseActivity());
                    } else {
                        CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
                        CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
                        ScreenManager.newScreen(FragmentType.LOGIN).setParameters(bundle).show(getBaseActivity());
                    }
                }
            }
        }, 500L);

    }

    private void showLoading() {
        showLoading(true, false);
    }

    /**
     * Acts only while the UI is active: shows the activity's loading state, then shows or hides
     * the loading_progress view; e.g. showLoading() leaves that view visible.
     */
    private void showLoading(boolean showOther, boolean hideLoadingView) {
        if (isFragmentUIActive()) {
            View loadingView = getBaseActivity().findViewById(R.id.loading_progress);
            getBaseActivity().showLoading(showOther, false);
            if (null != loadingView) {
                loadingView.setVisibility(hideLoadingView ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The re-enable is posted to the main thread queue instead of run inline, so it takes effect
     * after the current callback returns.
     */
    private void enableViews() {
        Handler enableViewsHandler = new Handler();
        Runnable enableViewsRunnable = new Runnable() {

            @Override
            public void run() {
                mViewEnabled = true;
                getBaseActivity().unlockNavigationDrawer(Gravity.START);
                mIsRefreshing = false;
            }
        };
        enableViewsHandler.post(enableViewsRunnable);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!isFragmentUIActive()) {
            return;
        }
        if (isDetached()) {
            return;
        }
        if (null != mWizardFragment) {
            // next wizard
            if (mWizardFragment.getWizardType() != WizardFragment.WIZARDS_TYPE.SERVER_MESSAGE) {
                showWizard(WizardFragment.WIZARDS_TYPE.HOME_SEARCH_WIZARD);
            } else {

                // After a server message, an active kill switch finishes the activity on the next
                // loop turn; otherwise the same preference rules as onResume pick the next wizard.
                if (CustomApplication.INSTANCE.getCountry().isServerKillSwitchActive(getBaseActivity().getApplicationContext())) {
                    Handler handler = new Handler();
                    Runnable finishActivityRunnable = new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();

                        }
                    };
                    handler.post(finishActivityRunnable);

                } else if (isFragmentUIActive()) {
                    SharedPreferences prefs = getBaseActivity().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
                    boolean showHomeFragWizard = prefs.getBoolean("home_tips_key_2", true);
                    if (showHomeFragWizard) {
                        showWizard(WizardFragment.WIZARDS_TYPE.HOME_WIZARD);
                    } else {
                        boolean showSearchInSpotFragWizard = prefs.getBoolean("updated", false);
                        if (showSearchInSpotFragWizard) {
                            showWizard(WizardFragment.WIZARDS_TYPE.HOME_SEARCH_WIZARD);

                            SharedPreferences.Editor editPrefs = prefs.edit();
                            editPrefs.putBoolean("updated", false);
                            editPrefs.commit();
                        }
                    }
                }

            }
        }

    }

    public void updateMessagesUnreadValue() {
        // Requires unread messages, a logged-in user and an active UI; the grow-shrink animation
        // is started 1.5 s later, only on the first call that passes.
        if (CustomApplication.INSTANCE.getNumberOfUnreadMessagesInt() > 0 && CustomApplication.INSTANCE.isLoggedIn() && isFragmentUIActive()) {
            final Animation anim = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.grow_shrink);
            if (!mIsAnimatingMessagesUnread) {
                mIsAnimatingMessagesUnread = true;
                Handler animMessages = new Handler();
                Runnable animMessagesRunnable = new Runnable() {
                    @Override
                    public void run() {
                        anim.start();
                    }
                };
                animMessages.postDelayed(animMessagesRunnable, 1500L);

            }
        }
    }

    /**
     * Show a WizardFragment dialog
     *
     * @param wizardType
     */
    private void showWizard(WizardFragment.WIZARDS_TYPE wizardType) {
        // Each call replaces mWizardFragment with a new dialog in the child fragment manager under
        // the wizard tag.
        if (isFragmentUIActive()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            mWizardFragment = new WizardFragment();

            // add the parameters
            Bundle args = new Bundle();
            args.putSerializable("wizard_type", wizardType);
            mWizardFragment.setArguments(args);
            // Only these two types call back onDismiss, which chains the next wizard.
            if (wizardType == WizardFragment.WIZARDS_TYPE.HOME_WIZARD || wizardType == WizardFragment.WIZARDS_TYPE.SERVER_MESSAGE) {
                // when either HOME_WIZARD or SERVER_MESSAGE is shown
                mWizardFragment.setOnDismissListener(this);
            }
            // show
            mWizardFragment.show(ft, "wizard_tag");
        }
    }

    private void setupViewPagerWithTeasers(BaseRequest request) {
        // A response flagged cache_setting clears the teaser pages so the new set replaces them;
        // without that flag a filled pager is left as it is.
        if (mViewPagerTeasers.getChildCount() > 0 && request.getResponseBundle().containsKey("cache_setting")) {
            mViewPagerTeasers.removeAllViews();
        }

        // A teaser success counts toward enabling the views even when no teasers came back.
        mRequestCount--;
        if (mRequestCount <= 0) {
            enableViews();
        }

        TeasersPagerAdapter teaserAdapter = null;
        if (mViewPagerTeasers.getChildCount() == 0) {
            mTeasers = ((MainHomePageTeasersRequest) request).getResponse();
            // In RTL layouts the list is reversed before the adapter and the indicators see it.
            if (CustomApplication.INSTANCE.isRTL() && null != mTeasers) {
                Collections.reverse(mTeasers);
            }
            mTeasersImpressions = new ArrayList<TeaserTracking>();

            teaserAdapter = new TeasersPagerAdapter.Builder(getActivity().getApplicationContext())
                    .withInflater(getActivity().getLayoutInflater()).withContainer(mTeasersContainer).withItems(mTeasers)
                    .withTeaserTracking(mTeasersImpressions).withClickListener(mOnClickListener)
                    .isTabletLandscape(isTabletLandscapeMode()).build();

            // A null or empty list attaches no adapter and leaves the container's visibility
            // unchanged.
            if (null == mTeasers || mTeasers.isEmpty()) {
                return;
            }
            mTeasersContainer.setVisibility(View.VISIBLE);
            mViewPagerTeasers.setAdapter(teaserAdapter);

            // Starts in the middle of the adapter's count; e.g. a count of 10 starts on item 5, or
            // on item 4 in RTL.
            int firstItem = teaserAdapter.getCount() / 2;
            if (CustomApplication.INSTANCE.isRTL()) {
                mViewPagerTeasers.setCurrentItem(firstItem - 1);
            } else {
                mViewPagerTeasers.setCurrentItem(firstItem);
            }
            // The indicator listener gets the number of teasers, not the adapter's count.
            mViewPagerTeasers.addOnPageChangeListener(new IndicatorsOnPageChangeListener(
                    mTeasersContainer, mTeasers.size(), false, true));
        }
    }

    /**
     * Mabaya promos are added to the response before any adapter sees it. Without an adapter one
     * is built from the boxes only, but it is set on the pager only when there are sections;
     * otherwise the existing adapter gets the new page.
     */
    private void setupHomepageBoxes(BaseRequest request) {
        PromoPage response = ((MainHomePageBoxesRequest) request).getResponse();
        if (mMabayaProductsList != null && !mMabayaProductsList.isEmpty()) {
            addMabayaPromos(response);
        }
        if (null == mViewPagerHomepage.getAdapter()) {
            HomepagePagerAdapter homepagePagerAdapter = new HomepagePagerAdapter(getBaseActivity(), response,
                    null, null, null, getBaseActivity().getMabayaColor(),
                    mBrandPromoPage, mNumberOfTabs, brandClickListener);

            if (response.getPromoSections().isEmpty()) {
                return;
            }
            homepagePagerAdapter.setOnPromoItemClickListener(mOnPromoItemClickListener);
            mViewPagerHomepage.setAdapter(homepagePagerAdapter);
            mViewPagerHomepage.postInvalidate();
            setupTabs(mViewPagerHomepage);
        } else {
            HomepagePagerAdapter adapter = (HomepagePagerAdapter) mViewPagerHomepage.getAdapter();
            adapter.setOnPromoItemClickListener(mOnPromoItemClickListener);
            adapter.setPromoPage(response);
            mViewPagerHomepage.postInvalidate();
        }

    }

    private void addMabayaPromos(PromoPage response) {
        ArrayList<PromoSection> sections = response.getPromoSections();
        // Mabaya sellers are merged into the promo page's seller map first, even when the
        // sponsored section is dropped below.
        response.getSellerMap().putAll(mMabayaProductSellers);
        PromoSection promoSection = new PromoSection();
        if (mMabayaProductsList != null && !mMabayaProductsList.isEmpty()) {
            promoSection.setProducts(mMabayaProductsList);
            promoSection.setTitle(getString(R.string.STRING_SPONSORED_PRODUCTS));
            promoSection.setTotalProducst(mMabayaProductsList.size());
            promoSection.setId("id_mabaya");
            // With no sections at all the sponsored section is dropped.
            if (sections == null || sections.isEmpty()) {
                return;
            }
            // Sponsored section goes second
            if (sections.size() == 1) {
                sections.add(promoSection);
            } else {
                // Taking out the first section, inserting the sponsored one at 0 and then the old
                // first at 0 keeps the first section on top; e.g. [A, B, C] becomes [A, M, B, C].
                PromoSection temp = sections.remove(0);
                sections.add(0,promoSection);
                sections.add(0,temp);
            }
        }
    }

    /**
     * Keeps only categories with a positive product count, in the same order, in a new list.
     */
    private ArrayList<Category> filterCategories() {
        ArrayList<Category> filteredCategories = new ArrayList<Category>();

        for (Category category : mCategories) {
            if (0 < category.getProductCount())
                filteredCategories.add(category);
        }

        return filteredCategories;
    }

    /**
     * With no categories, only the Mabaya products go to an existing adapter. With categories, the
     * first builder of the pager creates the adapter with categories, Mabaya data and brands, and
     * later calls push the same data into it. The request flag is cleared either way.
     */
    private void setupCategoriesPager() {

        if (null == mCategories || mCategories.isEmpty()) {
            if (null != mViewPagerHomepage.getAdapter()) {
                HomepagePagerAdapter adapter = (HomepagePagerAdapter) mViewPagerHomepage.getAdapter();
                adapter.setMabayaProducts(mMabayaProductsList);
            }
        } else {
            if (null == mViewPagerHomepage.getAdapter()) {
                HomepagePagerAdapter adapter = new HomepagePagerAdapter(getBaseActivity(), null, mCategories,
                        mMabayaProductsList, mMabayaProductSellers, getBaseActivity().getMabayaColor(), mBrandPromoPage, mNumberOfTabs, brandClickListener);
                adapter.setResponseCallback(mResponseCallback);
                adapter.setOnPromoItemClickListener(mOnPromoItemClickListener);
                mViewPagerHomepage.setAdapter(adapter);
                setupTabs(mViewPagerHomepage);
            } else {
                ((HomepagePagerAdapter) mViewPagerHomepage.getAdapter()).setMabayaProducts(mMabayaProductsList).
                        setResponseCallback(mResponseCallback).setCategories(mCategories).setHomeBrands(mBrandPromoPage);
            }
            mViewPagerHomepage.postInvalidate();
        }

        mRequestingCategories = false;
    }

    /**
     * Selecting a tab moves the pager and records the index that onSaveInstanceState saves;
     * unselect and reselect do nothing.
     */
    private void setupTabs(final ViewPager viewPager) {
        mHomepagePagerTabStrip.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                mHomeBoxesTabIndex = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The timer is created in a posted runnable and fires every 7 s after a first 7 s delay; the
     * direction flag is false in RTL and true otherwise.
     */
    private void enableAutoScrollViewPager() {
        if (null == mTimer) {
            Handler mTimerHandler = new Handler();
            Runnable mTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    mTimer = new Timer();
                    mTimer.scheduleAtFixedRate(new AutoScrollViewPagerTask(getBaseActivity(), mViewPagerTeasers,
                            CustomApplication.INSTANCE.isRTL() ? false : true), 7000, 7000);
                }
            };
            mTimerHandler.post(mTimerRunnable);
        }
    }

    private void disableAutoScrollViewPager() {
        // cancel stops later runs and purge drops the cancelled tasks; the field is then nulled
        // because a cancelled Timer cannot be scheduled again, so the next enable makes a new one.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = null;
    }

    private void populateLastViewedItems() {
        ArrayList<CatalogProduct> recentProductList = LastViewedTableHelper.loadRecentProducts();
        // Item spacing is 4 on tablets and 10 otherwise.
        int padding = 10;
        if (!recentProductList.isEmpty()) {
            // A new impressions list is handed to the adapter, and sendTrackImpressions pushes it
            // later.
            mListRecProdImpressions = new ArrayList<ProductImpression>();
            ProductsRecyclerAdapter adapter = new ProductsRecyclerAdapter(recentProductList, mListRecProdImpressions, false, true);
            adapter.setUseMargins(false);
            adapter.setOnItemClickListener(mOnItemClickListener);
            if (getBaseActivity().isTablet()) {
                padding = 4;
            } else {
                padding = 10;
            }
            // The spacing is added once, with the list's first adapter, as each reload comes here
            if (null == mRecentProductsList.getAdapter()) {
                mRecentProductsList.addItemDecoration(new SpacesItemDecoration(padding, 0,
                        padding, 0));
            }
            mRecentProductsList.setAdapter(adapter);
            // Layout is reversed only for RTL before API 17, where the platform has no RTL layout
            // support.
            mRecentProductsList.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.HORIZONTAL, CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1));
            mRecentProductsList.setNestedScrollingEnabled(false);
            mRecentViewedOuterListContainer.setVisibility(View.VISIBLE);
            mRecentItemsText.setVisibility(View.VISIBLE);
        } else {
            mRecentViewedOuterListContainer.setVisibility(View.GONE);
            mRecentProductsList.setVisibility(View.GONE);
            mRecentItemsText.setVisibility(View.GONE);
        }
        // Auto-scroll restarts only when the teaser pager holds more than one child page.
        if (mViewPagerTeasers.getChildCount() > 1) {
            enableAutoScrollViewPager();
        }
    }

    // PDA STUFF
    private void checkPDAActions() {
        // Needs a logged-in customer with PDA actions, no PDA screen opened yet, and no functional
        // test run.
        if (CustomApplication.INSTANCE.isLoggedIn() && !this.mExecutedPDAScreen && CustomApplication.CUSTOMER.hasPDAActions()
                && !CustomApplication.INSTANCE.isFunctionalTests()) {
            callPDAOrderActions();
        }
    }

    private void callPDAOrderActions() {

        // Shows loading; both the success and the error branch of GET_CUSTOMER_PDA_ORDERS hide it.
        getBaseActivity().showLoading();
        BaseRequest request = new GetCustomerPDARequest();
        RequestManager.newRequest(request).setCallback(this.mResponseCallback).execute();
    }

    private void goToPDA(OrdersHistoricGroup groups) {
        // Marked before opening, so later checks do not request the screen again.
        mExecutedPDAScreen = true;
        Bundle bundle = new Bundle();
        bundle.putParcelable(PDAActionsFragment.ORDER_GROUP, groups);

        ScreenManager.newScreen(FragmentType.PDA_ORDER_ACTIONS).setParameters(bundle).addToBackstack()
                .show(getBaseActivity(), new Builder().withExtendedToolBar(false).withRightDrawer(false).withActionMenuList(null));
    }

    @Override
    public void onClick(View view) {

        // Handles only the search bar registered in onCreateView; other IDs are ignored.
        switch (view.getId()) {
        case R.id.search_bar_container:
            ScreenManager.newScreen(FragmentType.SEARCH_CATEGORIES).addToBackstack().show(getBaseActivity());
            break;

        default:
            break;
        }
    }

    /**
     * Emptying the list makes the next getTabsContent request categories again instead of reusing
     * these.
     */
    public void clearCategories() {
        if (null != mCategories) {
            mCategories.clear();
        }
    }

    /**
     * Categories are requested when absent, or reused to set up the pager unless a request is
     * pending; the homepage boxes are requested on every call.
     */
    private void getTabsContent() {
        if (null == mCategories || mCategories.isEmpty()) {
            mRequestingCategories = true;
            RequestManager.newRequest(new CatalogCategoriesRequest()).setCallback(mResponseCallback).execute();
        } else if (!mRequestingCategories && null != mCategories && !mCategories.isEmpty()) {
            setupCategoriesPager();
        }
        RequestManager.newRequest(new MainHomePageBoxesRequest()).setCallback(mResponseCallback).execute();
    }

    private void setupTabWidget() {
        // The tab index is read before removeAllTabs(), because removing tabs can fire the
        // selection listener, which overwrites mHomeBoxesTabIndex. A saved index past the tabs now
        // added (the brands tab when only 2 are built) selects the last tab.
        int currentTab = mHomeBoxesTabIndex;
        mHomepagePagerTabStrip.removeAllTabs();
        final TabLayout.Tab recommendedTab = mHomepagePagerTabStrip.newTab();
        recommendedTab.setText(getString(R.string.STRING_HOMEPAGE_TAB_RECOMMENDED));
        mHomepagePagerTabStrip.addTab(recommendedTab);
        final TabLayout.Tab categoriesTab = mHomepagePagerTabStrip.newTab();
        categoriesTab.setText(getString(R.string.STRING_SEARCH_SUGGESTION_CATEGORIES));
        mHomepagePagerTabStrip.addTab(categoriesTab);
        // The brands tab is added third, only when mNumberOfTabs is above 2.
        if (mNumberOfTabs > 2) {
            final TabLayout.Tab brandsTab = mHomepagePagerTabStrip.newTab();
            brandsTab.setText(getString(R.string.STRING_BRANDS));
            mHomepagePagerTabStrip.addTab(brandsTab);
        }
        mHomepagePagerTabStrip.setTabMode(TabLayout.MODE_FIXED);
        // Reselects the tab the user was on before the rebuild, or the one restored from saved
        // state.
        mHomepagePagerTabStrip.getTabAt(Math.min(currentTab, mHomepagePagerTabStrip.getTabCount() - 1)).select();
    }
}
