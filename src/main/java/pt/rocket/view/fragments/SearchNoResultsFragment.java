/*
 * Shows the empty-results screen and, under the message, a pager of home-page teasers fetched on
 * every resume that scrolls itself on a timer. Tapping a teaser either opens product details
 * directly or runs a search whose result, in onSuccessEvent, leads to a campaign, a catalog, or
 * (after a second seller-information request) a seller shop. mCurrentTeaser carries the clicked
 * teaser from the click to those callbacks and is cleared once navigation happens. mTimer is
 * started once teasers load or a touch is released, and stopped on drag or pause. Impressions
 * gathered by the adapter are pushed on pause.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.MainHomePageTeasersRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.requests.SellerInformationRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.TeasersPagerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.SellerInformation;
import pt.rocket.view.objects.Teaser;
import pt.rocket.view.objects.TeaserTracking;
import pt.rocket.view.tasks.AutoScrollViewPagerTask;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.viewpagerindicator.IndicatorsOnPageChangeListener;

public class SearchNoResultsFragment extends BaseFragment {

    /**
     * Holds the pager and its indicators; it only becomes visible once a non-empty teaser list
     * arrives.
     */
    private RelativeLayout mTeasersContainer;

    private View mTeaserMessage;

    /**
     * Teasers as returned by the request, reversed in RTL; the list order gives the click position
     * sent to tracking.
     */
    private ArrayList<Teaser> mTeasers;

    /**
     * Filled by the pager adapter, pushed and emptied in onPause, and rebuilt on the next
     * teasers load.
     */
    private ArrayList<TeaserTracking> mTeasersImpressions;

    private ViewPager mViewPagerTeasers;

    /**
     * The teaser whose search is in flight; the success callbacks read it to pick a destination,
     * and each branch clears it after navigating.
     */
    private Teaser mCurrentTeaser;

    /**
     * Null means auto-scroll is off; both enable and disable test it, so repeated calls are
     * harmless.
     */
    private Timer mTimer;

    /**
     * Set for the category and seller cases and never set back to false here, so a later resume
     * keeps the changed title.
     */
    private boolean mNoProductsMessage = false;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only teaser item containers are handled; their tag holds the Teaser that was bound
            // to them.
            if (v.getId() == R.id.view_pager_teaser_item_container) {
                Teaser teaser = (Teaser) v.getTag();
                Bundle bundle = new Bundle();
                // Position is 1-based: the teaser at list index 2 is reported as position 3.
                TeaserTracking teaserClicked = new TeaserTracking(mTeasers.indexOf(teaser) + 1,
                        teaser);
                GTMTracker.pushTeaserClick(teaserClicked);
                getBaseActivity().showLoading(false);
                // Product teasers open details at once with no request; every other type first
                // runs a search.
                if (teaser.getType() == Teaser.Type.PRODUCT) {
                    bundle.putString("productUrl", teaser.getUrl());
                    ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS)
                            .setParameters(bundle)
                            .addToBackstack()
                            .show(getBaseActivity());

                } else {
                    // Stored so onSuccessEvent knows which teaser the search response belongs to.
                    mCurrentTeaser = (Teaser) v.getTag();
                    // Campaigns ask only for 30 items per page; other teasers ask for page 1,
                    // sorted by popularity, at most 30 items.
                    if (teaser.getType() == Teaser.Type.CAMPAIGN) {
                        bundle = new Bundle();
                        bundle.putInt("itemsPerPage", 30);
                    } else {
                        bundle = new Bundle();
                        bundle.putInt("sort", ProductsSortConstants.POPULARITY.ordinal());
                        bundle.putInt("page", 1);
                        bundle.putInt("maxitems", 30);
                    }
                    bundle.putString("productUrl", teaser.getUrl());
                    RequestManager.newRequest(new SearchRequest()).setParameters(bundle)
                            .setCallback(mResponseCallback)
                            .execute();
                }
            }
        }
    };

    public SearchNoResultsFragment() {
        // Passes the base class the screen title, a search action-bar item and a boolean flag.
        super(R.string.STRING_ACTION_SEARCH, EnumSet.of(ActionBarMenuItem.SEARCH), true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.SEARCH_NO_RESULTS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded once at creation, so the timing sent in every onResume measures from creation
        // rather than from that resume.
        mBeginRequestMillis = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();

        // No arguments means the screen was opened for a seller; a "category" key means a
        // category; a plain search sets neither case.
        Bundle extras = getArguments();
        if (extras != null) {
            // If we comes from a category the extras contain "category" key
            if (extras.containsKey("category")) {
                mNoProductsMessage = true;
            }
        } else {
            // If we don't have any extras it's because we comes from a seller
            mNoProductsMessage = true;
        }
        if (mNoProductsMessage) {
            getBaseActivity().setTitle(R.string.STRING_NO_PRODUCTS_FOUND);
        }

        Bundle trackingMap = new Bundle();
        getResources();
        trackingMap.putString("screen_name", "SearchResults_Empty");
        // Tracking
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.SEARCH_RESULTS_EMPTY, trackingMap);

        // The same bundle is reused, so the timing event carries screen_name as well as
        // begin_time.
        trackingMap.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.SEARCH_RESULTS_EMPTY, trackingMap);

        // Requested on each resume; the success handler ignores it when the pager already holds
        // pages.
        RequestManager.newRequest(new MainHomePageTeasersRequest())
                .setCallback(mResponseCallback)
                .execute();
        getBaseActivity().hideLoading();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pushed once, then emptied so a later pause does not send the same impressions again.
        if (mTeasersImpressions != null && !mTeasersImpressions.isEmpty()) {
            GTMTracker.pushPromoTeasersImpressions(new ArrayList<TeaserTracking>(mTeasersImpressions));
            mTeasersImpressions.clear();
        }
        // Stops the timer so it does not keep paging while the fragment is not shown.
        disableAutoScrollViewPager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater
                .inflate(R.layout.no_search_results_view, container, false);

        mViewPagerTeasers = (ViewPager) mainView.findViewById(R.id.no_search_result_viewpager_teasers);
        // Lets a drag pause auto-scroll and a release resume it.
        mViewPagerTeasers.setOnTouchListener(mTouchListener);
        mTeasersContainer= (RelativeLayout) mainView.findViewById(R.id.no_search_result_teasers_container);
        TextView message = (TextView) mainView.findViewById(R.id.no_search_result_message);
        mTeaserMessage = mainView.findViewById(R.id.no_search_result_teasers_text);

        // Picks the explanation text: seller text with no arguments, category text with a
        // "category" key, otherwise the layout's own text.
        Bundle extras = getArguments();
        // If we don't have any extras it's because we comes from a seller
        if (extras == null) {
            message.setText(getString(R.string.STRING_SELLER_NO_PRODUCT_EXPLANATION_TEXT));
        } else {
            // If we comes from a category the extras contain "category" key
            if (extras.containsKey("category")) {
                message.setText(getString(R.string.STRING_CATEGORY_NO_PRODUCT_EXPLANATION_TEXT));
            }
        }

        getBaseActivity().setCustomSearchViewStatus(true);
        return mainView;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // True only for the two search error codes below; the result is returned to the caller.
        boolean errorHandled = false;
        Bundle bundle = request.getResponseBundle();
        switch (request.getEventType()) {
            // A failed teasers load just leaves the teaser area hidden.
            case GET_TEASERS_EVENT:
                getBaseActivity().hideLoading();
                break;
            case GET_PRODUCTS_EVENT:
                // A failed teaser search opens a fresh no-results screen, not added to the back
                // stack.
                ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
                        .show(getBaseActivity());
                break;
            default:
                // Looks for a list under "error"; SEARCH_NO_QUERY and SEARCH_NO_RESULTS both open
                // a no-results screen on the back stack that carries the search query.
                HashMap<String, List<String>> errors = (HashMap<String, List<String>>) bundle
                        .getSerializable("responseerrormessage");
                if (null != errors) {
                    if (null != errors.get("error")) {
                        List<String> catalogErrors = errors.get("error");
                        if (catalogErrors.contains("SEARCH_NO_QUERY")) {
                            errorHandled = true;
                            Bundle args = new Bundle();
                            args.putString("search_query", bundle.getString("search_query"));
                            ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
                                    .setParameters(args)
                                    .addToBackstack()
                                    .show(getBaseActivity());
                        } else if (catalogErrors.contains("SEARCH_NO_RESULTS")) {
                            errorHandled = true;
                            Bundle args = new Bundle();
                            args.putString("search_query", bundle.getString("search_query"));
                            ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
                                    .setParameters(args)
                                    .addToBackstack()
                                    .show(getBaseActivity());
                        }
                    }
                }
                // Any other error goes to the activity's generic handler.
                if (!errorHandled) {
                    getBaseActivity().handleErrorResponse(bundle);
                    getBaseActivity().hideLoading();
                }
                break;
        }
        // Runs on every path, so loading is always hidden after an error.
        getBaseActivity().hideLoading();
        return errorHandled;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case GET_TEASERS_EVENT:
                // Builds the pager only once; repeat teaser responses from later resumes are
                // ignored while it has children.
                if(mViewPagerTeasers.getChildCount() == 0){
                    mTeasers = ((MainHomePageTeasersRequest) request)
                            .getResponse();
                    // Reversed so the visual order follows the right-to-left reading direction.
                    if(mTeasers != null && CustomApplication.INSTANCE.isRTL()){
                        Collections.reverse(mTeasers);
                    }
                    mTeasersImpressions = new ArrayList<TeaserTracking>();
                    TeasersPagerAdapter mTeasersPagerAdapter = new TeasersPagerAdapter.Builder(getActivity().getApplicationContext())
                            .withInflater(getActivity().getLayoutInflater())
                            .withContainer(mTeasersContainer)
                            .withItems(mTeasers)
                            .withTeaserTracking(mTeasersImpressions)
                            .withClickListener(mOnClickListener)
                            .isTabletLandscape(isTabletLandscapeMode()).build();

                    // With no teasers the container and label stay hidden and no timer starts.
                    if (mTeasers == null || mTeasers.isEmpty()) {
                        return;
                    }
                    Animation animation = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.fade_in);
                    mTeasersContainer.setVisibility(View.VISIBLE);
                    mTeaserMessage.setVisibility(View.VISIBLE);
                    mTeasersContainer.startAnimation(animation);
                    mViewPagerTeasers.setAdapter(mTeasersPagerAdapter);
                    if(CustomApplication.INSTANCE.isRTL()){
                        // Starts near the middle of the adapter: with a count of 10 the first page
                        // is item 5 left-to-right and item 4 right-to-left.
                        mViewPagerTeasers.setCurrentItem(mTeasersPagerAdapter.getCount()/2 - 1);
                    }else {
                        mViewPagerTeasers.setCurrentItem(mTeasersPagerAdapter.getCount()/2);
                    }
                    // Indicators use the real teaser count, not the adapter count.
                    mViewPagerTeasers.addOnPageChangeListener(new IndicatorsOnPageChangeListener(mTeasersContainer, mTeasers.size(),false,true));
                    // A single teaser has nothing to scroll to, so the timer only runs with two or
                    // more.
                    if(mTeasers.size()>1){
                        enableAutoScrollViewPager();
                    }
                }
                break;
            case GET_PRODUCTS_EVENT:
                Bundle bundle = new Bundle();
                GenericCatalogPage catalogPage = ((SearchRequest) request)
                        .getResponse();
                // If not products found show an error message
                if (catalogPage == null || (null == catalogPage.getProducts())
                        || catalogPage.getProducts().isEmpty()) {
                    ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).show(
                            getBaseActivity());
                } else {
                    // The clicked teaser's URL becomes the catalog URL, falling back to an empty
                    // string.
                    if (mCurrentTeaser != null) {
                        bundle.putString("catalog_url", mCurrentTeaser.getUrl());
                    } else {
                        bundle.putString("catalog_url", "");
                    }
                    bundle.putBoolean("fixed_listing", false);
                    bundle.putBoolean("use_full_path", true);
                    // Falls back to the deals title when there is no teaser name.
                    if (mCurrentTeaser == null || mCurrentTeaser.getTeaserName() == null
                            || mCurrentTeaser.getTeaserName().isEmpty()) {
                        bundle.putString("catalog_title", getString(R.string.STRING_DEALS));
                    } else {
                        bundle.putString("catalog_title", mCurrentTeaser.getTeaserName());
                    }
                    bundle.putParcelable("catalog_product_page", catalogPage);

                    // Campaign teasers open the campaign screen with the search-screen menu item
                    // and no right drawer.
                    if (mCurrentTeaser != null
                            && mCurrentTeaser.getType() == Teaser.Type.CAMPAIGN) {
                        mCurrentTeaser = null;
                        ScreenManager.newScreen(FragmentType.CAMPAIGN)
                                .setParameters(bundle)
                                .addToBackstack()
                                .show(getBaseActivity(), new BaseFragment.Builder()
                                        .withTitle(R.string.STRING_CAMPAIGN)
                                        .withActionMenuList(
                                                EnumSet.of(ActionBarMenuItem.SEARCH_SCREEN))
                                        .withBackButtonEnabled(true)
                                        .withExtendedToolBar(true)
                                        .withRightDrawer(false));
                    } else if (mCurrentTeaser != null
                            && mCurrentTeaser.getType() == Teaser.Type.ALL_SELLER_PRODUCTS) {
                        // Seller teasers need a second request before navigating, so
                        // mCurrentTeaser is kept here; openSellerShop reads its URL.
                        processSellerProductsSuccess(request);
                    } else {
                        mCurrentTeaser = null;
                        // Every other case opens a catalog with the right drawer on.
                        ScreenManager.newScreen(FragmentType.CATALOG).setParameters(bundle)
                                .addToBackstack()
                                .show(getBaseActivity(),
                                        new BaseFragment.Builder()
                                        .withTitle(R.string.STRING_CATALOG_TITLE)
                                        .withBackButtonEnabled(true)
                                        .withExtendedToolBar(true)
                                        .withRightDrawer(true));
                    }
                }
                break;
            case GET_SELLER_INFO:
                // Reads the catalog page under the same key processSellerProductsSuccess put in
                // the request parameters, so both results reach openSellerShop together.
                GenericCatalogPage sellerCatalogPage = request.getResponseBundle().getParcelable("catalog_product_page");
                SellerInformation sellerInformation = ((SellerInformationRequest)request).getResponse();
                openSellerShop(sellerCatalogPage, sellerInformation);
                break;
            default:
                break;
        }
    }

    /**
     * Second step for seller teasers: asks for the seller's information, using the first product
     * seller on the page, and sends the page with the request.
     */
    private void processSellerProductsSuccess(final BaseRequest request) {
        GenericCatalogPage catalogPage = ((SearchRequest) request).getResponse();
        Bundle bundle = new Bundle();
        // Only the first seller is used; the page is assumed to list at least one.
        ProductSeller productSeller = catalogPage.getProductSellers().get(0);
        bundle.putString("screen_name", productSeller.getScreenName());
        bundle.putParcelable("catalog_product_page", catalogPage);
        RequestManager.newRequest(new SellerInformationRequest())
                .setParameters(bundle)
                .setCallback(mResponseCallback)
                .execute();
    }

    /**
     * Last step for seller teasers: builds the seller-shop arguments from the page, the seller
     * information and the clicked teaser, then navigates.
     */
    private void openSellerShop(final GenericCatalogPage catalogPage, final SellerInformation sellerInfo) {

        Bundle bundle = new Bundle();
        ProductSeller productSeller = catalogPage.getProductSellers().get(0);
        bundle.putString("seller_screen_name", productSeller.getScreenName());
        bundle.putParcelable("seller_information", sellerInfo);
        // Needs mCurrentTeaser to still be set, so it must be read before it is cleared two lines
        // below.
        bundle.putString("products_url", mCurrentTeaser.getUrl());
        bundle.putString("seller_image_url", productSeller.getSellerProfileImage());
        bundle.putBoolean("seller_shop", true);
        bundle.putBoolean("comes_from_user_profile", true);
        mCurrentTeaser = null;
        // Opens the shop with the user profile screen as its parent, matching the
        // comes_from_user_profile flag.
        ScreenManager.newScreen(FragmentType.SELLER_SHOP).setParent(FragmentType.USER_PROFILE).setParameters(bundle).addToBackstack().show(getBaseActivity());
    }

    /**
     * Starts the paging task after 3000 ms and repeats it every 3000 ms; the direction flag is the
     * opposite of the RTL setting.
     */
    public void enableAutoScrollViewPager() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new AutoScrollViewPagerTask(getBaseActivity(), mViewPagerTeasers, !CustomApplication.INSTANCE.isRTL()),
                    3000L,
                    3000L);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so the field is nulled so that enable
     * creates a new one.
     */
    public void disableAutoScrollViewPager() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = null;
    }

    /**
     * Pauses auto-scroll during a drag and restarts it when the finger lifts or the gesture is
     * cancelled.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    disableAutoScrollViewPager();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    enableAutoScrollViewPager();
                default:
                    break;
            }
            // Returning false lets the ViewPager still receive the touch, so manual swiping keeps
            // working.
            return false;
        }
    };

}
