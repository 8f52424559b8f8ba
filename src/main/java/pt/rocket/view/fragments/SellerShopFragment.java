/*
 * Shows a seller's shop: a header with banner, avatar, name and a collapsible description above an
 * embedded product list, plus a floating action button that opens product creation on the user's
 * own shop or follows or unfollows another seller. Header data arrives by one of two paths. On
 * normal navigation the embedded products fragment reports its catalog page back, through a static
 * callback or sendValuesToFragment, and that triggers initSellerInformation(). On a deeplink the
 * header is requested at once, and the products fragment is added only after the seller URL is
 * known. initSellerInformation() either reuses a cached SellerInformation or sends
 * SellerInformationRequest, whose success in onSuccessEvent paints the header through
 * initSellerInformation(seller).
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.EnumSet;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SellerInformationRequest;
import pt.rocket.framework.requests.SocialFollowUnfollowMemberRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.SellerInformation;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.ViewUtils;

/**
 * Registers itself as the click listener only for the description's expand arrow; the FAB and menu
 * use their own handlers.
 */
public class SellerShopFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Comes from the "seller_information" argument or the latest GET_SELLER_INFO response. While
     * non-null, initSellerInformation() skips the network request, and its followed flag picks the
     * FAB action.
     */
    private SellerInformation mSellerInformation;
    private RelativeLayout mShopBannerContainer;
    private MenuItem mOverFlowMenu;
    private MenuItem mCartMenu;

    private ImageView mSellerImage;
    private TextView mSellerName;
    private ImageView mShopBanner;
    private ImageView mShopBannerBlured;
    private View mNoBannerContainer;
    private View mDescriptionContainer;
    private String mSellerScreenName;
    private String mSellerImageUrl;
    /**
     * True only when the arguments contain the "comes_from_user_profile" key, whatever its value;
     * it makes showFABButton keep the previous fragment's FAB instead of animating a new one.
     */
    private boolean mComesFromUserProf;
    /**
     * Last catalog page reported by the products fragment; null until the first report. Shop
     * customisation from the menu works only once this is set.
     */
    private GenericCatalogPage mCurrentCatalogPage;
    /**
     * Filled by sendValuesToFragment when an ArrayList arrives, and copied as "filter" into the
     * products fragment's bundle in onCreateView.
     */
    private ArrayList<Filter> mCurrentFilters;
    private TextView mShopDescription;
    /**
     * Computed once in onCreateView; it drives menu visibility, the FAB action and whether the
     * customer's own seller record is used instead of the catalog lookup.
     */
    private boolean mIsCurrentUser;
    /**
     * Holds the description state flipped by onClick; it starts collapsed.
     */
    private boolean mIsExpanded = false;
    private ImageView mExpandButton;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ISellerShopCallback mSellerShopCallback;

    /**
     * Constructor of the class.
     */
    public SellerShopFragment() {
        super(R.string.STRING_NAV_MY_SHOP_LABEL, EnumSet.of(ActionBarMenuItem.SHOP_OVERFLOW, ActionBarMenuItem.CART),
                true);
    }

    @Override
    public void onClick(View v) {
        // Any view id other than the expand arrow is ignored. Collapsing limits the description to
        // one line and fixes its height at 30dp, converted to pixels with the display density.
        if (v.getId() == R.id.expand_arrow) {
            if (mIsExpanded) {
                mShopDescription.setMaxLines(1);
                mIsExpanded = false;
                mExpandButton.setImageResource(R.drawable.ic_arrow_seemore_grey);
                mShopDescription.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(30, getContext().getResources().getDisplayMetrics().density)));
            } else {
                // Expanding lifts the line limit and switches the height to WRAP_CONTENT, so the
                // full text can lay out.
                mShopDescription.setMaxLines(Integer.MAX_VALUE);
                mExpandButton.setImageResource(R.drawable.ic_arrow_seeless_grey);
                mShopDescription.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mIsExpanded = true;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#getFragmentType()
     */
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.SELLER_SHOP;
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManualToolbarHandeling = true;
        // Needed for onCreateOptionsMenu to run, where the overflow and cart items are looked up.
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.seller_shop_fragment_layout, container, false);
        mShopBanner = (ImageView) view.findViewById(R.id.seller_shop_banner_image);
        mShopBannerBlured = (ImageView) view.findViewById(R.id.seller_shop_banner_image_blured);
        mShopBannerContainer = (RelativeLayout) view.findViewById(R.id.seller_shop_banner_container);
        mSellerName = (TextView) view.findViewById(R.id.seller_shop_user_name);
        mShopDescription = (TextView) view.findViewById(R.id.seller_shop_description);
        mSellerImage = (ImageView) view.findViewById(R.id.seller_shop_user_image);
        mNoBannerContainer = view.findViewById(R.id.seller_shop_nobanner_container);
        mExpandButton = (ImageView) view.findViewById(R.id.expand_arrow);
        mExpandButton.setOnClickListener(this);
        mDescriptionContainer = view.findViewById(R.id.description_container);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingtoolbar);


        // Without a "deeplink" key every shop argument is read. With the key only the screen name
        // and the flag are read, so the image URL and seller information stay null. With no
        // arguments at all, the screen name stays null and the user is treated as the shop owner
        // below.
        boolean isDeeplink = false;
        if (getArguments() != null) {
            if (!getArguments().containsKey("deeplink")) {
                mSellerImageUrl = getArguments().getString("seller_image_url");
                mSellerScreenName = getArguments().getString("seller_screen_name");
                mSellerInformation = (SellerInformation) getArguments().getParcelable("seller_information");
                mComesFromUserProf = getArguments().containsKey("comes_from_user_profile");
            } else {
                mSellerScreenName = getArguments().getString("seller_screen_name");
                isDeeplink = getArguments().getBoolean("deeplink");
            }
        }
        Log.i(TAG, "code1x mSellerImageUrl : " + mSellerImageUrl + " mSellerScreenName : "
                + mSellerScreenName);
        // On the non-deeplink path the products fragment is created right away from a copy of the
        // arguments, plus the parent type and any known filters. Its reports come back through a
        // static field, which holds one callback at a time, so the most recently created shop
        // screen receives them.
        if (!isDeeplink) {
            FragmentTransaction fragmentTransaction = getBaseActivity()
                    .getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle(getArguments());
            bundle.putSerializable("parent_fragment", FragmentType.SELLER_SHOP);
            if (mCurrentFilters != null) {
                bundle.putParcelableArrayList("filter", mCurrentFilters);
            }
            UserProfileProductsFragment frag = (UserProfileProductsFragment) ScreenManager
                    .createFragment(FragmentType.USER_PROFILE_PRODUCTS, bundle);
            ISellerShopCallback iSellerShopCallback = new ISellerShopCallback() {
                @Override
                public void onCatalogPageLoaded(int type, Object value) {
                    // The type argument is ignored, and only a GenericCatalogPage value is stored;
                    // any other value still reloads the header.
                    if (value instanceof GenericCatalogPage) {
                        mCurrentCatalogPage = (GenericCatalogPage) value;
                    }
                    initSellerInformation();
                }
            };

            mSellerShopCallback = iSellerShopCallback;
            UserProfileProductsFragment.mISellerShopCallback = iSellerShopCallback;
            fragmentTransaction.replace(R.id.seller_shop_products, frag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        } else {
            // On a deeplink the static callback is cleared and the header load starts at once.
            // initSellerInformation(seller) adds the products fragment after the seller URL
            // arrives.
            UserProfileProductsFragment.mISellerShopCallback = null;
            initSellerInformation();
        }
        // Loading shows on both paths; it is hidden by GET_SELLER_INFO success, by the banner load
        // result, or by the no-banner branch.
        getBaseActivity().showLoading(true, true);
        // A null screen name counts as the user's own shop. A non-null name counts only when a
        // customer is logged in and the names are equal, so with no customer it is false.
        mIsCurrentUser = mSellerScreenName == null
                || (CustomApplication.CUSTOMER != null && mSellerScreenName
                .equals(CustomApplication.CUSTOMER.getScreenName()));
        // Posting queues the title change on the main looper so it runs after onCreateView
        // returns. The own shop shows the customer's screen name; onResume later replaces other
        // sellers' titles with the formatted shop title.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                String title = (mIsCurrentUser && CustomApplication.CUSTOMER != null) ? CustomApplication.CUSTOMER
                        .getScreenName() : mSellerScreenName;
                getBaseActivity().setTitle(title);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // For another seller with no cached information, showFABButton sets nothing yet; the FAB
        // appears once a seller-info response arrives.
        if (null != getView()) {
            showFABButton();
        }
    }

    /**
     * Lets the products fragment push values into this screen; the shop implements only
     * onCatalogPageLoaded.
     */
    public interface ISellerShopCallback {

        public abstract void onCatalogPageLoaded(int type, Object value);
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onBackPressed()
     */
    @Override
    public boolean onBackPressed() {
        // Clears the stored current product URL on back, as onDestroy also does.
        CustomApplication.setCurrentProductUrl("");
        return super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mOverFlowMenu = menu.findItem(R.id.action_shop_overflow_menu);
        // The overflow holds shop actions, so it shows only on the user's own shop. The cart is
        // hidden there and shown for other sellers, but only when the cart is enabled; otherwise
        // its visibility is left as the menu set it.
        mOverFlowMenu.setVisible(mIsCurrentUser);
        mCartMenu = menu.findItem(R.id.action_cart_icon);
        if (CustomApplication.INSTANCE.isCartEnabled()) {
            mCartMenu.setVisible(!mIsCurrentUser);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CustomApplication.setCurrentProductUrl("");
        if (UserProfileProductsFragment.mISellerShopCallback == mSellerShopCallback) {
            UserProfileProductsFragment.mISellerShopCallback = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();
        int itemId = item.getItemId();
        boolean handled;
        // Customisation uses the customer's own seller record on the own shop, or looks the seller
        // up by screen name in the catalog page. It passes that seller's URL and description to
        // SHOP_INFO; without a catalog page the tap falls through to the base class.
        if (R.id.shop_action_customize == itemId) {
            if (mCurrentCatalogPage != null) {
                ProductSeller seller;
                if (mIsCurrentUser) {
                    seller = CustomApplication.CUSTOMER.getSeller();
                } else {
                    seller = mCurrentCatalogPage.getSeller(mSellerScreenName);
                }
                bundle.putString("shop_url", seller.getSellerUrl());
                bundle.putString("shop_description", seller.getShopDescription());
                bundle.putSerializable("parent_fragment", FragmentType.SELLER_SHOP);
                ScreenManager.newScreen(FragmentType.SHOP_INFO).setParent(FragmentType.MY_ACCOUNT_INFO)
                        .setParameters(bundle).show(getBaseActivity());
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        } else if (R.id.shop_action_promote == itemId) {
            // Promotion needs a logged-in customer whose seller has a non-empty screen name and
            // seller URL. When any of these is missing the tap is still reported as handled but
            // does nothing.
            if (CustomApplication.CUSTOMER != null && CustomApplication.CUSTOMER.getSeller() != null
                    && CustomApplication.CUSTOMER.getSeller().getScreenName() != null
                    && !CustomApplication.CUSTOMER.getSeller().getScreenName().isEmpty()
                    && CustomApplication.CUSTOMER.getSeller().getSellerUrl() != null
                    && !CustomApplication.CUSTOMER.getSeller().getSellerUrl().isEmpty()) {
                BaseActivity baseActivity = getBaseActivity();
                Context applicationContext = getBaseActivity().getApplicationContext();
                String title = getString(R.string.STRING_SHARE_SHOP_TITLE);
                String message = getString(R.string.STRING_SHARE_SHOP_MESSAGE);
                String screenName = CustomApplication.CUSTOMER.getScreenName();
                String shopName = getString(R.string.shopname);
                // Share the public shop url instead of the API one
                String shopUrl = CustomApplication.CUSTOMER.getSeller().getSellerUrl().replace("/mobapi/", "/");
                ViewUtils.createShareWithAllIntent(baseActivity, applicationContext, title, message, screenName,
                        shopName, shopUrl, "ListingSuccess", CustomApplication.CUSTOMER.getScreenName(),
                        getString(R.string.gtm_share_shop), ViewUtils.SocialSharingSource.FROM_LISTINGS);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The placebo view hidden here is restored in onPause. Once a catalog page is known, the
        // header reloads on every resume.
        if (!isDetached()) {
            getBaseActivity().togglePlaceboVisibility(View.GONE);
            if (mCurrentCatalogPage != null) {
                initSellerInformation();
            }
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    // Runs only for other sellers and only while the UI is still active, because
                    // the post runs after onResume returns; the own shop keeps the title set
                    // earlier.
                    if (!mIsCurrentUser && isFragmentUIActive()) {
                        getBaseActivity().setTitle(
                                String.format(getString(R.string.STRING_SHOP_TITLE), mSellerScreenName));
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what the banner branch of initSellerInformation(seller) set, namely the 69dp
        // collapse height and the toolbar alpha of zero, and shows the placebo view again before
        // the next screen appears.
        mCollapsingToolbarLayout.setMinimumHeight(ViewUtils.dpToPx(45, getContext().getResources().getDisplayMetrics().density));
        getBaseActivity().setToolbarAlpha(100.0F);
        getBaseActivity().togglePlaceboVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            // The ProductSeller read back under "seller" is the one initSellerInformation() put in
            // the request. It gains the banner, the description and the API shop URL as its seller
            // URL before the header is painted. When the response is null, loading is hidden but
            // nothing is painted and the FAB is not refreshed.
            case GET_SELLER_INFO:
                getBaseActivity().hideLoading();
                Log.i(TAG, "code1imgup : GET_SELLER_INFO");
                ProductSeller productSeller = (ProductSeller) request.getResponseBundle()
                        .getParcelable("seller");
                mSellerInformation = ((SellerInformationRequest) request).getResponse();
                if (mSellerInformation != null) {
                    productSeller.setShopBannerUrl(mSellerInformation.getShopBannerUrl());
                    productSeller.setShopDescription(mSellerInformation.getShopDescription());
                    productSeller.setSellerUrl(mSellerInformation.getShopApiUrl());
                    showFABButton();
                    initSellerInformation(productSeller);
                    // A follow or unfollow tapped before the login detour in callAPI is sent once,
                    // now that the seller it names is known.
                    Bundle arguments = getArguments();
                    if (arguments != null && arguments.getBoolean("execute_follow_request")) {
                        arguments.remove("execute_follow_request");
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_type", arguments.getInt("action_type"));
                        callAPI(arguments.getString("screen_name"), bundle);
                    }
                }
                break;
            case FOLLOW_USER:
                // Follow success updates the cached flag, so the FAB switches to unfollow; the
                // message names the seller from the cached information.
                if (mSellerInformation != null) {
                    mSellerInformation.setIsFollowedByMe(true);
                    showFABButton();


                }
                getBaseActivity()
                        .displayInformationMessage(
                                String.format(
                                        getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_FOLLOWED),
                                        mSellerInformation.getUserScreenName()), false);
                break;
            case UNFOLLOW_USER:
                // Unfollow success is the mirror of the follow case: the FAB goes back to follow.
                if (mSellerInformation != null) {
                    mSellerInformation.setIsFollowedByMe(false);
                    showFABButton();
                }
                getBaseActivity()
                        .displayInformationMessage(
                                String.format(
                                        getString(R.string.STRING_PURCHASE_SUCCESS_USER_IS_UNFOLLOWED),
                                        mSellerInformation.getUserScreenName()), false);
                break;
            default:
                break;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // No request error is handled here; it always returns false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendValuesToFragment(int type, Object value) {
        // The type is compared with FragmentType ordinals. From USER_PROFILE, a catalog page or
        // filter list is stored; any ArrayList is cast unchecked to a Filter list. The header then
        // reloads, possibly through a network request.
        if (FragmentType.USER_PROFILE.ordinal() == type) {
            if (value instanceof GenericCatalogPage) {
                mCurrentCatalogPage = (GenericCatalogPage) value;
            }
            if (value instanceof ArrayList) {
                mCurrentFilters = (ArrayList<Filter>) value;
            }
            initSellerInformation();
        } else if (FragmentType.SHOP_INFO.ordinal() == type && value instanceof ProductSeller) {
            ProductSeller seller = (ProductSeller) value;
            initSellerInformation(seller);
        }
    }

    // UI actions
    /**
     * Switch the FAB button icon depending on what action will be performed on click.
     */
    private void showFABButton() {
        // The own shop always gets the sell button, tagged with the SELL action. Another seller
        // gets unfollow when already followed, and follow otherwise. With neither the own shop nor
        // seller information, no FAB is configured.
        if (mIsCurrentUser) {
            int iconResource = R.drawable.ic_sell;
            View.OnClickListener onClickAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOnSell();
                }
            };
            // The normal and pressed colours are the same value, so pressing gives no colour
            // change; the same pair is used in every branch.
            int fabColor = -689152;
            int fabPressedColor = -689152;
            super.setSingleFabInsteadOfMenu(
                    0,
                    iconResource,
                    fabColor,
                    fabPressedColor,
                    true,
                    onClickAction,
                    BaseActivity.FAB_ACTIONS.SELL
            );
        } else if (mSellerInformation != null) {
            if (mSellerInformation.isFollowedByMe()) {
                int iconResource = R.drawable.ic_profile_user_white;
                View.OnClickListener onClickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unfollowUser(mSellerScreenName);
                    }
                };
                int fabColor = -689152;
                int fabPressedColor = -689152;
                super.setSingleFabInsteadOfMenu(
                        0,
                        iconResource,
                        fabColor,
                        fabPressedColor,
                        true,
                        onClickAction,
                        null
                );
            } else {
                int iconResource = R.drawable.ic_follow_white;
                View.OnClickListener onClickAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        followUser(mSellerScreenName);
                    }
                };
                int fabColor = -689152;
                int fabPressedColor = -689152;
                super.setSingleFabInsteadOfMenu(
                        0,
                        iconResource,
                        fabColor,
                        fabPressedColor,
                        true,
                        onClickAction,
                        null
                );
            }
        }
        // Shows only a FAB configured above. Coming from the user profile keeps that screen's FAB
        // in place instead of animating.
        if (mIsCurrentUser || mSellerInformation != null) {
            if (mComesFromUserProf) {
                keepFabFromPreviousFrag(true);
            } else {
                getBaseActivity().showFabSingleAnimation();
            }
        }
    }

    /**
     * Requests to follow the given user.
     */
    private void followUser(String screenName) {
        // The action travels as an enum ordinal under "action_type"; callAPI adds the screen name.
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", SocialFollowUnfollowMemberRequest.ActionTypes.FOLLOW.ordinal());
        callAPI(screenName, bundle);
    }

    private void unfollowUser(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", SocialFollowUnfollowMemberRequest.ActionTypes.UNFOLLOW.ordinal());
        callAPI(screenName, bundle);

    }

    /**
     * The screen name is added before branching, so the login bundle also carries it. When logged
     * out, the registration step support is told to return to SELLER_SHOP with the same bundle,
     * which marks that the follow request should be executed after login.
     */
    private void callAPI(String screenName, Bundle bundle) {
        bundle.putString("screen_name", screenName);
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            // Follow or unfollow request
            RequestManager.newRequest(new SocialFollowUnfollowMemberRequest()).setParameters(bundle)
                    .setCallback(mResponseCallback).execute();
        } else {
            // SHOW LOGIN
            Bundle loginBundle = generateBundleForLogin(bundle);
            loginBundle.putString("seller_screen_name", mSellerScreenName);
            loginBundle.putBoolean("execute_follow_request", true);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.SELLER_SHOP);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(loginBundle);

            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(loginBundle).show(getBaseActivity());
        }
    }

    private Bundle generateBundleForLogin(Bundle bundle) {
        // Copies the given bundle so the follow parameters are carried without changing the
        // caller's bundle.
        Bundle loginBundle = new Bundle(bundle);
        loginBundle.putBoolean("next_step", true);
        loginBundle.putBoolean("execute_follow_request", true);
        return loginBundle;
    }

    /**
     * Does nothing unless the fragment UI is active. With a catalog page, the own shop uses the
     * customer's seller; other sellers are looked up in the page's seller map by screen name and
     * stay a blank ProductSeller when the map is empty. Without a page, a blank seller carries
     * only the screen name.
     */
    private void initSellerInformation() {
        ProductSeller productSeller = new ProductSeller();
        if (isFragmentUIActive()) {
            if (mCurrentCatalogPage != null) {
                if (mIsCurrentUser) {
                    productSeller = CustomApplication.CUSTOMER.getSeller();
                } else {
                    if (mCurrentCatalogPage.getProductSellers() != null && mCurrentCatalogPage.getProductSellers().size() > 0
                            && mCurrentCatalogPage.getProductSellers().get(mSellerScreenName) != null) {
                        productSeller = mCurrentCatalogPage.getProductSellers().get(mSellerScreenName);
                    }
                }
                if (productSeller != null) {
                    // The avatar URL is refreshed from the resolved seller, replacing any value
                    // from the arguments.
                    mSellerImageUrl = productSeller.getSellerProfileImage();
                }
            } else {
                productSeller = new ProductSeller();
                productSeller.setScreenName(mSellerScreenName);
            }
            // Cached information paints the header at once. Banner and description are copied in
            // only for other sellers, since the own shop keeps the customer's own values. Without
            // a cache, a request is sent with the seller so the response can enrich it.
            if (mSellerInformation != null) {
                if (!mIsCurrentUser) {
                    productSeller.setShopBannerUrl(mSellerInformation.getShopBannerUrl());
                    productSeller.setShopDescription(mSellerInformation.getShopDescription());
                }
                initSellerInformation(productSeller);
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelable("seller", productSeller);
                bundle.putString("screen_name", mSellerScreenName);
                getBaseActivity().showLoading();
                RequestManager.newRequest(new SellerInformationRequest()).setParameters(bundle)
                        .setCallback(mResponseCallback).execute();
            }
        }
    }

    private void initSellerInformation(ProductSeller seller) {
        Log.i(TAG, "code1x mSellerImageUrlinitSellerInformation  : " + mSellerImageUrl + " mSellerScreenName : "
                + mSellerScreenName);

        // On a deeplink each call replaces the products fragment with one loading from the
        // seller's URL, so repeated calls rebuild the list.
        if (getArguments().containsKey("deeplink")) {
            FragmentTransaction fragmentTransaction = getBaseActivity()
                    .getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle(getArguments());
            bundle.putSerializable("products_url", seller.getSellerUrl());
            UserProfileProductsFragment frag = (UserProfileProductsFragment) ScreenManager
                    .createFragment(FragmentType.USER_PROFILE_PRODUCTS, bundle);
            fragmentTransaction.replace(R.id.seller_shop_products, frag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }

        // Loads the avatar from the field set by the arguments or initSellerInformation(), not
        // from the seller passed in.
        RocketImageLoader.getInstance().loadImage(mSellerImageUrl, mSellerImage);
        if (mSellerName != null) {
            mSellerName.setText(seller.getScreenName());
        }
        if(mShopDescription != null){
            mShopDescription.setText(seller.getShopDescription());
            ViewUtils.showExpandableOption(mShopDescription, mExpandButton);
        }

        // The banner URL must be non-null here. An empty banner on the own shop shows the
        // no-banner placeholder and clears the title. Otherwise the placeholder is hidden, and the
        // toolbar icons turn white only when a banner exists.
        if (seller.getShopBannerUrl().isEmpty() && mIsCurrentUser) {
            mNoBannerContainer.setVisibility(View.VISIBLE);
            getBaseActivity().setTitle("");
        } else {
            if (mNoBannerContainer != null) {
                mNoBannerContainer.setVisibility(View.GONE);
            }
            if (!seller.getShopBannerUrl().isEmpty()) {
                setupActionBarIcons();
            }
        }
        // The second test repeats isEmpty(). With a banner, the toolbar becomes transparent with
        // white contrast, and the collapse height is set to 69dp.
        if (!seller.getShopBannerUrl().isEmpty() && !seller.getShopBannerUrl().equals("")) {
            getBaseActivity().setContrastColor(Color.WHITE);
            getBaseActivity().setToolbarAlpha(0.0F);
            RocketImageLoader.getInstance().loadImage(seller.getShopBannerUrl(), mShopBanner, false,
                    new RocketImageLoader.RocketImageLoaderListener() {

                        @Override
                        public void onLoadedSuccess(final Bitmap loadedImage) {
                            // The bitmap is set from a main-thread post, and only while the
                            // fragment is still attached; error and cancel only hide loading.
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (!isDetached()) {
                                        getBaseActivity().hideLoading();
                                        mShopBanner.setImageBitmap(loadedImage);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadedError() {
                            getBaseActivity().hideLoading();
                        }

                        @Override
                        public void onLoadedCancel(String imageUri) {
                            getBaseActivity().hideLoading();
                        }
                    });
            mCollapsingToolbarLayout.setMinimumHeight(ViewUtils.dpToPx(69, getContext().getResources().getDisplayMetrics().density));

        } else {
            // Without a banner, the description is pushed 50dp down and the banner area shrinks to
            // a 45dp bar, which matches the collapse minimum; the blurred copy is hidden.
            if (!isDetached()) {
                RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                descriptionParams.setMargins(0, ViewUtils.dpToPx(50, getContext().getResources().getDisplayMetrics().density), 0, 0);
                mDescriptionContainer.setLayoutParams(descriptionParams);
                mShopBannerContainer.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(45, getContext().getResources().getDisplayMetrics().density)));
                mShopBannerBlured.setVisibility(View.GONE);
                mCollapsingToolbarLayout.setMinimumHeight(ViewUtils.dpToPx(45, getContext().getResources().getDisplayMetrics().density));
            }
            // A grey back button suits the banner-less header; loading is hidden here because no
            // image load will hide it.
            getBaseActivity().updateBackButtonState(R.color.grey_0);
            getBaseActivity().hideLoading();
        }
    }

    /**
     * Recolours the back button, the overflow icon and the cart badge, the badge to opaque white.
     * The null checks skip items not created yet when the banner is painted before the menu.
     */
    private void setupActionBarIcons() {
        getBaseActivity().updateBackButtonState(R.color.white);
        if (mOverFlowMenu != null) {
            mOverFlowMenu.setIcon(getBaseActivity().colorActionMenu(mOverFlowMenu));
        }
        if (mCartMenu != null) {

            ImageView cartIcon = (ImageView) MenuItemCompat.getActionView(mCartMenu).findViewById(R.id.cart_icon);
            cartIcon.setColorFilter(Color.argb(255, 255, 255, 255));
        }
    }

    /**
     * Handles clicks on the sell button.
     */
    private void onClickOnSell() {
        // "next_step" is passed either way. Login comes first only when the user is logged out and
        // the country does not defer login to the last step; afterwards the registration step
        // support moves on to CREATE_PRODUCT.
        Bundle bundle = new Bundle();
        bundle.putBoolean("next_step", true);

        if (!CustomApplication.INSTANCE.isLoggedIn() && !CustomApplication.INSTANCE.getCountry().isLoginAtLastStep()) {
            // User is not logged, go to login screen
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(bundle).show(getBaseActivity());
        } else {
            ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParameters(bundle).addToBackstack().show(getBaseActivity());
        }
    }
}
