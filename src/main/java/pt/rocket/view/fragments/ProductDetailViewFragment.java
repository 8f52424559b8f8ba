/*
 * Shows one product's detail screen and runs the actions it offers: wishlist toggling, add-to-cart
 * and buy-now, contacting the seller, sharing, reporting, and, for the owner's own listings,
 * editing, cancelling and relisting. Product data comes from the arguments (a catalog product or
 * listing item), or from a GetProductRequest when only a URL or SKU is known. onCreate picks the
 * source, onViewCreated either fires that request or pre-fills the views, and getMainInfoSection
 * then asks for sizes, payments and questions. Every request reports through mResponseCallback
 * into onSuccessEvent or onErrorEvent, which switch on the event type and update the shared
 * mDetailedProduct and its views. Size choice, cart and checkout share mBuyableProducts,
 * mCurrentSimpleSelected, mBuyNow and mProceedCheckoutAfter, so a purchase that needs a size first
 * opens a dialog and resumes from the dialog listener.
 */
package pt.rocket.view.fragments;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddWishlistRequest;
import pt.rocket.framework.requests.CustomerRemoveWishlistRequest;
import pt.rocket.framework.requests.GetDetailProductRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.GetProductRequest;
import pt.rocket.framework.requests.GetThreadByIdRequest;
import pt.rocket.framework.requests.ListingActionsRequest;
import pt.rocket.framework.requests.MessageLikeActionRequest;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.framework.requests.QASeeAllRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.requests.SetRecentlyViewedProductsRequest;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.PDVPaymentsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.CustomeNotifierTextview;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.LastViewedTableHelper;
import pt.rocket.view.database.MabayaProductsTableHelper;
import pt.rocket.view.fragments.dialogs.ReListListingDialogFragment;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.CustomerQuestions;
import pt.rocket.view.objects.CustomerQuestionsList;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.Products.ProductPage;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.objects.RegistrationStepSupport;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.views.MyAnimationUtils;

/**
 * Product detail screen built on ProductDetailViewBaseFragment. It runs either standalone or
 * inside a product pager (mFromPager), and the wishlist, login and loading flows branch on that
 * mode.
 */
public class ProductDetailViewFragment extends ProductDetailViewBaseFragment {

    // Views
    private View mProductShareButton;

    /**
     * The report button also acts as a scroll marker: its viewport listener swaps the sticky
     * action bar for the in-content action buttons and back.
     */
    private CustomeNotifierTextview mProductDetailsReportItemButton;

    /**
     * Two parallel sets of action buttons, one in the sticky bar and one in the scrolling content.
     * Both sets go to the same click handler, so add-to-cart and buy-now behave the same from
     * either place.
     */
    private CustomTextView mStickyAddCart, mStickyBuyNow, mScrollableAddToCart, mScrollableBuyNow;

    /**
     * Container of the sticky bar. It is hidden while the scrollable buttons are on screen and
     * whenever the product belongs to the logged-in seller, so the two button sets are not both
     * shown.
     */
    private LinearLayout mPDVStickyButtons;

    private View mStickyAskSeller;

    private View mStickyDivider;

    private View mFullShopButton;

    /**
     * Holds the reusable "other items" card views. setupAditionalProductsView fills its children
     * in order, so the number of children caps how many suggestions appear.
     */
    private ViewGroup mOtherItemsCardContainer;

    /**
     * Maps each filled card view to the product it shows, so the shared click listener can find
     * which product was tapped. It is rebuilt every time the cards are filled.
     */
    private Map<View, CatalogProduct> mOtherItemsCards;

    /**
     * Shown or hidden in onResume depending on whether the current country offers the shipping
     * calculator.
     */
    private View mShippingSection;

    /**
     * Checked for null before use; when set, its loading indicator is hidden once the product
     * response arrives.
     */
    private ProductDetailsViewPagerFragment mProductDetailsViewPager;

    // Data
    private DetailedProduct mDetailedProduct;

    /**
     * True for non-pager instances from onCreate onward. It gates view tracking, recently-viewed
     * recording and wishlist requests.
     */
    private boolean mFragIsVisible = false;

    /**
     * Catalog product taken from the arguments in onViewCreated. Its wishlist flag is updated
     * alongside mDetailedProduct so the object the caller passed in also reflects the change.
     */
    private CatalogProduct mCatalogProduct;

    /**
     * Set from the "make_wishlist_request" argument. After the product loads, it triggers an add
     * only if the product is not already wished, then it is reset to false.
     */
    private boolean mRequestWishlistAfterEnteringPDV = false;

    private HashMap<String, ProductSeller> mAllSellers;

    /**
     * URL used to fetch the product. When a product comes in the arguments, its share URL replaces
     * this; saved instance state overrides both. It is also preferred over the SKU in login
     * bundles.
     */
    private String mProductRequestUrl = "";

    /**
     * SKU used to fetch the product when no URL argument was given. Crashlytics records it in
     * place of the URL whenever it is non-empty.
     */
    private String mProductRequestSku = "";

    /**
     * Size variant chosen for purchase. It is cleared on resume and on each new product response,
     * and set by the size dialog or by auto-picking the single buyable variant. addToCart reads
     * it, so it must be non-null by then.
     */
    private SimpleProduct mCurrentSimpleSelected = null;

    /**
     * Local copy of wishlist membership. Each add or remove success flips it, and the "already in
     * wishlist" error also flips it.
     */
    private boolean mIsInWishlist = false;

    /**
     * True when hosted in the product pager. It is read as a boolean in many branches and is only
     * assigned in onCreate when arguments exist.
     */
    private Boolean mFromPager;

    private Category mCategory;

    /**
     * Listing item passed in from the listings flow. The owner overflow menu actions (edit,
     * cancel, share, relist) read its SKU, name and URL.
     */
    private ListingItem mListingItem;

    /**
     * True while the GetProductRequest is pending. It stops trackInformation from firing and stops
     * onViewCreated from loading sections before the product exists.
     */
    private boolean mProductHasToLoad = false;

    /**
     * Set by the buy-now buttons and cleared by the add-to-cart buttons. addCartOrBuy then either
     * stops after adding or continues to checkout.
     */
    private boolean mBuyNow = false;

    /**
     * Blocks a second wishlist request in pager mode while one is pending. It is cleared on every
     * wishlist response, on resume and on errors.
     */
    private boolean mIsModifyingWishlist = false;

    /**
     * Marks a purchase that is waiting on a size choice or on the simples response. The dialog
     * listener or the GET_PRODUCT_EVENT_SIMPLES handler consumes it and continues the purchase.
     * Pause and dialog cancel clear it.
     */
    private boolean mProceedCheckoutAfter = false;

    /**
     * From the "from_wishlist" argument. trackCheckoutStart then also reports
     * WISHLIST_PRODUCT_BOUGHT.
     */
    private boolean mFromWishlist = false;

    /**
     * Set when only a URL or SKU was given. onViewCreated fires GetProductRequest once and clears
     * it, so a recreated view does not repeat the request.
     */
    private boolean mFromSearch = false;

    /**
     * Guards fetchProductsFromSameShop against repeated calls, for example when both the sponsored
     * fallback and executePendingInformation try it. It is reset on resume and pause.
     */
    private boolean mOtherProductsCalled = false;
    
    /**
     * From the "listings" argument. It decides whether the "product" parcel is read as a
     * ListingItem and, with ownership, enables the owner overflow menu.
     */
    private boolean mComesFromListing = false;
    
    /**
     * Simples with quantity above zero, in the same order as mBuyableProductsGenericList. A dialog
     * option's index therefore maps straight to the variant to buy. Built on
     * GET_PRODUCT_EVENT_SIMPLES.
     */
    private ArrayList<SimpleProduct> mBuyableProducts;

    /**
     * Creation time in milliseconds. onBackPressed ignores presses during the first 2000 ms after
     * it.
     */
    long mFragmentStartedTime = 0L;

    /**
     * Constructor of the class.
     */
    public ProductDetailViewFragment() {
        // Passes the screen title, the action bar items to show (overflow, search, cart) and a
        // boolean flag to the base fragment.
        super(R.string.STRING_PRODUCT_DETAILS_FRAGMENT_TITLE,
                EnumSet.of(ActionBarMenuItem.PDV_OVERFLOW, ActionBarMenuItem.SEARCH_SCREEN, ActionBarMenuItem.CART), true);
    }

    /**
     * Interface used to handle the size of the Custom Text view
     */
    public interface OnCustomTextViewSizeChangedListener {
        /**
         * interface to handle size in the text view.
         * 
         * @param width
         *            width of the view
         */
        public void SizeChanged(int width);
    }
    
    
    /**
     * Size options shown in the searchable dialog, built from buyable simples with the same filter
     * and order as mBuyableProducts.
     */
    private ArrayList<GenericObject> mBuyableProductsGenericList;
    
    /**
     * Last option the user picked, passed back to the dialog as its preselected value.
     */
    private GenericObject mSimpleSelected;

    /**
     * One listener serves every clickable view, including the dynamic other-item cards. It
     * dispatches on view id and falls through to the card map when no id matches.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.shipping_calc_button) {
                goToShippingCalculatorFragment();
            } else if (id == R.id.pdv_product_details_button) {
                // Index 0 is the attributes section. onClickSection toggles it and fetches
                // attributes first if they are not loaded yet.
                onClickSection(0);
            } else if (id == R.id.pdv_qa_button_container) {
                onClickSection(1);
            } else if (id == R.id.pdv_payment_info_return_policy_button_container) {
                onClickSection(3);
            } else if (id == R.id.product_details_seller_container) {
                // Open the seller profile
                Bundle bundle = new Bundle();
                // Without a seller the bundle stays empty, and the profile screen opens with no
                // screen name.
                if (mDetailedProduct != null && mDetailedProduct.getSeller() != null) {
                    bundle.putString("seller_screen_name", mDetailedProduct.getSeller().getScreenName());
                }
                ScreenManager.newScreen(FragmentType.USER_PROFILE).setParent(mParentFragmentType).setParameters(bundle)
                        .addToBackstack().show(getBaseActivity());
            } else if (id == R.id.pdv_wishlist_button) {
                // Disabled so repeated taps cannot queue requests. Wishlist responses re-enable
                // it. setWishlistState(true) adds or removes depending on the current membership.
                disableButton(mProductPeopleLikes);
                setWishlistState(true);
            } else if (id == R.id.share_button && null != mDetailedProduct) {
                // Re-enabled in onResume after returning from the share chooser.
                disableButton(mProductShareButton);
                createShareIntent();
            } else if (id == R.id.product_details_report_item_button && null != mDetailedProduct) {
                // Report taps are tracked with the SKU as label before the report screen opens
                // with the full product parcel.
                Bundle trackBundle = new Bundle();
                trackBundle.putString("category", "productDetail_");
                trackBundle.putString("action", "Report Item");
                trackBundle.putString("label", mDetailedProduct.getSku());
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.PRODUCT_REPORT, trackBundle);
                Bundle reportBundle = new Bundle();
                reportBundle.putParcelable("product", mDetailedProduct);
                ScreenManager.newScreen(FragmentType.REPORT_ITEM).setParent(mParentFragmentType).setParameters(reportBundle)
                        .addToBackstack().show(getBaseActivity());
            } else if (id == R.id.add_to_cart_button || id == R.id.add_to_cart_button_sticky) {
                // mBuyNow must be set before onActionButtonClick, because addCartOrBuy reads it
                // after any size dialog returns.
                mBuyNow = false;
                onActionButtonClick();
            } else if (id == R.id.buy_now_button || id == R.id.buy_now_button_sticky) {
                mBuyNow = true;
                onActionButtonClick();
            } else if (id == R.id.sticky_ask_seller_button || id == R.id.product_details_qa_ask_question) {
                createMessageDialog();
            } else if (id == R.id.pdv_full_shop_button) {
                openSellerShop();
            } else if (id == R.id.sizes_section) {
                createSizePopup();
            } else if (id == R.id.reviews_count) {
                goToRatingsList(mDetailedProduct.getSku());
            } else if (mOtherItemsCards != null && mOtherItemsCards.containsKey(view)) {
                // Open one of the other items cards
                CatalogProduct product = mOtherItemsCards.get(view);
                if (!product.getMabayaAdInfo().isEmpty()) {
                    trackMabayaProductClick(product, getString(R.string.gtm_mabaya_widget_pdv));
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", mOtherItemsCards.get(view));
                // Opens another detail screen for the tapped card's product, with USER_PROFILE as
                // parent type.
                ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParent(FragmentType.USER_PROFILE)
                        .setParameters(bundle).addToBackstack().show(getBaseActivity());
            }
        }
    };

    /**
     * Handles results of the three dialog kinds this screen opens: the generic simple picker, the
     * message-with-checkbox question form, and the searchable size list.
     */
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType type, Object item, int option) {
            if (type == DialogGenericFragment.DialogType.DIALOG_GENERIC) {
                // Cancelling clears the pending purchase, so a later size choice does not start
                // checkout by itself.
                if (item instanceof DialogGenericFragment.DialogType
                        && item == DialogGenericFragment.DialogType.DIALOG_CANCELED) {
                    mProceedCheckoutAfter = false;
                } else if (item instanceof SimpleProduct) {
                    // Selecting a simple refreshes name, price and ratings through
                    // initProductInfo, then resumes a pending purchase if one was waiting.
                    mCurrentSimpleSelected = (SimpleProduct) item;
                    initProductInfo(mDetailedProduct);
                    if (mProceedCheckoutAfter) {
                        mProceedCheckoutAfter = false;
                        addCartOrBuy();
                    }
                }
            } else if (type == DialogGenericFragment.DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
                // Option 0 and any value above 1 send the question; option 1 sends nothing.
                // is_public becomes "0" only for option 2. For example, option 0 sends a public
                // question and option 2 a private one. The keyboard is hidden in every case.
                if (option == 0 || option > 1) {
                    // Send the question to the seller, option 2 keeps it private
                    Bundle bundle = new Bundle();
                    ContentValues content = new ContentValues();
                    content.put("MessageForm[sku]", mDetailedProduct.getSku());
                    content.put("MessageForm[text]", (String) item);
                    content.put("MessageForm[type]", "ask_seller_about_product");
                    content.put("MessageForm[is_public]", option == 2 ? "0" : "1");
                    bundle.putParcelable("form_data", content);
                    RequestManager.newRequest(new MessageSendRequest()).setParameters(bundle)
                            .setCallback(mResponseCallback).execute();
                    getBaseActivity().showLoading(false, false);
                }
                getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (type == DialogGenericFragment.DialogType.DIALOG_SEARCHABLE_LIST) {
                // The chosen option's position in the generic list picks the variant at the same
                // position in mBuyableProducts. This works because both lists come from the same
                // quantity > 0 filter in the same order.
                mSimpleSelected = (GenericObject) item;
                int index = mBuyableProductsGenericList.indexOf(mSimpleSelected);
                mCurrentSimpleSelected = mBuyableProducts.get(index);
                mSizesLabel.setText(mCurrentSimpleSelected.getSize());
                // The price area switches to the chosen variant's own regular and special prices
                // and saving.
                setProductPrice(mCurrentSimpleSelected.getMaxSavingPercentage(), mCurrentSimpleSelected.getPriceFormatted(),
                        mCurrentSimpleSelected.getSpecialPriceFormatted());
                if (mProceedCheckoutAfter) {
                    mProceedCheckoutAfter = false;
                    addCartOrBuy();
                }
            }
        }
    };

    /**
     * Chooses how a cart or buy tap proceeds. With simples loaded, a single buyable variant is
     * auto-selected; with several and none chosen, the size dialog opens with the purchase
     * pending. If simples are still loading, the purchase is left pending. A non-buyable product
     * offers the seller's phone or the ask-seller flow.
     */
    @Override
    protected void onActionButtonClick() {
        if (mDetailedProduct != null) {
            if (mDetailedProduct.isBuyable() && mDetailedProduct.getProductSimples() != null) {
                if (mBuyableProducts.size() == 1) {
                    mCurrentSimpleSelected = mBuyableProducts.get(0);
                    addCartOrBuy();
                } else {
                    if (mCurrentSimpleSelected == null) {
                        mProceedCheckoutAfter = true;
                        createSizePopup();

                    } else {
                        addCartOrBuy();
                    }
                }
            } else if (mDetailedProduct.isBuyable()) {
                mProceedCheckoutAfter = true;
                onClickSection(5);
            } else {
                // Non-buyable products go to contacting the seller: a phone popup when a non-empty
                // phone exists, otherwise the ask-seller screen.
                if (null != mDetailedProduct.getSeller().getContactPhone() && !mDetailedProduct.getSeller().getContactPhone().isEmpty()) {
                    showContactPhonePopup(mDetailedProduct.getSeller().getContactPhone());
                } else {
                    createMessageDialog();

                }
            }
        }
    }

    /**
     * Resolves where the product comes from. Argument values are read first, then a product's
     * share URL replaces the URL, then saved instance state overrides both identifiers. That order
     * means a recreated fragment uses the identifiers it saved.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set start fragment time stamp
        mFragmentStartedTime = System.currentTimeMillis();
        // disable fab menu button
        setHasFABMenuEnabled(false);
        setHasOptionsMenu(true);

        mIsModifyingWishlist = false;

        // == Get parameters from arguments ==
        Bundle args = getArguments();
        // Reset request strings
        mProductRequestUrl = "";
        mProductRequestSku = "";
        // From arguments
        if (args != null) {
            // This flag decides whether the "product" parcel is read as a ListingItem or wrapped
            // from a CatalogProduct.
            mComesFromListing = args.getBoolean("listings", false);
            // Is from pager
            mFromPager = args.getBoolean("pager", false);
            // Is fragment visible on viewpager
            if (!mFromPager)
                mFragIsVisible = true;
            // Get product
            if (mComesFromListing && args.containsKey("product")){
                mListingItem = args.getParcelable("product");
            } else if (args.containsKey("product")){
                mDetailedProduct = new DetailedProduct(args.<CatalogProduct> getParcelable("product"));
            }
            // A URL argument takes precedence over a SKU. Either one sets mFromSearch so
            // onViewCreated fetches the product.
            if (args.containsKey("productUrl")) {
                mProductRequestUrl = args.getString("productUrl");
                mFromSearch = true;
            } else if (args.containsKey("productSKU")) {
                mProductRequestSku = args.getString("productSKU");
                mFromSearch = true;
            }
            mRequestWishlistAfterEnteringPDV = args.getBoolean("make_wishlist_request", false);
            // Optional map of sellers keyed by screen name. preFillProduct looks the product's
            // seller up in it.
            mAllSellers = (HashMap<String, ProductSeller>) args.getSerializable("seller_list");
        }
        
        // == Redundancy for inner product ==
        if (mDetailedProduct != null) {
            // With a product already in hand, its share URL becomes the request URL, replacing any
            // "productUrl" argument.
            mProductRequestUrl = mDetailedProduct.getShareUrl();
        }
        // == Get parameters from save instance ==
        if (savedInstanceState != null) {
            // Get url
            if (savedInstanceState.containsKey("productUrl")) {
                mProductRequestUrl = savedInstanceState.getString("productUrl");
            }
            // Get SKU
            if (savedInstanceState.containsKey("productSKU")) {
                mProductRequestSku = savedInstanceState.getString("productSKU");
            }
        }
        
        // Crash reports get the SKU when it is non-empty, otherwise the URL. For example, SKU ""
        // with a URL set records the URL.
        Crashlytics.setString(getString(R.string.STRING_CRASHLYTICS_PRODUCT), 
                mProductRequestSku.isEmpty() ? mProductRequestUrl : mProductRequestSku);
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two identifiers are saved. onCreate restores them over the argument values.
        outState.putString("productUrl", mProductRequestUrl);
        outState.putString("productSKU", mProductRequestSku);
        super.onSaveInstanceState(outState);

    }

    /**
     * Resets per-visit state, then resumes a pending ask-seller flow after login and applies any
     * one-shot wishlist request. It then loads other products, tracks the view and settles which
     * action buttons are visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        mOtherProductsCalled = false;
        mIsModifyingWishlist = false;
        // Enable toolbar handling
        mManualToolbarHandeling = false;
        
        //Reset simple
        mCurrentSimpleSelected = null;
        
        enableButton(mProductShareButton);
        
        //Verify free passes flows with special registration steps
        if(CustomApplication.INSTANCE.isLoggedIn() && CustomApplication.INSTANCE.getRegistrationStepSupport().getSpecialStep() != null && 
                        CustomApplication.INSTANCE.getRegistrationStepSupport().getSpecialStep() == RegistrationStepSupport.SPECIAL_STEP.PDV_ASK_SELLER && 
                        CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle() != null){
            Bundle completeBundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();
            if(completeBundle.containsKey("product_key")){
                mDetailedProduct = completeBundle.getParcelable("product_key");
            } else if(completeBundle.containsKey("product")){
                mDetailedProduct = completeBundle.getParcelable("product");
            }
            createMessageDialog();
            //Reset
            CustomApplication.INSTANCE.getRegistrationStepSupport().setSpecialStep(null);
            setHasFABMenuEnabled(false, false);
        }
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("category"))
                mCategory = args.getParcelable("category");
            mFromWishlist = args.getBoolean("from_wishlist", false);

            // The flag is read and removed so the wishlist request fires on one resume only. With
            // false, setWishlistState just syncs the icon to the current membership.
            boolean shouldRequestWishlist = args.getBoolean("make_wishlist_request");
            args.remove("make_wishlist_request");
            setWishlistState(shouldRequestWishlist);
        }

        // Standalone instances load images and other products right away. Pager instances wait for
        // the product response or the parent's delayed call below.
        if (mDetailedProduct != null && !mFromPager) {
            executePendingInformation();
        }
        if (mParentFragmentType != null && mParentFragmentType == FragmentType.USER_PROFILE) {
            // For USER_PROFILE parents a second call is posted 300 ms later.
            // executePendingInformation does nothing unless isVisible() holds, so the delayed call
            // lets it run once that has changed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    executePendingInformation();
                }
            }, 300);
        }

        trackInformation();

        // The owner never sees the sticky bar. For other users it appears only when the scrollable
        // buttons are not visible, so one set of buttons shows at a time.
        if (productBelongsToCurrentUser()) {
            hideStickyIfBuyable();
        } else {
            if (mScrollableButtons.getVisibility() != View.VISIBLE)
                showStickyIfBuyable();
            else {
                mPDVStickyButtons.setVisibility(View.GONE);
            }
        }

        if (mDetailedProduct != null) {
            // The discount view appears only for a non-zero saving, and the rating is applied only
            // for non-zero stars.
            if (mDetailedProduct.getMaxSavingPercentage() != null && mDetailedProduct.getMaxSavingPercentage() != 0.0)
                setupDiscountView();

            if (mDetailedProduct.getProductRating() != null && mDetailedProduct.getProductRating().getStars() != 0.0)
                mRatingBar.setRating(Double.valueOf(mDetailedProduct.getProductRating().getStars()).floatValue());

            // Payments and questions are redrawn only when already loaded; otherwise their
            // responses draw them later.
            if ((mDetailedProduct.getPaymentMethods() != null && !mDetailedProduct.getPaymentMethods().isEmpty())) {
                preparePaymentsSection();
            }

            if ((mDetailedProduct.getCustomerQuestions() != null && !mDetailedProduct.getCustomerQuestions().isEmpty())) {
                setupDiscoverLayout(mDetailedProduct);
            }
        }
        
        // Visibility follows the country's shipping calculator setting, applied on every resume.
        if(mShippingSection != null){
            if(CustomApplication.INSTANCE.getCountry().isShippingCalculatorAvailable()){
                mShippingSection.setVisibility(View.VISIBLE);
            }else{
                mShippingSection.setVisibility(View.GONE);
            }
        }
        
        //Set dialog selected value
        if(mCurrentSimpleSelected != null){
            mSizesLabel.setText(mCurrentSimpleSelected.getSize());
            setProductPrice(mCurrentSimpleSelected.getMaxSavingPercentage(), mCurrentSimpleSelected.getPriceFormatted(), mCurrentSimpleSelected.getSpecialPriceFormatted());
        }
        
        
    }

    /**
     * Drops a pending purchase, lets other products be fetched again, and sends any like or unlike
     * changes made to questions during this visit.
     */
    @Override
    public void onPause() {
        super.onPause();
        mProceedCheckoutAfter = false;
        mOtherProductsCalled = false;
        sendLikesEvent();
    }

    /**
     * Presses within 2000 ms of creation are ignored and return false. For example, a start at
     * 10000 and a press at 11500 gives 12000 < 11500, false. Later presses clear the deepest
     * recorded child: second-level keys are consumed here, first-level keys are removed before the
     * base fragment handles the press.
     */
    @Override
    public boolean onBackPressed() {
        boolean isConsumingEvent = false;
        if ((mFragmentStartedTime + 2000L) < System.currentTimeMillis()) {
            Bundle args = getArguments();
            if (args.containsKey("fragment_child_two")) {
                args.remove("fragment_child_two");
                args.remove("fragment_child_two_bundle");
                args.remove("fragment_child_two_type");
                isConsumingEvent = true;
            } else {
                args.remove("fragment_child_one");
                args.remove("fragment_child_one_bundle");
                args.remove("fragment_child_one_type");
                isConsumingEvent = super.onBackPressed();
            }
            // For the owner, the menu is refreshed after back handling.
            if (productBelongsToCurrentUser()) {
                getBaseActivity().updateMenuOptions(null);
            }
        }
        return isConsumingEvent;
    }

    /**
     * The flag is set before the seller check, so even without a seller this path is not retried
     * until the next resume or pause. It requests up to 8 items on tablets and 4 otherwise, and
     * the result returns as GET_PRODUCTS_EVENT.
     */
    private void fetchProductsFromSameShop() {
        mOtherProductsCalled = true;
        Bundle searchParameters = new Bundle();
        if(mDetailedProduct != null && null != mDetailedProduct.getSeller()){
            searchParameters.putInt("maxitems", getBaseActivity().isTablet() ? 8 : 4);
            searchParameters.putString("productUrl", mDetailedProduct.getSeller().getSellerUrl());
            RequestManager.newRequest(new SearchRequest()).setParameters(searchParameters).setCallback(mResponseCallback).execute();
        }
    }

    private void setProductAsRecentlyItem() {
        Bundle recentlyViewedBundle = new Bundle();
        // The whole detailed product is sent in the recently-viewed request.
        recentlyViewedBundle.putParcelable("recently_viewed", mDetailedProduct);
        RequestManager.newRequest(new SetRecentlyViewedProductsRequest()).setParameters(recentlyViewedBundle).setCallback(mResponseCallback).execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Applies each request result to mDetailedProduct and the views, keyed by event type. Several
     * branches resume flows left pending earlier, such as a wishlist add after entering or a
     * purchase waiting for simples.
     */
    @SuppressLint("SimpleDateFormat")
    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        Bundle bundle = request.getResponseBundle();
        switch (request.getEventType()) {
        // Full product load. It resets selection, copies wishlist state, attaches the separately
        // returned seller and clears the loading flag. It then tracks (only when visible), draws
        // the views and applies a one-shot wishlist add.
        case GET_PRODUCT_EVENT:
            // Hides the loading
            getBaseActivity().hideLoading();
            // Get response data
            ProductPage response = ((GetProductRequest) request).getResponse();
            // Get detailed product
            mDetailedProduct = response.getProduct();
            if (mDetailedProduct != null) {
                // Reset selected simple
                mCurrentSimpleSelected = null;
                // Validate wishlist
                mIsInWishlist = mDetailedProduct.isInWishlist();
                // Set seller data
                mDetailedProduct.setProductSeller(response.getSeller());
                // Reset product has to load
                mProductHasToLoad = false;
                // Track if fragment is visible
                if (mFragIsVisible) {
                  //Track information
                  trackInformation();
                  //Set last viewed table
                  setProductAsRecentlyItem();
                }
                // Initializing product
                initializeProduct();
                // Setup Discount view
                if (mDetailedProduct != null && mDetailedProduct.getMaxSavingPercentage() != 0D)
                    setupDiscountView();
                // Set shipping options
                setShippingOptionsLabel();
                // Set wishlist handling
                setWishlistState(mRequestWishlistAfterEnteringPDV && !mDetailedProduct.isInWishlist());
                // Reset to false the bolean request wishList
                mRequestWishlistAfterEnteringPDV = false;
            }
            if (mFragIsVisible) {
                getBaseActivity().hideLoading();
            }
            if (mProductDetailsViewPager != null) {
                mProductDetailsViewPager.hideLoading();
            }
            // Unless it's from pager
            if (!mFromPager)
                executePendingInformation();
            // Get main info section
            getMainInfoSection();
            break;
        // Add success: flips local membership, increments the counter, mirrors the flag to the
        // catalog product and sends BI tracking. It then pushes the new state to the pager parent
        // or the cart table.
        case ADD_ITEMS_TO_WISHLIST_EVENT:
            enableButton(mProductPeopleLikes);
            mImageWishlist.setEnabled(true);
            mIsModifyingWishlist = false;
            mIsInWishlist = !mIsInWishlist;
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST), false);
            mDetailedProduct.setWishlistCounter(mDetailedProduct.getWishlistCounter() + 1);
            mDetailedProduct.setInWishlist(true);
            if (mCatalogProduct != null) {
                mCatalogProduct.setInWishlist(true);
            }

            // BI: wishlist
            Bundle wishlistBundle = new Bundle();
            wishlistBundle.putString("pageName", getString(R.string.gtm_wishlist_pdv));
            if (mDetailedProduct != null) {
                wishlistBundle.putString("listingID", mDetailedProduct.getSku());
                wishlistBundle.putDouble("value", mDetailedProduct.getSpecialPrice());
                wishlistBundle.putParcelable("product_object", mDetailedProduct);
            }
            if (mCategory != null)
                wishlistBundle.putParcelable("category_object", mCategory);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST, wishlistBundle);
            getBaseActivity().hideLoading();
            updateProductWishlistProduct();
            break;

        // Remove success mirrors the add case: the icon shows not-wished, the counter drops by one
        // and both product objects lose the flag.
        case REMOVE_ITEM_FROM_WISHLIST_EVENT:
            enableButton(mProductPeopleLikes);
            mImageWishlist.setEnabled(false);
            mIsModifyingWishlist = false;
            if (mDetailedProduct != null) {
                mDetailedProduct.setWishlistCounter(mDetailedProduct.getWishlistCounter() - 1);
                mDetailedProduct.setInWishlist(false);
                if (mCatalogProduct != null) {
                    mCatalogProduct.setInWishlist(false);
                }
            }
            mIsInWishlist = !mIsInWishlist;
            // BI: wishlist
            Bundle removeWishlistBundle = new Bundle();
            if (mDetailedProduct != null) {
                removeWishlistBundle.putString("listingID", mDetailedProduct.getSku());
            }
            removeWishlistBundle.putDouble("value", mDetailedProduct.getSpecialPrice());
            removeWishlistBundle.putString("pageName", getString(R.string.gtm_wishlist_pdv));
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST, removeWishlistBundle);
            getBaseActivity()
                    .displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_REMOVE_FROM_WISHLIST), false);
            getBaseActivity().hideLoading();
            updateProductWishlistProduct();
            break;

        // At least two results are needed to show the section; fewer hides it along with its
        // loader. The filling loop skips the current product in these results.
        case GET_PRODUCTS_EVENT:
            GenericCatalogPage catalogpage = ((SearchRequest) request).getResponse();
            if (catalogpage != null && catalogpage.getProducts().size() > 1) {
                setupAditionalProductsView(catalogpage.getProducts(),
                        catalogpage.getSellerList().get(0), false);
            } else {
                mOtherProductsContainer.setVisibility(View.GONE);
                mOtherProductsLoading.setVisibility(View.GONE);
            }
            break;

        
        // Sponsored results. When the response or its seller list is empty, or no products came
        // back, it falls back once to the same-shop search. Otherwise the cards are filled in
        // sponsored style.
        case GET_MABAYA_PRODUCTS:
            catalogpage = ((GetMabayaProducts) request).getResponse();
            if (catalogpage == null || catalogpage.getProductSellers() == null || catalogpage.getProductSellers().isEmpty()) {
                if (!mOtherProductsCalled) {
                    fetchProductsFromSameShop();
                }
            } else {
                List<CatalogProduct> products = catalogpage.getProducts();
                if (!products.isEmpty()){
                    setupAditionalProductsView(products, catalogpage.getSellerList().get(0),true);
                }else if (!mOtherProductsCalled) {
                    fetchProductsFromSameShop();
                }
            }
            break;

        // The first question page is stored on the product and the questions layout is rebuilt
        // from it.
        case QA_SEE_ALL:
            CustomerQuestionsList qaList = ((QASeeAllRequest) request).getResponse();
            mDetailedProduct.setCustomerQuestionsList(qaList);
            setupDiscoverLayout(mDetailedProduct);
            break;
        // The first thread in the response opens the question detail screen, reusing the response
        // bundle as screen parameters. A null list shows a generic error instead.
        case GET_THREAD_BY_ID:
            ArrayList<MessageThread> list = ((GetThreadByIdRequest) request).getResponse();

            if (list != null) {
                MessageThread message = list.get(0);

                Bundle mBundle = new Bundle();

                mBundle.putString("category", "Q_A");
                mBundle.putString("action", "Click");
                if (mDetailedProduct != null && message != null){
                    mBundle.putString("label", mDetailedProduct.getSku() + "_" + String.valueOf(message.getId()));
                }

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_QA_EVENTS, mBundle);

                bundle.putParcelable("qa_message_thread", message);
                bundle.putParcelable("qa_complete_product", mDetailedProduct);
                bundle.putBoolean("qa_came_from_pdv", true);
                bundle.putBoolean("qa_came_as_portrait", true);
                ScreenManager.newScreen(FragmentType.QA_DETAILS).setParameters(bundle).show(getBaseActivity());

            } else {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_GENERIC_ERROR_TEXT), true);
            }

            break;

        // Attribute section loaded: only the attributes are copied onto the current product before
        // section 0 is shown opened.
        case GET_PRODUCT_EVENT_ATTRIBUTTES:
            DetailedProduct pdv = ((GetDetailProductRequest) request).getResponse();
            mDetailedProduct.setAttributes(pdv.getAttributes());
            onSectionLoaded(0);
            break;
        // Payment methods and return policy are copied together, since preparePaymentsSection
        // draws both.
        case GET_PRODUCT_EVENT_PAYMENTS:
            pdv = ((GetDetailProductRequest) request).getResponse();
            mDetailedProduct.setPaymentMethods(pdv.getPaymentMethods());
            mDetailedProduct.setReturnPolicy(pdv.getReturnPolicy());
            preparePaymentsSection();
            break;
        // Sizes loaded: both aligned lists are built, and the size button is hidden when there is
        // at most one buyable option. A purchase waiting on sizes is continued through section 5.
        case GET_PRODUCT_EVENT_SIMPLES:
            getBaseActivity().hideLoading();
            pdv = ((GetDetailProductRequest) request).getResponse();
            mDetailedProduct.setProductSimples(pdv.getProductSimples());
            mBuyableProductsGenericList = generateDialogList();
            mBuyableProducts = getBuyableProductsList();
            if(mBuyableProductsGenericList.size() <= 1){ 
                mSizesButton.setVisibility(View.GONE);
            }
            if (mProceedCheckoutAfter) {
                mProceedCheckoutAfter = false;
                onClickSection(5);
            }
            break;
        // After cancelling, the listings screen (if in the back stack) reloads and this screen
        // closes.
        case CANCEL_LISTING:
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_CANCELED_LISTING), false);
            MyListingsFragment fragment = (MyListingsFragment) getFragmentManager().findFragmentByTag(
                    FragmentType.MY_LISTINGS.toString());
            if (fragment != null) {
                fragment.reloadData();
            }
            getBaseActivity().onBackPressed();
            getBaseActivity().hideLoading();
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_CANCEL, new Bundle());
            break;
        // Relisting only refreshes the listings screen; this screen stays open.
        case RELIST_LISTING:
            fragment = (MyListingsFragment) getFragmentManager().findFragmentByTag(FragmentType.MY_LISTINGS.toString());

            if (fragment != null) {
                fragment.reloadData();
            }
            break;
        default:
            break;
        }

    }

    /**
     * Fills the card container from suggestions. Card index i advances only when a card is filled;
     * product index j advances every pass. Sponsored mode takes its background from the theme,
     * changes the title and hides the full-shop button.
     */
    private void setupAditionalProductsView(List<CatalogProduct> mySuggestions, ProductSeller sellerInfo, boolean mabaya) {
        mOtherProductsLoading.setVisibility(View.GONE);
        mOtherProductsContainer.setVisibility(View.VISIBLE);
        mOtherItemsCards = new HashMap<View, CatalogProduct>();
        if (mabaya) {
            TypedValue typedValue = new TypedValue();
            this.getBaseActivity().getTheme().resolveAttribute(R.attr.mabaya_background_color, typedValue, true);

            mOtherProductsContainer.setBackgroundColor(typedValue.data);
            this.mOtherProductsTitle.setText(this.getResources().getString(R.string.STRING_SPONSORED_PRODUCTS));
            mFullShopButton.setVisibility(View.GONE);
        } else {
            this.mOtherProductsTitle.setText(this.getResources().getString(R.string.STRING_OTHER_ITEMS));
            mFullShopButton.setVisibility(View.VISIBLE);
        }
        // For example, 4 cards and non-sponsored products [A, current, B, C, D] fill the cards
        // with A, B, C, D. The current product's SKU is skipped case-insensitively. Cards past the
        // last filled one keep their earlier visibility.
        for (int i = 0, j = 0; i < mOtherItemsCardContainer.getChildCount() && j < mySuggestions.size(); j++) {
            // Skip the current product, unless it's mabaya where everything is permited
            if (mySuggestions.get(j).getSku().equalsIgnoreCase(mDetailedProduct.getSku()) && !mabaya) {
                continue;
            }
            mOtherItemsCardContainer.getChildAt(i).setVisibility(View.VISIBLE);
            setOtherItemCardWithProd(mySuggestions.get(j),
                    mOtherItemsCardContainer.getChildAt(i), sellerInfo);
            i++;
        }
    }

    /**
     * Registers the card in the click map, then fills image, prices, discount, rating and
     * sponsored header. It attaches the seller so a tapped card opens with seller data, then hooks
     * up the shared listener.
     */
    private void setOtherItemCardWithProd(CatalogProduct catalogProduct, View view, ProductSeller sellerInfo) {

        mOtherItemsCards.put(view, catalogProduct);

        CustomTextView priceWithDiscountView = (CustomTextView) view.findViewById(R.id.catalog_product_price_with_discount);
        CustomTextView priceView = (CustomTextView) view.findViewById(R.id.catalog_product_price);
        TextView mProductName = (TextView) view.findViewById(R.id.catalog_product_name);
        CustomNetworkImageView productImage = (CustomNetworkImageView) view.findViewById(R.id.catalog_product_image);
        TextView discountPercentage = (TextView) view.findViewById(R.id.discount_percentage);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.product_rating);
        RatingBar emptyRatingBar = (RatingBar) view.findViewById(R.id.product_rating_empty);
        TextView ratingCount = (TextView) view.findViewById(R.id.rating_count);
        View mabayaHeader = view.findViewById(R.id.mabaya_header);
        View discountWrapper = view.findViewById(R.id.discount_container);

        // The placeholder shows while loading, on error, and when the product has no first image.
        productImage.setDefaultImageResId(R.drawable.img_placeholder);
        productImage.setErrorImageResId(R.drawable.img_placeholder);

        // Set the Image
        if (catalogProduct != null && catalogProduct.getProductImages() != null && catalogProduct.getProductImages().size() != 0
                && catalogProduct.getProductImages().get(0) != null) {
            productImage.setImageUrl(
                    ImageResolutionHelper.getCompleteImageUrlForId(catalogProduct.getProductImages().get(0), "img_catalog"),
                    RocketImageLoader.instance.getImageLoader(), view.findViewById(R.id.catalog_loading_progress));
        }

        if (catalogProduct != null && catalogProduct.hasDiscount()) {

            // Check if Language is RTL and set the discount Value
            if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                discountPercentage.setText(CurrencyFormatter.formatPercentage(catalogProduct.getMaxSavingPercentage()) + "-");
            else
                discountPercentage.setText("-" + CurrencyFormatter.formatPercentage(catalogProduct.getMaxSavingPercentage()));
            // Set price with the discount
            priceWithDiscountView.setText(catalogProduct.getSpecialPriceFormatted());
            // Set the visibity
            priceWithDiscountView.setVisibility(View.VISIBLE);
            discountPercentage.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.GONE);
            // Set name
            mProductName.setVisibility(View.VISIBLE);
            mProductName.setText(catalogProduct.getName());
        } else {
            mProductName.setVisibility(View.VISIBLE);
            // Set the price
            priceView.setText(catalogProduct.getSpecialPriceFormatted());
            // Set the visibility
            priceView.setVisibility(View.VISIBLE);
            priceWithDiscountView.setVisibility(View.GONE);
            // Set name
            mProductName.setText(catalogProduct.getName());
        }

        // The discount container is hidden on every card, even when a discount label was set
        // above.
        discountWrapper.setVisibility(View.GONE);

        // set product Rating
        if (catalogProduct.getProductRating().getStars() > 0) {
            ratingCount.setText(String.valueOf(catalogProduct.getProductRating().getStars()));
            ratingBar.setRating(Double.valueOf(catalogProduct.getProductRating().getStars()).floatValue());
            ratingCount.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.VISIBLE);
            emptyRatingBar.setVisibility(View.GONE);
        } else {
            ratingBar.setVisibility(View.GONE);
            ratingCount.setVisibility(View.GONE);
            emptyRatingBar.setVisibility(View.VISIBLE);
        }

        // check if it's mabaya
        if (!catalogProduct.getMabayaAdInfo().isEmpty()) {
            mabayaHeader.setVisibility(View.VISIBLE);
        }

        catalogProduct.setProductSeller(sellerInfo);

        view.setOnClickListener(mOnClickListener);
    }

    /**
     * Lets the activity handle errors first. Otherwise it reacts per event and hides loading, and
     * it always returns true. Product and size failures show the "validate" messages joined by ",
     * ", for example ["a", "b"] gives "a, b". They also drop the SKU from the last-viewed table
     * and close the screen.
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        Bundle bundleError = request.getResponseBundle();
        HashMap<String, List<String>> errorList = (HashMap<String, List<String>>) bundleError.getSerializable("responseerrormessage");
        boolean isConsumed = getBaseActivity().handleErrorResponse(request.getResponseBundle());
        if (!isConsumed) {
            switch (request.getEventType()) {
            case GET_PRODUCT_EVENT:
            case GET_PRODUCT_EVENT_SIMPLES:
                StringBuilder errorMsg = new StringBuilder();
                if (errorList != null && !errorList.isEmpty()) {
                    if (errorList.get("validate") != null) {
                        boolean needToPutComma = false;
                        for (String error : errorList.get("validate")) {
                            if (needToPutComma)
                                errorMsg.append(", ");
                            needToPutComma = true;
                            errorMsg.append(error);
                        }
                    }

                }

                getBaseActivity().displayInformationMessage(errorMsg.toString(), true);

                if (bundleError.containsKey("productSKU"))
                    LastViewedTableHelper
                            .deleteViewedProductBySku(bundleError.getString("productSKU"));
                // On error close fragment
                getBaseActivity().onBackPressed();
                break;
            // An ITEM_ALREADY_IN_WISHLIST error counts as success and syncs both product objects.
            // Any other error with an error list that lacks the owner code shows the generic
            // error. The owner code, or no error list at all, shows the add-failed message.
            case ADD_ITEMS_TO_WISHLIST_EVENT:
                mIsModifyingWishlist = false;
                enableButton(mProductPeopleLikes);
                if (errorList != null && errorList.get("error") != null && errorList.get("error").contains("ITEM_ALREADY_IN_WISHLIST")) {
                    enableButton(mProductPeopleLikes);
                    mImageWishlist.setEnabled(true);
                    mIsModifyingWishlist = false;
                    mIsInWishlist = !mIsInWishlist;
                    mDetailedProduct.setInWishlist(true);
                    if (mCatalogProduct != null) {
                        mCatalogProduct.setInWishlist(true);
                    }
                    updateProductWishlistProduct();
                } else {
                    if (errorList != null && null != errorList.get("error") && !errorList.get("error").contains("CUSTOMER_WISHLIST_ITEM_ADD_FAILURE_PRODUCT_OWNER")) {
                        getBaseActivity().showGenericError(request.getResponseBundle());
                    } else {   
                        getBaseActivity().displayInformationMessage(getString(R.string.STRING_FAILED_ADD_TO_WISHLIST), true);
                    }
                }
                break;
            case REMOVE_ITEM_FROM_WISHLIST_EVENT:
                mIsModifyingWishlist = false;
                enableButton(mProductPeopleLikes);
                getBaseActivity()
                        .displayInformationMessage(getString(R.string.STRING_FAILED_REMOVE_FROM_WISHLIST), true);
                break;
            // Failure to fetch same-shop products hides the whole other-items section.
            case GET_PRODUCTS_EVENT:
                // Hide Other Items
                mOtherProductsContainer.setVisibility(View.GONE);
                break;
            // A failed questions request installs an empty list, so the questions layout is still
            // built.
            case QA_SEE_ALL:
                CustomerQuestionsList list = new CustomerQuestionsList();
                mDetailedProduct.setCustomerQuestionsList(list);
                setupDiscoverLayout(mDetailedProduct);
                break;
            case GET_SELLER_REVIEWS_EVENT:
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_NO_RATINGS_EXPLANATION_TEXT),
                        true);
                break;

            default:
                getBaseActivity().showGenericError(request.getResponseBundle());
                break;
            }
            getBaseActivity().hideLoading();
        }
        return true;

    }

    /**
     * With true, toggles wishlist membership; with false, only syncs the icon, whose enabled state
     * means "in wishlist". Logged-out users asking to toggle are sent to login with a resume
     * bundle. Pager mode puts the product and make_wishlist_request in it so the toggle repeats
     * after login; standalone mode stores the URL or SKU.
     */
    private void setWishlistState(boolean shouldRequeestWishlist) {
        if (mFromPager) {
            if (!CustomApplication.INSTANCE.isLoggedIn() && shouldRequeestWishlist) {
                // first we need to login
                Bundle bundle = generateBundleForLogin();
                bundle.putBoolean("next_step", true);
                bundle.putParcelable("product_key", mDetailedProduct);
                bundle.putBoolean("make_wishlist_request", true);
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS_VIEW_PAGER);
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
                ScreenManager.newScreen(FragmentType.LOGIN).setParent(mParentFragmentType).setParameters(bundle).show(getBaseActivity());
            } else if (mDetailedProduct != null && mProductPeopleLikes != null) {
                // Pager mode relies on mIsInWishlist and the in-flight guard. Not wished: the icon
                // is shown off and an add is sent only when requested and visible. Wished: a
                // remove is sent when requested.
                if (mIsInWishlist == false && !mIsModifyingWishlist) {
                    mImageWishlist.setEnabled(false);
                    // The icon changes before the response arrives; success and error handlers
                    // bring it in line with the result.
                    if (shouldRequeestWishlist && mFragIsVisible) {
                        if (mImageWishlist != null)
                            mImageWishlist.setEnabled(true);
                        Bundle addItemToWishlistbundle = new Bundle();
                        ContentValues content = new ContentValues();
                        content.put("sku", mDetailedProduct.getSku());
                        addItemToWishlistbundle.putParcelable("form_data", content);
                        RequestManager.newRequest(new CustomerAddWishlistRequest()).setParameters(addItemToWishlistbundle)
                                .setCallback(mResponseCallback).execute();
                        mIsModifyingWishlist = true;
                    }
                } else if (mIsInWishlist && !mIsModifyingWishlist) {
                    if (mImageWishlist != null)
                        mImageWishlist.setEnabled(true);
                    if (shouldRequeestWishlist) {
                        mImageWishlist.setEnabled(false);
                        // Show the loading and pass all the information to the server
                        Bundle removeItemFromWishlistbundle = new Bundle();
                        ContentValues content = new ContentValues();
                        content.put("sku", mDetailedProduct.getSku());
                        removeItemFromWishlistbundle.putParcelable("form_data", content);
                        RequestManager.newRequest(new CustomerRemoveWishlistRequest()).setParameters(removeItemFromWishlistbundle)
                                .setCallback(mResponseCallback).execute();
                        mIsModifyingWishlist = true;

                    }
                }
            }
        } else {
            if (mDetailedProduct != null) {
                if (!CustomApplication.INSTANCE.isLoggedIn() && shouldRequeestWishlist) {
                    // first we need to login
                    Bundle bundle = generateBundleForLogin();
                    // The URL is preferred for re-opening this screen after login; the SKU is used
                    // only when no URL is known.
                    if (!mProductRequestUrl.isEmpty())
                        bundle.putString("productUrl", mProductRequestUrl);
                    else
                        bundle.putString("productSKU", mProductRequestSku);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
                    ScreenManager.newScreen(FragmentType.LOGIN).setParent(mParentFragmentType).setParameters(bundle)
                            .show(getBaseActivity());
                } else {
                    // Standalone mode reads membership from the product itself, and the request
                    // goes out only when this fragment is visible.
                    if (mImageWishlist != null)
                        mImageWishlist.setEnabled(mDetailedProduct.isInWishlist());
                    if (shouldRequeestWishlist && mFragIsVisible) {
                        if (!mDetailedProduct.isInWishlist()) {
                            if (mImageWishlist != null)
                                mImageWishlist.setEnabled(true);
                            Bundle addItemToWishlistbundle = new Bundle();
                            ContentValues content = new ContentValues();
                            content.put("sku", mDetailedProduct.getSku());
                            addItemToWishlistbundle.putParcelable("form_data", content);
                            RequestManager.newRequest(new CustomerAddWishlistRequest())
                                    .setParameters(addItemToWishlistbundle).setCallback(mResponseCallback).execute();
                            mIsModifyingWishlist = true;
                        } else {
                            mImageWishlist.setEnabled(false);
                            // Show the loading and pass all the information to the server
                            Bundle removeItemFromWishlistbundle = new Bundle();
                            ContentValues content = new ContentValues();
                            content.put("sku", mDetailedProduct.getSku());
                            removeItemFromWishlistbundle.putParcelable("form_data", content);
                            RequestManager.newRequest(new CustomerRemoveWishlistRequest())
                                    .setParameters(removeItemFromWishlistbundle).setCallback(mResponseCallback).execute();
                            mIsModifyingWishlist = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the product detail view.
     */
    private void trackInformation() {
        // Validate if fragment is added, not removed and has a product
        if (isVisible() && !isDetached() && !mProductHasToLoad && mDetailedProduct != null && null != mDetailedProduct.getSku()) {

            GTMTracker.pushProductDetailView(mDetailedProduct);

            Bundle trackBundle = new Bundle();
            trackBundle.putParcelable("product_object", mDetailedProduct);

            if (mCategory != null) {
                trackBundle.putParcelable("category_object", mCategory);
            }

            trackBundle.putString("screen_name", getString(R.string.gtm_screen_product)
                    + mDetailedProduct.getSku() + ":" + mDetailedProduct.getName());
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV, trackBundle);

            // Screen timing tracking
            trackBundle.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.PDV, trackBundle);

            trackBundle.putString("category", "productDetail_");
            trackBundle.putString("action", "View");
            trackBundle.putString("label", mDetailedProduct.getSku());
            trackBundle.putDouble("value", mDetailedProduct.getSpecialPrice());

            // Parameters for BI
            trackBundle.putString("productSKU", mDetailedProduct.getSku());
            trackBundle.putString("productBrand", mDetailedProduct.getBrand());

            if (mDetailedProduct.getSeller() != null)
                trackBundle.putDouble("productRating", mDetailedProduct.getSeller().getRatingScore());

            trackBundle.putDouble("productPrice", mDetailedProduct.getSpecialPrice());

            // Currency code
            if (null != CustomApplication.INSTANCE.getCountry() && null != CustomApplication.INSTANCE.getCountry().getCurrencyIso()) {
                trackBundle.putString("currency", CustomApplication.INSTANCE.getCountry().getCurrencyIso());
            }
            // Discount value
            trackBundle.putString("discount", String.valueOf(mDetailedProduct.getMaxSavingPercentage()));
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.PRODUCT_DETAILS, trackBundle);

            // BI: MABAYA
            if (CustomApplication.INSTANCE.getCountry().isMabayaEnabledPDV() && !mDetailedProduct.getMabayaAdInfo().isEmpty() && mFragIsVisible) {
                trackBundle.putString("productUrl", mDetailedProduct.getShareUrl());
                trackBundle.putString("pageType", this.getString(R.string.gtm_mabaya_widget_pdv));
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_PDV, trackBundle);
            }

        }
    }

    /**
     * Tracks the start of the checkout.
     */
    public void trackCheckoutStart() {

        Bundle trackBundle = new Bundle();
        // Case from wishlist
        if (mFromWishlist) {
            // Wishlist-origin purchases are tracked in addition to the general checkout start,
            // with the same empty bundle.
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.WISHLIST_PRODUCT_BOUGHT, trackBundle);
        }
        // Case from pdv
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_START, trackBundle);
        
        //GTM
        GTMTracker.pushCheckoutSteps(mDetailedProduct, 1, "", "1");
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.PRODUCT_DETAILS;
    }

    @Override
    protected Bundle getProductDetailsBundle() {
        // Only the current product is passed, for example to the shipping calculator.
        Bundle bundle = new Bundle();
        bundle.putParcelable("product", mDetailedProduct);
        return bundle;
    }

    @Override
    protected void initializeProduct() {
        // Draws images, product info and seller. The owner layout is applied afterwards, even with
        // no product, since productBelongsToCurrentUser is false then.
        if (mDetailedProduct != null) {
            // Init image
            initProductImage(mDetailedProduct.getProductImages());
            // Init product
            initProductInfo(mDetailedProduct);
            // Init seller
            initSellerInfo(mDetailedProduct.getSeller());
        }
        if ( productBelongsToCurrentUser())
            optimizeLayoutForProdOfCurrUser();

    }

    private void hideStickyIfBuyable() {
        mPDVStickyButtons.setVisibility(View.GONE);
        // The sticky add button's text is switched to the contact-seller string while the bar is
        // hidden.
        mStickyAddCart.setText(this.getString(R.string.STRING_CONTACT_SELLER));

    }

    private void showStickyIfBuyable() {
        mPDVStickyButtons.setVisibility(View.VISIBLE);

        // Picks buttons from two flags. Cart on and express off shows orange add-to-cart only.
        // Cart and express both on shows add-to-cart and buy-now with the divider. Cart off shows
        // buy-now only.
        if (CustomApplication.INSTANCE.isCartEnabled() && !CustomApplication.INSTANCE.getCountry().isExpressCheckoutEnabled()) {

            mStickyAddCart.setVisibility(View.VISIBLE);
            mStickyAddCart.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_orange_button_background_color));
            mStickyAddCart.setTextColor(Color.WHITE);

            mScrollableAddToCart.setVisibility(View.VISIBLE);
            mScrollableAddToCart.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_orange_button_background_color));
            mScrollableAddToCart.setTextColor(Color.WHITE);

            mStickyBuyNow.setVisibility(View.GONE);
            mScrollableBuyNow.setVisibility(View.GONE);
            mStickyDivider.setVisibility(View.GONE);

        } else if (CustomApplication.INSTANCE.isCartEnabled() && CustomApplication.INSTANCE.getCountry().isExpressCheckoutEnabled()) {

            mStickyAddCart.setVisibility(View.VISIBLE);
            mScrollableAddToCart.setVisibility(View.VISIBLE);

            mStickyBuyNow.setVisibility(View.VISIBLE);
            mScrollableBuyNow.setVisibility(View.VISIBLE);
            mStickyDivider.setVisibility(View.VISIBLE);

        } else if (!CustomApplication.INSTANCE.isCartEnabled()) {

            mStickyAddCart.setVisibility(View.GONE);
            mScrollableAddToCart.setVisibility(View.GONE);

            mStickyBuyNow.setVisibility(View.VISIBLE);
            mScrollableBuyNow.setVisibility(View.VISIBLE);
            mStickyDivider.setVisibility(View.GONE);

        }
    }

    /**
     * Sets name and price, lets the current price wrap to three lines, and updates the sticky bar
     * for owner or visitor. It then shows the rating row unless there is no rating, stars are zero
     * or less, or the country hides ratings.
     */
    private void initProductInfo(DetailedProduct product) {
        mProductDetailsName.setText(product.getName());
        mProductDetailsCurrPrice.setMaxLines(3);
        mProductDetailsCurrPrice.setSingleLine(false);

        setProductPrice(product.getMaxSavingPercentage(), product.getPriceFormatted(), product.getSpecialPriceFormatted());

        // HIDE AND SHOW potencial stickys
        if (productBelongsToCurrentUser()) {

            hideStickyIfBuyable();

        } else {

            showStickyIfBuyable();

        }

        ProductRating productRating = product.getProductRating();

        if (productRating == null || productRating.getStars() <= 0 || CustomApplication.INSTANCE.getCountry().hideRatings()) {
            mRatingBar.setVisibility(View.GONE);
            mRatingValue.setVisibility(View.GONE);
            mReviewsCounterContainer.setVisibility(View.GONE);
        } else {
            mRatingBar.setRating(((Double) productRating.getStars()).floatValue());
            mRatingValue.setVisibility(View.VISIBLE);
            mRatingValue.setText(String.format(getString(R.string.STRING_PDV_RATINGS_VALUE), String.valueOf(productRating.getStars())));

            // More than one review shows the count in the plural text and exactly one shows the
            // singular text. Otherwise the text is left as it was.
            if (productRating.getStarsCount() > 1) {
                mReviewsCount.setText(String.format(getString(R.string.STRING_PDV_RATINGS_BUTTON), productRating.getStarsCount()));
            } else if (productRating.getStarsCount() == 1) {
                mReviewsCount.setText(getString(R.string.STRING_PDV_RATING_BUTTON));
            }

            // Tapping the count opens the ratings list for this SKU.
            mReviewsCount.setOnClickListener(mOnClickListener);

        }
    }

    @Override
    protected void initSellerInfo(ProductSeller productSeller) {

        super.initSellerInfo(productSeller);

    }

    /**
     * Adds mCurrentSimpleSelected when its quantity and stock are both above zero, and returns
     * true only for status 1 (added) or 2 (already in cart). Status 0 means out of stock and
     * status 3 means the cart maximum was reached. Zero quantity returns false with no message.
     */
    private boolean addToCart() {

        boolean isProductAddedToCart = false;

        if (mCurrentSimpleSelected.getQuantity() > 0) {
            if (mCurrentSimpleSelected.getAvailableStock() > 0) {

                int status = CartTableHelper.addProductToCart(
                        new ProductCartObject(mDetailedProduct, mCurrentSimpleSelected),
                        mCurrentSimpleSelected.getAvailableStock());

                Animation animationCounter = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.cart_counter_anim);
                AnimatorSet bouncer = MyAnimationUtils.getBouncerAnim(getBaseActivity().getCartIconView());
                Animation fadeInOut = AnimationUtils
                        .loadAnimation(getBaseActivity(), R.anim.cart_icon_no_success);

                // Sponsored products are recorded for later attribution whatever status the add
                // returned.
                if (!mDetailedProduct.getMabayaAdInfo().isEmpty())
                    MabayaProductsTableHelper.addMabayaProduct(mDetailedProduct);

                switch (status) {
                case 1:
                    // Product added to cart
                    isProductAddedToCart = true;
                    if (CustomApplication.INSTANCE.isCartEnabled())
                        bouncer.start();
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULL_ADEDD_TO_CART),
                            false);
                    Bundle addToCartBundle = new Bundle();
                    addToCartBundle.putParcelable("tracking_product", mDetailedProduct);
                    addToCartBundle.putParcelable("tracking_simple_product", mCurrentSimpleSelected);
                    addToCartBundle.putParcelable("category", mCategory);
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_CART, addToCartBundle);
                    
                    //GTM
                    GTMTracker.pushAddToCart(mDetailedProduct, mCurrentSimpleSelected);
                    
                    break;
                case 2:
                    // Product already on cart
                    isProductAddedToCart = true;
                    // Update counter
                    TextView cartCounter = getBaseActivity().getCartCounterTextView();
                    if (cartCounter != null) {
                        // An empty counter text counts as 0 and the counter is made visible; for
                        // example "" becomes "1" and "3" becomes "4".
                        String number = cartCounter.getText().toString();
                        int counter = number.isEmpty() ? 0 : Integer.valueOf(number);
                        // Show the counter if it was hidden
                        if (counter == 0) {
                            cartCounter.setVisibility(View.VISIBLE);
                        }
                        // INCREMENT COUNT
                        cartCounter.setText(String.valueOf(counter + 1));
                        getBaseActivity().getCartCounterTextView().startAnimation(animationCounter);
                    }

                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULL_ADEDD_TO_CART),
                            false);
                    Bundle cartBundle = new Bundle();
                    cartBundle.putParcelable("tracking_product", mDetailedProduct);
                    cartBundle.putParcelable("tracking_simple_product", mCurrentSimpleSelected);
                    cartBundle.putParcelable("category", mCategory);
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_CART, cartBundle);
                    GTMTracker.pushAddToCart(mDetailedProduct, mCurrentSimpleSelected);
                    break;
                case 0:
                    // Out of stock
                    getBaseActivity().getCartIconView().startAnimation(fadeInOut);
                    isProductAddedToCart = false;
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_OUT_OF_STOCK), true);
                    break;
                case 3:
                    // Maximum of products on cart reached
                    isProductAddedToCart = false;
                    getBaseActivity().getCartIconView().startAnimation(fadeInOut);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                    // The country's cart limit goes into the message, and the positive button
                    // opens the cart screen.
                    builder.setMessage(String.format(getString(R.string.STRING_MAX_PRODS_ON_CART), CustomApplication.INSTANCE.getCountry().getCartMaxItems()));
                    builder.setPositiveButton(getString(R.string.STRING_VIEW_CART), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScreenManager.newScreen(FragmentType.CART).setParameters(new Bundle()).addToBackstack()
                            .show(getBaseActivity(), new BaseFragment.Builder().withTitle(R.string.STRING_CART_TITLE).withBackButtonEnabled(true).withExtendedToolBar(false)
                                    .withRightDrawer(false));
                        }
                    });
                    
                    builder.setNegativeButton(this.getString(R.string.STRING_OK), null);
                    builder.show();
                    break;
                }
            } else {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_OUT_OF_STOCK),
                        true);
                isProductAddedToCart = false;
            }
        }
        return isProductAddedToCart;
    }

    /**
     * Logged-in users get a CONTACT_SELLER tracking event and, when a seller is known, the
     * ask-seller screen. Logged-out users go to login with PDV_ASK_SELLER set as the special step,
     * so onResume reopens this flow afterwards.
     */
    private void createMessageDialog() {
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            
            Bundle bundle = new Bundle();
            
            //Log TrackingEvents.CONTACT_SELLER
            bundle.putString("category", "ContactSeller");
            if(CustomApplication.CUSTOMER != null)
                bundle.putString("action", CustomApplication.CUSTOMER.getIdAsString());
            if(!(mDetailedProduct == null || null == mDetailedProduct.getSeller()))
            bundle.putString("label", mDetailedProduct.getSku());
            
            
            if (mDetailedProduct != null) {
                // The converted special price is truncated to a whole number for the tracking
                // value.
                bundle.putLong("value", mDetailedProduct.getSpecialPriceConverted().longValue());
                bundle.putString("label", mDetailedProduct.getSku());
                bundle.putString("transaction_sku", mDetailedProduct.getSku());
                
                // With a parent category, the parent name becomes the category and the own name
                // the child; otherwise only the own name is sent.
                if (mCategory != null && mCategory.getParent() != null) {
                    bundle.putString("transaction_category", mCategory.getParent().getName());
                    bundle.putString("transaction_category_child", mCategory.getName());
                } else if (mCategory != null) {
                    bundle.putString("transaction_category", mCategory.getName());
                }
            
            }
            
            
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.CONTACT_SELLER, bundle);

            if (!(mDetailedProduct == null || null == mDetailedProduct.getSeller())) {
                Bundle askSellerBundle = new Bundle();
                askSellerBundle.putBoolean("next_step", true);
                askSellerBundle.putString("ask_seller_seller_name", mDetailedProduct.getSeller().getScreenName());
                askSellerBundle.putString("ask_seller_id", String.valueOf(mDetailedProduct.getSeller().getSellerId()));
                askSellerBundle.putString("ask_seller_sku", mDetailedProduct.getSku());
                askSellerBundle.putString("ask_seller_product_name", mDetailedProduct.getName());
                askSellerBundle.putString("ask_seller_product_image", mDetailedProduct.getProductImages() != null
                        && !mDetailedProduct.getProductImages().isEmpty() ? mDetailedProduct.getProductImages().get(0)
                        : null);
                askSellerBundle.putBoolean("came_from_pdv", true);
                ScreenManager.newScreen(FragmentType.ASK_SELLER).setParent(mParentFragmentType).addToBackstack()
                .setParameters(askSellerBundle).show(getBaseActivity());
            }

        } else {
            Bundle bundle = generateBundleForLogin();
            bundle.putBoolean("next_step", true);
            // The pager stores the product under "product_key" and standalone under "product";
            // onResume accepts either when resuming.
            if(mFromPager){
                bundle.putParcelable("product_key", mDetailedProduct);
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS_VIEW_PAGER);
            }else{
                bundle.putParcelable("product", mDetailedProduct);  
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS);
            }
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setSpecialStep(RegistrationStepSupport.SPECIAL_STEP.PDV_ASK_SELLER);
            ScreenManager.newScreen(FragmentType.LOGIN).setParent(mParentFragmentType).setParameters(bundle)
                    .show(getBaseActivity());
        }
    }

    /**
     * Uses the same quantity > 0 filter and order as getBuyableProductsList, which keeps the two
     * lists index-aligned. For example, simples S(qty 0), M(qty 2), L(qty 1) give options M, L and
     * products M, L; choosing index 1 buys L.
     */
    private ArrayList<GenericObject> generateDialogList() {
        ArrayList<GenericObject> list = new ArrayList<GenericObject>();
        for (SimpleProduct product : mDetailedProduct.getProductSimples()) {
            GenericObject sizeOption = new GenericObject();
            if (product.getQuantity() > 0) {
                sizeOption.setId(product.getSku());
                sizeOption.setName(product.getSizeVariation());
                list.add(sizeOption);
            }
        }
        return list;
    }
    
    private ArrayList<SimpleProduct> getBuyableProductsList() {
        ArrayList<SimpleProduct> list =  new ArrayList<SimpleProduct>();
        for (SimpleProduct product : mDetailedProduct.getProductSimples()) {
            if (product.getQuantity() > 0) {
                list.add(product);
            }
        }
        return list;
    }

    private void createSizePopup() {
        // The dialog gets a shallow copy, so any change it makes to its own list leaves the order
        // that indexOf depends on intact.
        mDialog = DialogGenericFragment.newInstance(getResources()
                .getString(R.string.STRING_CHOOSE_SIZE), null, null,
                R.layout.dialog_layout_wihout_buttons, (ArrayList<GenericObject>) mBuyableProductsGenericList.clone(),
                mGenericDialogListener, 1,
                DialogGenericFragment.DialogType.DIALOG_SEARCHABLE_LIST, mSimpleSelected, null);
        mDialog.show(getFragmentManager(), null);

    }

    /**
     * Only section 0 is handled: the button reads Close while the section is open and Open while
     * it is closed.
     */
    private void setSectionVisibility(int sectionIndex, int visibility) {
        switch (sectionIndex) {
        case 0:
            mProductDetailsLoading.setVisibility(View.GONE);
            mProductDetailsOpenButton.setText((visibility == View.VISIBLE) ? getString(R.string.STRING_CLOSE)
                    : getString(R.string.STRING_OPEN));
            mProductDetailsContainer.setVisibility(visibility);
            break;
        default:
            break;
        }
    }

    /**
     * Sets the target section with a loading view
     */
    private void setLoadingSection(int sectionIndex) {
        // While attributes load, the spinner replaces the open button; onSectionLoaded(0) restores
        // it.
        switch (sectionIndex) {
        case 0:
            mProductDetailsLoading.setVisibility(View.VISIBLE);
            mProductDetailsOpenButton.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Section 0 hides an open section, shows it when attributes are present, or requests them.
     * Section 5 continues a purchase only once simples exist, and is retried by the simples
     * response.
     */
    private void onClickSection(int sectionIndex) {
        Bundle bundle;
        switch (sectionIndex) {
        case 0:
            if (mProductDetailsContainer.getVisibility() == View.VISIBLE) {
                this.setSectionVisibility(sectionIndex, View.GONE);
            } else if (mDetailedProduct != null && mDetailedProduct.getAttributes() != null) {
                this.setSectionVisibility(sectionIndex, View.VISIBLE);
            } else {
                setLoadingSection(sectionIndex);
                bundle = genBundleForProdDetailSection("attributes");
                RequestManager.newRequest(new GetDetailProductRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
            }
            break;

        case 5:
            if (mDetailedProduct != null && mDetailedProduct.getProductSimples() != null) {
                this.onSectionLoaded(sectionIndex);
             }
            break;
        default:
            break;
        }
    }

    private void getQA() {
        // Requests only the first question, page 1 with one item per page, as a preview.
        Bundle bundle = genBundleForProdDetailSection("customer_questions");
        bundle.putString("qa_sku", mDetailedProduct.getSku());
        bundle.putString("qa_items_per_page", "1");
        bundle.putString("qa_page", "1");

        RequestManager.newRequest(new QASeeAllRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();

    }

    private void getPaymentMethods() {
        // Result returns as GET_PRODUCT_EVENT_PAYMENTS and is drawn by preparePaymentsSection.
        Bundle bundle = genBundleForProdDetailSection("payments");
        RequestManager.newRequest(new GetDetailProductRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    private void getSimples() {
        // Result returns as GET_PRODUCT_EVENT_SIMPLES and builds the size lists.
        Bundle bundle = genBundleForProdDetailSection("simples");
        RequestManager.newRequest(new GetDetailProductRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    /**
     * Called when a section its refresh (loaded)
     * 
     * @param sectionIndex
     *            Index of the section
     */
    private void onSectionLoaded(int sectionIndex) {
        // Section 0 shows attributes opened. Section 5 repeats the purchase decision with simples
        // loaded: it reuses a chosen variant, auto-picks a single buyable one or asks for the
        // size. Non-buyable products offer the phone popup or ask-seller.
        switch (sectionIndex) {
        case 0:
            showProductDetailsSection();

            mProductDetailsLoading.setVisibility(View.GONE);
            mProductDetailsOpenButton.setVisibility(View.VISIBLE);
            mProductDetailsOpenButton.setText(getString(R.string.STRING_CLOSE));
            mProductDetailsContainer.setVisibility(View.VISIBLE);

            break;
        case 3:
            preparePaymentsSection();
            break;
        case 5:
            if (mDetailedProduct.isBuyable() && mDetailedProduct.getProductSimples() != null) {
                
                if (mCurrentSimpleSelected != null) {

                    addCartOrBuy();                    

                } else {
                    if (mBuyableProducts.size() == 1) {
                        mCurrentSimpleSelected = mBuyableProducts.get(0);
                        addCartOrBuy();
                    } else {
                        mProceedCheckoutAfter = true;
                        createSizePopup();
                    }
                }
            } else {
                if (null != mDetailedProduct.getSeller().getContactPhone() && !mDetailedProduct.getSeller().getContactPhone().isEmpty()) {
                    showContactPhonePopup(mDetailedProduct.getSeller().getContactPhone());
                } else {
                    createMessageDialog();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Add-to-cart stops after adding. Buy-now continues only if the add succeeded, then tracks
     * checkout start. A logged-in user with addresses goes to checkout, one without addresses goes
     * to add an address. A logged-out user goes to login with checkout set as the next step.
     */
    private void addCartOrBuy() {
        Bundle bundle = new Bundle();
        if (mBuyNow) {
            boolean isProductAdded = addToCart();
            if (isProductAdded) {

                trackCheckoutStart();

                if (CustomApplication.INSTANCE.isLoggedIn()) {

                    if (!CustomApplication.CUSTOMER.getAddresses().isEmpty()) {
                        ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE)
                                .setParameters(bundle)
                                .addToBackstack()
                                .setIsSingleInstance(true)
                                .show(getBaseActivity(),
                                        new BaseFragment.Builder()
                                                .withTitle(
                                                        R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING)
                                                .withBackButtonEnabled(true));
                        
                        //GTM
                        GTMTracker.pushCheckoutSteps(CartTableHelper.getCartEntries(), 1, "", null);
                    } else {
                        // first we need to create a new address for the
                        // customer
                        Bundle addNewAddressBundle = new Bundle();
                        addNewAddressBundle.putBoolean("from_checkout_step_one", true);
                        ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
                                .setParent(FragmentType.ADDRESSES)
                                .setParameters(addNewAddressBundle).show(getBaseActivity());
                    }
                } else {

                    Bundle loginBundle = new Bundle();
                    loginBundle.putBoolean("builder", true);
                    loginBundle.putInt("title", R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING);

                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CHECKOUT_STEP_ONE);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(loginBundle);
                    ScreenManager.newScreen(FragmentType.LOGIN).setParameters(loginBundle).show(getBaseActivity());
                    
                    
                }
            }
        } else {
            addToCart();
        }
    }

    /**
     * Shows the shipping fee section
     */
    public void showShippingFeeSection() {
        // Nop operation
    }

    /**
     * Call automatically after the payments data is set
     */
    private void preparePaymentsSection() {

        displayOtherPaymentsGridLayout(mDetailedProduct.getPaymentMethods());
        displayReturnPolicy();
    }

    
    
    private void displayOtherPaymentsGridLayout(ArrayList<PaymentMethod> pMethods) {
        ViewGroup.LayoutParams layoutParams = mOtherPaymentMethodsGridView.getLayoutParams();
        // Height is the per-icon dimension times the method count; for example 3 methods at 40 px
        // each give 120 px.
        layoutParams.height = ((int) getResources().getDimension(R.dimen.product_details_payment_images)) * pMethods.size();
        mOtherPaymentMethodsGridView.setLayoutParams(layoutParams);
        PDVPaymentsAdapter mPDVPaymentsAdapter = new PDVPaymentsAdapter(getBaseActivity().getApplicationContext(), pMethods, null);
        mOtherPaymentMethodsGridView.setAdapter(mPDVPaymentsAdapter);

    }

    private void displayReturnPolicy() {
        // Only a non-empty policy text is drawn; otherwise the return policy area is left
        // untouched.
        if ((mDetailedProduct.getReturnPolicy() != null) && (mDetailedProduct.getReturnPolicy().getPolicyText() != null)
                && !mDetailedProduct.getReturnPolicy().getPolicyText().isEmpty()) {
            displayReturnPolicyText(mDetailedProduct.getReturnPolicy().getPolicyText());
        }
    }

    /**
     * Builds the section request form. The SKU comes from the product, else the request SKU; if
     * neither exists, no sku is sent. The section name goes under "sections[index]".
     */
    private Bundle genBundleForProdDetailSection(String section) {
        Bundle bundle = new Bundle();
        ContentValues content = new ContentValues();
        if (mDetailedProduct != null) {
            content.put("sku", mDetailedProduct.getSku());
        } else if (mProductRequestSku != null && !mProductRequestSku.isEmpty()) {
            content.put("sku", mProductRequestSku);
        }
        content.put("sections[index]", section);
        bundle.putParcelable("form_data", content);
        return bundle;
    }

    /**
     * Finds every app accepting ACTION_SEND text/plain and builds an explicit intent for each,
     * with text tagged for source tracking by package-name match. The first becomes the chooser
     * target and the rest are added as initial intents, so each app gets its own text. Toolbar
     * handling goes manual until onResume.
     */
    private void createShareIntent() {

        mManualToolbarHandeling = true;

        String shortName = "";

        Intent shareIntent = new Intent();
        List<Intent> allIntents = new ArrayList<Intent>();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Get full share subject
        String shareSubject = String.format(
                getResources().getString(R.string.STRING_SHARE_MAIL_SUBJECT_TEXT),
                getString(R.string.shopname),
                mDetailedProduct != null ? mDetailedProduct.getName() : "");

        List<ResolveInfo> resInfo = getBaseActivity().getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!resInfo.isEmpty()) {

            for (ResolveInfo info : resInfo) {

                String packageName = info.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage(packageName);

                if (packageName.contains("twitter")) {
                    shortName = "twitter";
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, ViewUtils.addSocialSharingSourceTracking(
                            shareSubject + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), shortName, ViewUtils.SocialSharingSource.FROM_PURCHASES));
                    allIntents.add(intent);
                } else if (packageName.contains("facebook")) {
                    shortName = "facebook";
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, ViewUtils.addSocialSharingSourceTracking(
                            shareSubject + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), shortName, ViewUtils.SocialSharingSource.FROM_PURCHASES));
                    allIntents.add(intent);
                } else if (packageName.contains("google.android.apps.plus")) {
                    shortName = "googleplus";
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, ViewUtils.addSocialSharingSourceTracking(
                            shareSubject + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), shortName, ViewUtils.SocialSharingSource.FROM_PURCHASES));
                    allIntents.add(intent);
                } else if (packageName.contains("whatsapp")) {
                    shortName = "whatsapp";
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, ViewUtils.addSocialSharingSourceTracking(
                            shareSubject + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), shortName, ViewUtils.SocialSharingSource.FROM_PURCHASES));
                    allIntents.add(intent);
                } else if (packageName.contains("mms")) {
                    shortName = "mms";
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, ViewUtils.addSocialSharingSourceTracking(
                            shareSubject + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), shortName, ViewUtils.SocialSharingSource.FROM_PURCHASES));
                    allIntents.add(intent);
                } else if (packageName.contains("android.gm") || packageName.contains("android.email")) {
                    // Mail apps get the message/rfc822 type, a subject and the body text instead
                    // of the short subject line.
                    intent.setType("message/rfc822");
                    shortName = "email";
                    String textToShare = ViewUtils.addSocialSharingSourceTracking(
                            getResources().getString(R.string.STRING_SHARE_MAIL_BODY_TEXT) + "\n"
                                    + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), "email", ViewUtils.SocialSharingSource.FROM_PURCHASES);
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    allIntents.add(intent);
                } else {
                    shortName = "email";
                    intent.setType("text/plain");
                    String textToShare = ViewUtils.addSocialSharingSourceTracking(
                            getResources().getString(R.string.STRING_SHARE_MAIL_BODY_TEXT) + "\n"
                                    + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : ""),
                            mDetailedProduct.getSku(), "other", ViewUtils.SocialSharingSource.FROM_PURCHASES);
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    allIntents.add(intent);
                }
            }

            if (!allIntents.isEmpty()) {
                // Marks that an external component is running before the chooser starts.
                CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
                Intent firstChooserInt = allIntents.remove(0);

                Intent chooserIntent = Intent.createChooser(firstChooserInt,
                        getString(R.string.STRING_APP_SHARE_DIALOG_TITLE));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

                startActivityForResult(chooserIntent, 0);
            }

            Bundle shareTrackingBundle = new Bundle();
            if (mDetailedProduct != null) {

                shareTrackingBundle.putString("category", "productDetail_");
                shareTrackingBundle.putString("action", "SocialNetwork");
                shareTrackingBundle.putString("label", mDetailedProduct.getSku());
                shareTrackingBundle.putLong("value", mDetailedProduct.getSpecialPriceConverted().longValue());

                shareTrackingBundle.putString("shareLocation", "Product Detail View Screen");
                shareTrackingBundle.putString("productSKU", mDetailedProduct.getSku());
                shareTrackingBundle.putString("shareType", getBaseActivity().getString(R.string.gtm_share_product));
                // shortName holds the label of the last handler processed in the loop when this is
                // sent.
                shareTrackingBundle.putString("socialNetwork", shortName);

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.SHARE, shareTrackingBundle);

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment inflates the layout and binds shared views; this adds the subclass
        // views and routes every button to the shared click listener.
        View mFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        mPDVStickyButtons = (LinearLayout) mFragmentView.findViewById(R.id.pdv_sticky_buttons);

        // Scrollable sticky buttons
        mScrollableAddToCart = (CustomTextView) mFragmentView.findViewById(R.id.add_to_cart_button);
        mStickyAddCart = (CustomTextView) mFragmentView.findViewById(R.id.add_to_cart_button_sticky);
        mStickyAddCart.setOnClickListener(mOnClickListener);
        mScrollableAddToCart.setOnClickListener(mOnClickListener);
        mStickyDivider = mFragmentView.findViewById(R.id.sticky_divider);

        mStickyBuyNow = (CustomTextView) mFragmentView.findViewById(R.id.buy_now_button_sticky);
        mStickyBuyNow.setOnClickListener(mOnClickListener);

        mScrollableBuyNow = (CustomTextView) mFragmentView.findViewById(R.id.buy_now_button);
        mScrollableBuyNow.setOnClickListener(mOnClickListener);

        mProductPeopleLikes.setOnClickListener(mOnClickListener);

        mStickyAskSeller = mFragmentView.findViewById(R.id.sticky_ask_seller_button);
        mStickyAskSeller.setOnClickListener(mOnClickListener);

        mFullShopButton = mFragmentView.findViewById(R.id.pdv_full_shop_button);
        mFullShopButton.setOnClickListener(mOnClickListener);

        mSellerContainerInfo.setOnClickListener(mOnClickListener);

        // share button
        mProductShareButton = mFragmentView.findViewById(R.id.share_button);
        mProductShareButton.setOnClickListener(mOnClickListener);

        mProductDetailsReportItemButton = (CustomeNotifierTextview) mFragmentView.findViewById(R.id.product_details_report_item_button);
        mProductDetailsReportItemButton.setOnClickListener(mOnClickListener);

        // Entering the viewport shows the scrollable buttons instead of the sticky bar. Leaving it
        // brings the sticky bar back, but only for non-owners.
        mProductDetailsReportItemButton.setInViewportListener(new CustomeNotifierTextview.InViewportListener() {

            @Override
            public void onViewportEnter(CustomeNotifierTextview mView) {
                mPDVStickyButtons.setVisibility(View.GONE);
                mScrollableButtons.setVisibility(View.VISIBLE);
            }

            @Override
            public void onViewportExit(CustomeNotifierTextview mView) {
                if (!productBelongsToCurrentUser())
                    showStickyIfBuyable();
            }
        });

        mProductDetailsOpenButton.setOnClickListener(mOnClickListener);

        mOtherItemsCardContainer = (ViewGroup) mFragmentView.findViewById(R.id.pdv_other_items_card_container);

        mSizesButton.setOnClickListener(mOnClickListener);
        mShippingCalculatorButton.setOnClickListener(mOnClickListener);
        
        mShippingSection = mFragmentView.findViewById(R.id.shipping_section);

        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either fetches the product when only a URL or SKU is known, or pre-fills views from the
        // argument product. Sections load right away unless the product fetch is pending; the
        // fetch response loads them later.
        Bundle args = getArguments();
        if (mFromSearch) {
            getBaseActivity().showLoading();
            Bundle productRequestBundle = new Bundle();
            mProductHasToLoad = true;
            mFromSearch = false;
            productRequestBundle.putString("url", mProductRequestUrl);
            productRequestBundle.putString("productSKU", mProductRequestSku);
            productRequestBundle.putBoolean("use_full_path", true);
            // The fetch uses the full path of the URL and request priority 0.
            RequestManager.newRequest(new GetProductRequest()).setParameters(productRequestBundle).setRequestPriority(0).setCallback(mResponseCallback).execute();
        } else if (args != null) {
            // Only builds a product when onCreate did not. The argument parcel is kept in
            // mCatalogProduct so wishlist changes reach it.
            if (mDetailedProduct == null) {
                mCatalogProduct = args.getParcelable("product");
                if (mCatalogProduct != null)
                    mDetailedProduct = new DetailedProduct(mCatalogProduct);
            }

            if (mFragIsVisible) {
                trackInformation();
                setProductAsRecentlyItem();
            }

            if (mDetailedProduct != null) {
                preFillProduct(mDetailedProduct);
                setShippingOptionsLabel();
                mIsInWishlist = mDetailedProduct.isInWishlist();
            }

            if (productBelongsToCurrentUser())
                optimizeLayoutForProdOfCurrUser();
        }

        if (!mProductHasToLoad) {
            getMainInfoSection();
        }
    }

    private void setShippingOptionsLabel() {
        // Free shipping sets both labels; otherwise only the information label shows the plus-fees
        // text and the button label keeps its earlier text.
        if (mDetailedProduct.hasFreeShipping()) {
            mShippingInformation.setText(getString(R.string.STRING_FREE_SHIPPING));
            mShippingButtonLabel.setText(getString(R.string.STRING_FREE_SHIPPING));
        } else {
            mShippingInformation.setText(getString(R.string.STRING_PDV_PLUS_SHIPPING_FEES));
        }

    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Owners coming from listings get the overflow with items for the listing state: relist
        // when cancelled; edit, cancel and share when active; no overflow while awaiting approval.
        // Search is shown and cart hidden. Others see the cart only when it is enabled and they
        // are not the owner.
        super.onCreateOptionsMenu(menu, inflater);
        if (mComesFromListing && mListingItem != null
                && productBelongsToCurrentUser()) {
            menu.findItem(R.id.action_pdv_overflow).setVisible(true);

            switch (mListingItem.getListingType()) {
            case CANCELLED:
                menu.findItem(R.id.pdv_action_relist).setVisible(true);
                break;
            case ACTIVE:
                menu.findItem(R.id.pdv_action_edit).setVisible(true);
                menu.findItem(R.id.pdv_action_cancel).setVisible(true);
                menu.findItem(R.id.pdv_action_share).setVisible(true);
                break;
            case WAITTING_APPROVAL:
                menu.findItem(R.id.action_pdv_overflow).setVisible(false);
                break;
            default:
                break;
            }
            menu.findItem(R.id.action_search_screen).setVisible(true);
            menu.findItem(R.id.action_cart_icon).setVisible(false);
        } else {
            MenuItem cartMenuItem = menu.findItem(R.id.action_cart_icon);
            if (productBelongsToCurrentUser()) {
                cartMenuItem.setVisible(false);
            } else if(CustomApplication.INSTANCE.isCartEnabled()){
                cartMenuItem.setVisible(true);
            }
            menu.findItem(R.id.action_search_screen).setVisible(true);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search, edit, cancel, share and relist are handled here; other items go to the base
        // fragment.
        boolean returnValue = false;
        
        switch (item.getItemId()) {
        case R.id.action_search_screen:
            ScreenManager.newScreen(FragmentType.SEARCH_CATEGORIES).addToBackstack().show(getBaseActivity());
            returnValue = true;
            break;
        case R.id.pdv_action_edit:
            gotoEditListingFragment(mListingItem);
            returnValue = true;
            break;
        case R.id.pdv_action_cancel:
            getBaseActivity().showLoading();
            Bundle requestData = new Bundle();
            ContentValues content = new ContentValues();
            content.put("sku", mListingItem.getSku());
            requestData.putParcelable("form_data", content);
            // The cancel action is sent for the listing SKU; success arrives as CANCEL_LISTING.
            requestData.putSerializable("action_type",
                    ListingActionsRequest.ActionType.CANCEL_ACTION);
            RequestManager.newRequest(new ListingActionsRequest()).setParameters(requestData)
                    .setCallback(mResponseCallback)
                    .execute();
            returnValue = true;
            break;
        case R.id.pdv_action_share:
            // The share link drops the "/mobapi/" segment, so a path like x/mobapi/y becomes x/y.
            ViewUtils.createProductShareIntent(this.getBaseActivity(),
                    this.getResources().getString(R.string.STRING_SHARE_MAIL_SUBJECT_TEXT),
                    this.getResources().getString(R.string.STRING_SHARE_MAIL_BODY_TEXT),
                    "Acme Bazaar",
                    mListingItem.getName(), mListingItem.getUrl().replace("/mobapi/", "/"),
                    getString(R.string.ga_my_listings), mListingItem.getSku(),
                    0, ViewUtils.SocialSharingSource.FROM_LISTINGS);
            returnValue = true;
            break;
        case R.id.pdv_action_relist:
            startReListDialogFragment(mListingItem.getSku());
            returnValue = true;
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
            break;
        }
        return returnValue;
    }
    
    private void startReListDialogFragment(String sku) {
        ReListListingDialogFragment dialogFragment = new ReListListingDialogFragment();

        Bundle argumentBundle = new Bundle();
        argumentBundle.putString("skuListing", sku);
        dialogFragment.setArguments(argumentBundle);
        // The dialog targets this fragment with request code 1, so its result comes back here.
        dialogFragment.setTargetFragment(this, 1);
        dialogFragment.show(getBaseActivity().getSupportFragmentManager(), "relist_dialog");
    }
    
    private void gotoEditListingFragment(ListingItem item) {

        Bundle parameters = new Bundle();
        parameters.putParcelable("product_item_key", item);
        ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParent(FragmentType.MY_SHOP).setParameters(parameters)
                     .addToBackstack().show(getBaseActivity());
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_EDIT, new Bundle());
        
    }
    
    private void goToShippingCalculatorFragment() {
        Bundle bundle = getProductDetailsBundle();
        ScreenManager.newScreen(FragmentType.SHIPPING_CALCULATOR).setParameters(bundle).addToBackstack().show(getBaseActivity());
    }

    /**
     * The owner sees no report button, no action buttons and no ask-seller. Likes and the seller
     * area become unclickable, the other-items loader is hidden and the menu is refreshed.
     */
    private void optimizeLayoutForProdOfCurrUser() {
        // Hide report an item button
        mProductDetailsReportItemButton.setVisibility(View.GONE);
        mPDVStickyButtons.setVisibility(View.GONE);
        mScrollableButtons.setVisibility(View.GONE);
        mStickyAskSeller.setVisibility(View.GONE);
        // Set items to un-clickable
        disableButton(mProductPeopleLikes);
        // Hide Other Items loading
        mOtherProductsLoading.setVisibility(View.GONE);
        // Disable seller screen button
        disableButton(mSellerContainerInfo);
        
        getBaseActivity().updateMenuOptions(null);

    }

    /**
     * Null-safe so callers can pass views that may not be bound yet.
     */
    private static void enableButton(View button) {
        if (button != null) {
            button.setClickable(true);
        }
    }

    private static void disableButton(View button) {
        if (button != null)
            button.setClickable(false);
    }

    private void showContactPhonePopup(String phone) {
        // The seller's phone is formatted into the popup text, and the popup shows only while the
        // fragment UI is active.
        String dialogText = String.format(getResources().getString(R.string.STRING_PRODUCT_DETAILS_SHOW_PHONE_NUMBER_POPUP_TEXT),phone);

        mDialog = DialogGenericFragment.newInstance(
                getResources().getString(R.string.STRING_PRODUCT_DETAILS_SHOW_PHONE_NUMBER_POPUP_TITLE),
                getResources().getString(R.string.STRING_OK),
                dialogText,
                mGenericDialogListener, 
                DialogGenericFragment.DialogType.DIALOG_TEXT_PHONE);
        
        if (isFragmentUIActive())
            mDialog.show(getFragmentManager(), null);
    }
    
    /**
     * Sends a like request and a Like or Unlike event for each question whose session state
     * differs from the stored one. It then copies the session state into the stored state. For
     * example, stored false and session true sends Like once, and the next pause sends nothing.
     */
    private void sendLikesEvent(){
        if (mDetailedProduct != null && mDetailedProduct.getCustomerQuestions() != null) {
            for (CustomerQuestions question : mDetailedProduct.getCustomerQuestions()) {
                if(question.isLiked() != question.isLikedDuringSession()){
                    //Set like action   
                    Bundle bundle = new Bundle();
                    bundle.putString("url", question.getLikeAction());
                    bundle.putInt("unique_id", question.getThreadId());
                    RequestManager.newRequest(new MessageLikeActionRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    
                    //Track like action
                    Bundle mBundle = new Bundle();
                    mBundle.putString("category", "Q_A");
                    if(question.isLikedDuringSession())
                        mBundle.putString("action", "Like");
                    else
                        mBundle.putString("action", "Unlike");
                    mBundle.putString("label", mDetailedProduct.getSku() + "_" + String.valueOf(question.getThreadId()));
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_QA_EVENTS, mBundle);
                }
                // Set realLiked
                question.setLiked(question.isLikedDuringSession());
            }
        }
    }

    /**
     * Checks if the seller logged in and it is the owner of the product.
     * 
     * @return true if the seller is the owner or false if not or in case not logged in.
     */
    public boolean productBelongsToCurrentUser() {
        // True only when logged in and the product seller's screen name equals the customer's
        // seller screen name, ignoring case. Any missing product, customer, seller or name gives
        // false.
        return mDetailedProduct != null && CustomApplication.CUSTOMER != null
                && CustomApplication.CUSTOMER.getSeller() != null
                && mDetailedProduct.getSeller() != null
                && mDetailedProduct.getSeller().getScreenName() != null
                && mDetailedProduct.getSeller().getScreenName().equalsIgnoreCase(CustomApplication.CUSTOMER.getSeller().getScreenName())
                && CustomApplication.INSTANCE.isLoggedIn();
    }

    /**
     * Prefill product fields
     * 
     * @param mProduct
     */
    private void preFillProduct(DetailedProduct mProduct) {
        // With a seller map, the seller is looked up by the product's seller screen name and set
        // on the product. A name missing from the map yields a null seller, so the map's answer
        // takes precedence.
        if (mProduct != null) {
            // INIT PRODUCT IMAGE
            initProductImage(mProduct.getProductImages());
            // INIT PRODUCT
            initProductInfo(mProduct);

            if (mAllSellers != null && !mAllSellers.isEmpty()) {
                ProductSeller seller = mAllSellers.get(mProduct.getSellerScreenName());
                mDetailedProduct.setProductSeller(seller);
                // INIT SELLER
                initSellerInfo(seller);
            } else {
                initSellerInfo(mProduct.getSeller());
            }
        }
    }

    /**
     * Open The seller products.
     */
    private void openSellerShop() {
        Bundle bundle = new Bundle();
        // Opens the seller's shop using its screen name, product URL and profile image.
        bundle.putString("seller_screen_name", mDetailedProduct.getSeller().getScreenName());
        bundle.putString("products_url", mDetailedProduct.getSeller().getSellerUrl());
        bundle.putString("seller_image_url", mDetailedProduct.getSeller().getSellerProfileImage());
        bundle.putBoolean("seller_shop", true);
        ScreenManager.newScreen(FragmentType.SELLER_SHOP).setParent(FragmentType.USER_PROFILE)
                     .setParameters(bundle).addToBackstack().show(getBaseActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are released so destroyed fragments do not keep product data alive.
        mCatalogProduct = null;
        mDetailedProduct = null;
        mBuyableProducts = null;
        mAllSellers = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drawables are unbound after the view is destroyed to free image memory.
        unbindDrawables(getView());
    }

    /**
     * Runs only while attached and visible. It loads small images when more than one image exists,
     * then tries the sponsored request. A null return from the utility means no request was sent,
     * so it falls back to the same-shop search, which also runs when there is no product.
     */
    private void executePendingInformation() {
        if (!isDetached() && isVisible()) {
            // Show all big images
            if (mProductImagesUrl != null && mProductImagesUrl.size() > 1) {
                requestSmallProductImages();
            }
            Bundle sponsoredParameters = new Bundle();
            if (mDetailedProduct != null) {
                sponsoredParameters.putString(GetMabayaProducts.SKU, mDetailedProduct.getSku());
                if (MabayaRequestUtils.executePDVMabayaRequest(sponsoredParameters, this.mResponseCallback) == null) {
                    if (mOtherItemsCardContainer != null && !mOtherProductsCalled) {
                        // If is no mabaya product call the fetch products of the
                        // same shop
                        fetchProductsFromSameShop();
                    }
                }
            } else {
                if (mOtherItemsCardContainer != null && !mOtherProductsCalled) {
                    fetchProductsFromSameShop();
                }
            }
        }
    }

    private void updateProductWishlistProduct() {
        // Pager mode hands the new state to the parent pager; standalone updates the cart table
        // entry for this SKU.
        if (mFromPager) {
            // PASS INFO
            ((ProductDetailsViewPagerFragment) getParentFragment()).updateProductWishListState(mDetailedProduct);
        } else if (mDetailedProduct != null) {
            CartTableHelper.setInWishlist(mDetailedProduct.getSku(), mDetailedProduct.isInWishlist());
        }
    }

    /**
     * Generates the bundle for the login process
     */
    private Bundle generateBundleForLogin() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("next_step", true);
        bundle.putParcelableArrayList("products_list_key",
                getArguments().getParcelableArrayList("products_list_key"));
        bundle.putSerializable("seller_list",
                (HashMap<String, ProductSeller>) getArguments().getSerializable("seller_list"));
        bundle.putInt("page_number", getArguments().getInt("page_number") + 1);
        bundle.putInt("came_from_key", getArguments().getInt("came_from_key"));
        bundle.putParcelable("request_parameters_key",
                getArguments().getParcelable("request_parameters_key"));
        bundle.putString("products_list_url_key", getArguments().getString("products_list_url_key"));
        return bundle;
    }

    /**
     * Get's all information that is displayed in the Selection
     */
    private void getMainInfoSection() {
        // The three section requests run only while the fragment UI is active; their responses
        // fill sizes, payments and questions.
        if (isFragmentUIActive()) {
            getSimples();
            getPaymentMethods();
            getQA();
        }

    }

    private void setProductPrice(Double maxSavingPercentage, String priceFormatted, String specialPriceFormatted) {  
        
        // The boxed saving is unboxed here. A non-zero value shows the percentage in parentheses,
        // the special price and the old price; zero shows only the regular price.
        if (maxSavingPercentage != 0) {
            // The minus sign goes after the number on RTL only below API 17, as on the other-items
            // cards.
            if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mProductDiscountPercentage.setText("(" + CurrencyFormatter.formatPercentage(maxSavingPercentage) + "-)");
            } else {
                mProductDiscountPercentage.setText("(-" + CurrencyFormatter.formatPercentage(maxSavingPercentage) + ")");
            }
            mProductDiscountPercentage.setVisibility(View.VISIBLE);
            mProductDetailsCurrPriceWithDisc.setText(specialPriceFormatted);
            mProductDetailsCurrPriceWithDisc.setVisibility(View.VISIBLE);
            mProductDetailsCurrPrice.setVisibility(View.GONE);
            // Set old price
            mProductDetailsOldPrice.setText(priceFormatted);
            mProductDetailsOldPrice.setVisibility(View.VISIBLE);
        } else {
            mProductDetailsOldPrice.setVisibility(View.GONE);
            mProductDiscountPercentage.setVisibility(View.GONE);
            mProductDetailsCurrPrice.setText(priceFormatted);
            mProductDetailsCurrPrice.setVisibility(View.VISIBLE);
            mProductDetailsCurrPriceWithDisc.setVisibility(View.GONE);
        }
    }

}
