/*
 * Translates the app's tracking calls into Google Tag Manager data-layer pushes. trackEvent and
 * trackScreen pass each call to a builder that reads the Bundle extras into a map. processEvents
 * then stamps gtmTransition and the persistent custom dimensions onto that map and either pushes
 * it or queues it in pendingEvents until the asynchronous container load succeeds; the queue is
 * then drained in order. Builders also write to the shared dimension map, so shopCountry, userId
 * or numberPurchases set by one event ride along on every later event. The static helpers build
 * enhanced-ecommerce payloads and push them straight to the singleton's data layer, most
 * converting prices by the country rate and clearing the ecommerce key afterwards.
 */
package pt.rocket.view.utils.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import de.akquinet.android.androlog.Log;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.CartOrder;
import pt.rocket.view.objects.CartOrderDetails;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.objects.TeaserTracking;

/**
 * The constructor is private, so the only instance is the one getInstance creates. Every tracked
 * event and every static push helper therefore share one data layer, one pending queue and one
 * custom-dimension map.
 */
public class GTMTracker extends BaseTracker {

    private final static String TAG = GTMTracker.class.getSimpleName();

    /**
     * Obtained from the application context in the constructor. It switches on verbose logging,
     * hands out the data layer and starts the container load.
     */
    private final TagManager tagManager;

    /**
     * The single data layer that every push goes to. The queued instance events and the static
     * ecommerce helpers both use it, the helpers reaching it through getInstance().
     */
    private final DataLayer dataLayer;

    /**
     * Assigned from the container-load callback once a non-null container arrives. It is volatile
     * so that a write made on the callback's thread is visible to code running on other threads.
     */
    volatile Container mContainer;

    private final Context context;

    /**
     * Gate checked by processEvents. It is false from construction until the load callback
     * receives a non-null container and true from then on. While it is false, every processed
     * event is added to pendingEvents instead of being pushed.
     */
    private boolean isContainerAvailable;

    /**
     * Lazily created singleton, set on the first getInstance call and returned unchanged
     * afterwards.
     */
    private static GTMTracker sGTMTracker;

    /**
     * First-in, first-out queue of event maps waiting for the container. Each map already has the
     * common values merged in. The list is created in the constructor before the load starts, so
     * the callback always finds a list to drain, and it is cleared after each drain.
     */
    private ArrayList<Map<String, Object>> pendingEvents = null;

    /**
     * Custom dimensions copied into every event that passes through processEvents. Builders fill
     * it as a side effect: shopCountry on app open, first country selection and country change;
     * userId and numberPurchases on login; numberPurchases on purchase and 0 on logout; platform,
     * operator and preinstall on app open. Entries are only added or overwritten, never removed,
     * so a value persists until a later event replaces it.
     */
    private Map<String, Object> mCustomDimensionsMap = new HashMap<String, Object>();

    public static String CART = "CART-";

    /**
     * Creates the tracker on first use with the application instance as context, which also starts
     * the container load. Later calls return the same object. The static helpers call this too, so
     * a static push can be the call that constructs the tracker.
     */
    public static GTMTracker getInstance() {
        if (sGTMTracker == null) {
            sGTMTracker = new GTMTracker(CustomApplication.INSTANCE);
        }
        return sGTMTracker;
    }

    /**
     * The order of steps matters. The data layer must be fetched and pendingEvents created before
     * checkIfContainerIsAvailable registers its callback, because that callback drains
     * pendingEvents into dataLayer.
     */
    private GTMTracker(Context context) {
        this.context = context;
        tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);
        dataLayer = tagManager.getDataLayer();
        pendingEvents = new ArrayList<Map<String, Object>>();
        checkIfContainerIsAvailable();
    }

    /**
     * Loads the GTM container; events are queued until it is available.
     */
    private void checkIfContainerIsAvailable() {
        // Reset first so that events queue until the callback below confirms a usable container.
        isContainerAvailable = false;
        String containerId = "GTM-XXXXXXX";
        if (!containerId.isEmpty()) {
            // The load is asynchronous and nothing is pushed from here. Any event tracked before
            // onResult delivers a container lands in the queue, and the callback waits up to ten
            // seconds for the result.
            PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferFresh(containerId,
                    0);
            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    // The flag is set before the queue is drained, so an event reaching
                    // processEvents after this point goes straight to the data layer. With a null
                    // container the flag stays false, and every later event keeps collecting in
                    // pendingEvents.
                    Container container = containerHolder.getContainer();
                    if (container != null) {
                        mContainer = container;
                        isContainerAvailable = true;
                        processPendingEvents();
                        Log.i(TAG, "GTM TRACKING -> openContainer returned container #" + container.getContainerId());
                    } else {
                        Log.i(TAG, "GTM TRACKING -> openContainer returned a NULL container!!!");
                    }
                }
            }, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Registers each screen and event this tracker reports through the base class's addScreen and
     * addEvent. What is actually sent is decided separately by the switch in trackEvent. An event
     * registered here that has no case there, such as SELECT_COUNTRY, ends up with a null map and
     * is never pushed.
     */
    @Override
    public void init() {

        // ADDING TO SCREEN MAP
        addScreen(TrackingManager.TrackingScreen.ABOUT);
        addScreen(TrackingManager.TrackingScreen.CHOOSE_COUNTRY);
        addScreen(TrackingManager.TrackingScreen.HOME);
        addScreen(TrackingManager.TrackingScreen.NAVIGATION_DRAWER);
        addScreen(TrackingManager.TrackingScreen.CATEGORY);
        addScreen(TrackingManager.TrackingScreen.CATALOG);
        addScreen(TrackingManager.TrackingScreen.CAMPAIGN);
        addScreen(TrackingManager.TrackingScreen.SEARCH_RESULTS_EMPTY);
        addScreen(TrackingManager.TrackingScreen.PDV);
        addScreen(TrackingManager.TrackingScreen.PDV_DETAILS);
        addScreen(TrackingManager.TrackingScreen.PDV_INFO);
        addScreen(TrackingManager.TrackingScreen.PDV_RATINGS);
        addScreen(TrackingManager.TrackingScreen.PDV_REPORT);
        addScreen(TrackingManager.TrackingScreen.LOGIN);
        addScreen(TrackingManager.TrackingScreen.REGISTER);
        addScreen(TrackingManager.TrackingScreen.REGISTRATION);
        addScreen(TrackingManager.TrackingScreen.TERMS_OF_SERVICE);
        addScreen(TrackingManager.TrackingScreen.FORGET_PASSWORD);
        addScreen(TrackingManager.TrackingScreen.USER_VALIDATION);
        addScreen(TrackingManager.TrackingScreen.MY_ACCOUNT);
        addScreen(TrackingManager.TrackingScreen.EDIT_ACCOUNT);
        addScreen(TrackingManager.TrackingScreen.ADD_ADDRESS);
        addScreen(TrackingManager.TrackingScreen.MY_ADDRESSES);
        addScreen(TrackingManager.TrackingScreen.SETTINGS_SHOP);
        addScreen(TrackingManager.TrackingScreen.EDIT_ADDRESS);
        addScreen(TrackingManager.TrackingScreen.ADD_BANK_ACCOUNT);
        addScreen(TrackingManager.TrackingScreen.EDIT_BANK_ACCOUNT);
        addScreen(TrackingManager.TrackingScreen.SETTINGS);
        addScreen(TrackingManager.TrackingScreen.RETURN_POLICY);
        addScreen(TrackingManager.TrackingScreen.MY_WISHLIST);
        addScreen(TrackingManager.TrackingScreen.PURCHASE_HISTORY);
        addScreen(TrackingManager.TrackingScreen.MY_PURCHASE_DETAILS);
        addScreen(TrackingManager.TrackingScreen.MY_SALES);
        addScreen(TrackingManager.TrackingScreen.MY_SALES_DETAILS);
        addScreen(TrackingManager.TrackingScreen.MY_SHOP);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PRODUCT_NAME);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_CATEGORIES);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PRODUCT_TYPE);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_ADD_PHOTOS);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_ITEM_DETAILS);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PRICE_QUANTITY);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PAYMENT);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_SHIPPING);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PREVIEW);
        addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_SUCCESS);
        addScreen(TrackingManager.TrackingScreen.CHECKOUT_START);
        addScreen(TrackingManager.TrackingScreen.CHECKOUT_CONFIRM);
        addScreen(TrackingManager.TrackingScreen.CHECKOUT_SUCCESS);
        addScreen(TrackingManager.TrackingScreen.CHECKOUT_ORDER_VALIDATION);
        addScreen(TrackingManager.TrackingScreen.RATINGS_BUYER);
        addScreen(TrackingManager.TrackingScreen.RATINGS_SELLER);
        addScreen(TrackingManager.TrackingScreen.RATINGS_DETAILS);
        addScreen(TrackingManager.TrackingScreen.RATINGS);
        addScreen(TrackingManager.TrackingScreen.MY_DRAFTS);
        addScreen(TrackingManager.TrackingScreen.PROFILE_PRODUCTS);
        addScreen(TrackingManager.TrackingScreen.PROFILE_FOLLOWERS);
        addScreen(TrackingManager.TrackingScreen.PROFILE_FOLLOWINGS);
        addScreen(TrackingManager.TrackingScreen.PROFILE_WISHLIST);
        addScreen(TrackingManager.TrackingScreen.NOTIFICATIONS);
        addScreen(TrackingManager.TrackingScreen.MESSAGES);
        addScreen(TrackingManager.TrackingScreen.ZOPIM_CHAT);
        addScreen(TrackingManager.TrackingScreen.SAVED_SEARCHES);
        addScreen(TrackingManager.TrackingScreen.NEWSLETTER);
        addScreen(TrackingManager.TrackingScreen.SEARCH_SUGGESTIONS);
        addScreen(TrackingManager.TrackingScreen.PUSH_NOTIFICATIONS_SETTINGS);
        addScreen(TrackingManager.TrackingScreen.MORE_INFO_PAYMENT);
        addScreen(TrackingManager.TrackingScreen.CART);
        addScreen(TrackingManager.TrackingScreen.ORDER_DASHBOARD);
        addScreen(TrackingManager.TrackingScreen.GIVE_RATING);

        // ADDING TO EVENT MAP
        addEvent(TrackingManager.TrackingEvent.APP_INSTALL);
        addEvent(TrackingManager.TrackingEvent.APP_OPEN);
        addEvent(TrackingManager.TrackingEvent.APP_UPDATE);
        addEvent(TrackingManager.TrackingEvent.COUNTRY_SELECTION_FIRST);
        addEvent(TrackingManager.TrackingEvent.CATALOG_CHANGE_VIEW);
        addEvent(TrackingManager.TrackingEvent.FACEBOOK_LOGIN_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_LOGIN_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.LOGIN_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.APP_LAUNCH_WITH_AUTOLOGIN);
        addEvent(TrackingManager.TrackingEvent.LOGIN_FAILED);
        addEvent(TrackingManager.TrackingEvent.FACEBOOK_LOGIN_FAILED);
        addEvent(TrackingManager.TrackingEvent.APP_LAUNCH_WITHOUT_AUTOLOGIN);
        addEvent(TrackingManager.TrackingEvent.LOGOUT);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_FAILED);
        addEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_FAILED);
        addEvent(TrackingManager.TrackingEvent.GOOGLE_REGISTRATION_FAILED);
        addEvent(TrackingManager.TrackingEvent.SIGN_UP);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_AUTOMATICALLY);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_MANUALLY);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_SKIPPED);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_SUCCESS);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_FAILED);
        addEvent(TrackingManager.TrackingEvent.SEARCH);
        addEvent(TrackingManager.TrackingEvent.SEARCH_ITEM_RECENT);
        addEvent(TrackingManager.TrackingEvent.SEARCH_ITEM_SUGGESTION);
        addEvent(TrackingManager.TrackingEvent.SEARCH_ITEM_CATEGORIES);
        addEvent(TrackingManager.TrackingEvent.SEARCH_ITEM_PRODUCTS);
        addEvent(TrackingManager.TrackingEvent.SELECT_COUNTRY);
        addEvent(TrackingManager.TrackingEvent.CHANGE_COUNTRY);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_PURCHASE);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION_SKIPPED);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION_SUCCESS);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_VOUCHER);
        addEvent(TrackingManager.TrackingEvent.PRODUCT_DETAILS);
        addEvent(TrackingManager.TrackingEvent.ADD_TO_CART);
        addEvent(TrackingManager.TrackingEvent.INCREASE_CART_QUANTITY);
        addEvent(TrackingManager.TrackingEvent.DECREASE_CART_QUANTITY);
        addEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_BUYER);
        addEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_SELLER);
        addEvent(TrackingManager.TrackingEvent.CATALOG_GTM);
        addEvent(TrackingManager.TrackingEvent.CATALOG_SORT);
        addEvent(TrackingManager.TrackingEvent.FILTERS_APPLIED);
        addEvent(TrackingManager.TrackingEvent.FILTERS_APPLIED_GROUP);
        addEvent(TrackingManager.TrackingEvent.FILTERS_CLEARED);
        addEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST);
        addEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_START);
        addEvent(TrackingManager.TrackingEvent.ADD_ADDRESS_CHECKOUT);
        addEvent(TrackingManager.TrackingEvent.CHOOSE_PAYMENT_METHOD);
        addEvent(TrackingManager.TrackingEvent.CLOSE_APP);
        addEvent(TrackingManager.TrackingEvent.LISTING_STARTED);
        addEvent(TrackingManager.TrackingEvent.LISTING_ADD_TITLE);
        addEvent(TrackingManager.TrackingEvent.LISTING_ADD_PHOTO);
        addEvent(TrackingManager.TrackingEvent.LISTING_ADD_CONDITION);
        addEvent(TrackingManager.TrackingEvent.LISTING_ADD_PAYMENT);
        addEvent(TrackingManager.TrackingEvent.LISTING_ADD_SHIPPING);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_ADD_SIMPLES);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_ADD_DESCRIPTION);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_LOCATION_COORDS);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_LOCATION);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_PRODUCT_PREVIEW);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_PRICE_QUANTITY);
        addEvent(TrackingManager.TrackingEvent.LISTING_CREATION);
        addEvent(TrackingManager.TrackingEvent.PDV_RATINGS);
        addEvent(TrackingManager.TrackingEvent.WISHLIST_PUBLIC);
        addEvent(TrackingManager.TrackingEvent.WISHLIST_PRIVATE);
        addEvent(TrackingManager.TrackingEvent.WISHLIST_PRODUCT_SELECTED);
        addEvent(TrackingManager.TrackingEvent.WISHLIST_PRODUCT_BOUGHT);
        addEvent(TrackingManager.TrackingEvent.SHARE);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_QUANTITY);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_SIZE);
        addEvent(TrackingManager.TrackingEvent.CREATE_LISTING_CATEGORY);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_SHIPPING);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_PAYMENT);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_COMMENT);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_FEEDBACK);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_PROCEED);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_SUCCESS);
        addEvent(TrackingManager.TrackingEvent.MY_SHOP_ADD_BANNER);
        addEvent(TrackingManager.TrackingEvent.MY_SHOP_CHANGE_BANNER);
        addEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_CLICK);
        addEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_SUCCESS);
        addEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_ERROR);
        addEvent(TrackingManager.TrackingEvent.SAVE_SHOP_INFO);
        addEvent(TrackingManager.TrackingEvent.SAVE_DRAFT);
        addEvent(TrackingManager.TrackingEvent.DELETE_DRAFT);
        addEvent(TrackingManager.TrackingEvent.UPDATE_DRAFT);
        addEvent(TrackingManager.TrackingEvent.CLICK_DRAFT);
        addEvent(TrackingManager.TrackingEvent.LISTING_RELIST);
        addEvent(TrackingManager.TrackingEvent.LISTING_CANCEL);
        addEvent(TrackingManager.TrackingEvent.LISTING_EDIT);
        addEvent(TrackingManager.TrackingEvent.FOLLOW);
        addEvent(TrackingManager.TrackingEvent.UNFOLLOW);
        addEvent(TrackingManager.TrackingEvent.EDIT_ACCOUNT_DETAILS);
        addEvent(TrackingManager.TrackingEvent.DELETE_ADDRESS);
        addEvent(TrackingManager.TrackingEvent.EDIT_ADDRESS);
        addEvent(TrackingManager.TrackingEvent.ADD_ADDRESS);
        addEvent(TrackingManager.TrackingEvent.ADD_BANK_ACCOUNT);
        addEvent(TrackingManager.TrackingEvent.EDIT_BANK_ACCOUNT);
        addEvent(TrackingManager.TrackingEvent.EDIT_ACCOUNT_DETAILS_FAILED);
        addEvent(TrackingManager.TrackingEvent.NEWSLETTER_SUBSCRIBE_ACCOUNT_CREATION);
        addEvent(TrackingManager.TrackingEvent.NEWSLETTER_SUBSCRIBE_MY_ACCOUNT);
        addEvent(TrackingManager.TrackingEvent.NEWSLETTER_UNSUBSCRIBE);
        addEvent(TrackingManager.TrackingEvent.CANCEL_PURCHASE);
        addEvent(TrackingManager.TrackingEvent.CANCEL_SALE);
        addEvent(TrackingManager.TrackingEvent.NOTIFICATION_CLICK);
        addEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PDV_PUBLIC);
        addEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PDV_PRIVATE);
        addEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PUBLIC);
        addEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PRIVATE);
        addEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_SALES_PRIVATE);
        addEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PURCHASES_PRIVATE);
        addEvent(TrackingManager.TrackingEvent.MESSAGE_REPORT);
        addEvent(TrackingManager.TrackingEvent.MESSAGES_MARK_AS_READ);
        addEvent(TrackingManager.TrackingEvent.MESSAGES_MARK_AS_UNREAD);
        addEvent(TrackingManager.TrackingEvent.MESSAGE_ERROR);
        addEvent(TrackingManager.TrackingEvent.MESSAGE_DELETE);
        addEvent(TrackingManager.TrackingEvent.MESSAGE_UNDELETE);
        addEvent(TrackingManager.TrackingEvent.QA_LIKE);
        addEvent(TrackingManager.TrackingEvent.QA_UNLIKE);
        addEvent(TrackingManager.TrackingEvent.QA_SEE_ALL);
        addEvent(TrackingManager.TrackingEvent.RATING_GIVEN_VIEW);
        addEvent(TrackingManager.TrackingEvent.RATING_RECEIVED_VIEW);
        addEvent(TrackingManager.TrackingEvent.RATING_WAITING_VIEW);
        addEvent(TrackingManager.TrackingEvent.RATE_APP);
        addEvent(TrackingManager.TrackingEvent.ERROR);
        addEvent(TrackingManager.TrackingEvent.CROP_TIP);
        addEvent(TrackingManager.TrackingEvent.RP_DAYS);
        addEvent(TrackingManager.TrackingEvent.RP_REFUND_POLICY);
        addEvent(TrackingManager.TrackingEvent.PDA);
        addEvent(TrackingManager.TrackingEvent.MABAYA_AD_CLICK);
        addEvent(TrackingManager.TrackingEvent.MABAYA_TRANSACTION);
        addEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_SEARCH);
        addEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_CATEGORY);
        addEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_PDV);

    }

    /**
     * Always reports the tracker as active; no setting turns it off here.
     */
    @Override
    public boolean enabled() {
        return true;
    }

    /**
     * Only the screen_name extra is used, and args must be non-null. Without a screen_name nothing
     * happens, not even the ecommerce flush. When the container has not loaded, the openScreen map
     * is queued, but flushEcommerceTags pushes immediately, so the ecommerce reset reaches the
     * data layer before the queued event does.
     */
    @Override
    public void trackScreen(TrackingManager.TrackingScreen screen, Bundle args) {
        String screenName = args.getString("screen_name");
        Map<String, Object> map = null;
        if (screenName != null) {
            map = DataLayer.mapOf("event", "openScreen", "screenName", screenName);
            processEvents(map);
            flushEcommerceTags();
        }
    }

    @Override
    public void trackTiming(TrackingManager.TrackingScreen screen, Bundle args) {
    }

    /**
     * Dispatches each event to one builder, and each builder reads its own keys from args. Several
     * events share a builder and differ only in the event name passed in, such as the five search
     * events or the six send-message events. ADD_TO_CART with INCREASE_CART_QUANTITY, and
     * FILTERS_APPLIED with FILTERS_APPLIED_GROUP, fall through to the same builder and send
     * identical payloads.
     */
    @Override
    public void trackEvent(TrackingManager.TrackingEvent event, Bundle args) {
        Map<String, Object> map = null;
        switch (event) {
            case APP_INSTALL:
                map = getGenericEventMap("launchFirst");
                break;
            case APP_OPEN:
                map = getAppOpenMap(args);
                break;
            // Autologin reuses the login builder. The empty event name is never sent, because the
            // true flag makes the builder use autoLoginSuccess instead.
            case APP_LAUNCH_WITH_AUTOLOGIN:
                map = getLoginSuccessMap(args, "", true);
                break;
            case APP_UPDATE:
                map = getAppUpdateMap(args);
                break;
            case COUNTRY_SELECTION_FIRST:
                map = getCountryFirstSelectionMap(args);
                break;
            case CATALOG_CHANGE_VIEW:
                map = getCatalogChangeViewMap(args);
                break;
            case FACEBOOK_LOGIN_SUCCESSFULLY:
                map = getLoginSuccessMap(args, "facebookLoginSuccess", false);
                break;
            case GOOGLE_PLUS_LOGIN_SUCCESSFULLY:
                map = getLoginSuccessMap(args, "googleLoginSuccess", false);
                break;
            case LOGIN_SUCCESSFULLY:
                map = getLoginSuccessMap(args, "emailLoginSuccess", false);
                break;
            case APP_LAUNCH_WITHOUT_AUTOLOGIN:
                map = getAutoLoginFailedMap(args);
                break;
            case LOGOUT:
                map = getLogoutMap();
                break;
            case SIGN_UP:
                map = getSignupMap(args);
                break;
            case FACEBOOK_REGISTRATION_SUCCESSFULLY:
                map = getGenericEventMap("registerFacebookSuccess");
                break;
            case GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY:
                map = getGenericEventMap("registerGoogleSuccess");
                break;
            case REGISTRATION_SUCCESSFULLY:
                map = getGenericEventMap("registerEmailSuccess");
                break;
            case REGISTRATION_VERIFICATION_AUTOMATICALLY:
                map = getVerificationMap("registerVerificationAutoCompleted");
                break;
            case REGISTRATION_VERIFICATION_MANUALLY:
                map = getVerificationMap("registerVerificationManuallyCompleted");
                break;
            case REGISTRATION_VERIFICATION_SKIPPED:
                map = getVerificationMap("registerVerificationSkipped");
                break;
            case REGISTRATION_VERIFICATION_SUCCESS:
                map = getVerificationMap("registerVerificationSuccess");
                break;
            case REGISTRATION_VERIFICATION_FAILED:
                map = getVerificationMap("registerVerificationFailed");
                break;
            case FORGOT_PASSWORD_CLICK:
                map = getForgotPasswordClickMap();
                break;
            case FORGOT_PASSWORD_SUCCESS:
                map = getForgotPasswordSuccessMap();
                break;
            case FORGOT_PASSWORD_ERROR:
                map = getForgotPasswordErrorMap();
                break;
            // Only the email login failure passes true, so it alone reads the reason extra. Every
            // other login or registration failure sends reason as an empty string.
            case LOGIN_FAILED:
                map = getLoginRegisterFailMap(args, "emailLoginFailure", true);
                break;
            case FACEBOOK_LOGIN_FAILED:
                map = getLoginRegisterFailMap(args, "facebookLoginFailure", false);
                break;
            case GOOGLE_PLUS_LOGIN_FAILED:
                map = getLoginRegisterFailMap(args, "googleLoginFailure", false);
                break;
            case REGISTRATION_FAILED:
                map = getLoginRegisterFailMap(args, "registerEmailFailed", false);
                break;
            case FACEBOOK_REGISTRATION_FAILED:
                map = getLoginRegisterFailMap(args, "registerFacebookFailed", false);
                break;
            case GOOGLE_REGISTRATION_FAILED:
                map = getLoginRegisterFailMap(args, "registerGoogleFailed", false);
                break;
            case SEARCH:
                map = getSearchMap(args, "search");
                break;
            case SEARCH_ITEM_RECENT:
                map = getSearchMap(args, "searchRecent");
                break;
            case SEARCH_ITEM_SUGGESTION:
                map = getSearchMap(args, "searchSuggestionSuggestion");
                break;
            case SEARCH_ITEM_CATEGORIES:
                map = getSearchMap(args, "searchSugestionCategory");
                break;
            case SEARCH_ITEM_PRODUCTS:
                map = getSearchMap(args, "searchSuggestionProduct");
                break;
            case CHANGE_COUNTRY:
                map = getChangeCountryMap(args);
                break;
            case SHARE:
                map = getShareMap(args);
                break;
            case CHECKOUT_VALIDATION:
                map = getCheckoutValidationMap(args);
                break;
            case CHECKOUT_QUANTITY:
                map = getCheckoutQuantityMap(args);
                break;
            case CHECKOUT_SIZE:
                map = getCheckoutSizeMap(args);
                break;
            case CHECKOUT_SHIPPING:
                map = getCheckoutShippingMap(args);
                break;
            case CHECKOUT_PAYMENT:
                map = getCheckoutPaymentMap(args);
                break;
            case CHECKOUT_COMMENT:
                map = getCheckoutCommentMap(args);
                break;
            case CHECKOUT_FEEDBACK:
                map = getCheckoutFeedbackMap(args);
                break;
            case CHECKOUT_VALIDATION_SUCCESS:
                map = getValidationMap();
                break;
            // CHECKOUT_PURCHASE and MABAYA_TRANSACTION both read the cart_orders list but build
            // different payloads. The first is an enhanced-ecommerce purchase with prices run
            // through convertToEuro; the second is a Mabaya conversion whose prices are sent as
            // stored on the products.
            case CHECKOUT_PURCHASE:
                map = getTransactionMap(args);
                break;
            case MABAYA_TRANSACTION:
                map = getMabayaProductsMap(args);
                break;
            case CHECKOUT_PROCEED:
                map = getGenericEventMap("checkoutSubmit");
                break;
            case CHECKOUT_SUCCESS:
                map = getCheckoutSuccessMap();
                break;
            case PRODUCT_DETAILS:
                map = getProductDetailsMap(args);
                break;
            case ADD_TO_CART:
            case INCREASE_CART_QUANTITY:
                map = getAddToCartMap(args);
                break;
            case DECREASE_CART_QUANTITY:
                map = getRemoveFromCartMap(args);
                break;
            case ADD_REVIEW_AS_BUYER:
                map = getGenericEventMap("ratingRateSeller");
                break;
            case ADD_REVIEW_AS_SELLER:
                map = getGenericEventMap("ratingRateBuyer");
                break;
            case CATALOG_GTM:
                map = getViewCatalogMap(args);
                break;
            case CATALOG_SORT:
                map = getSortMap(args);
                break;
            case FILTERS_APPLIED:
            case FILTERS_APPLIED_GROUP:
                map = getFilterMap(args);
                break;
            case FILTERS_CLEARED:
                map = getFilterClearedMap();
                break;
            case ADD_TO_WISHLIST:
                map = getAddToWLMap(args);
                break;
            case REMOVE_FROM_WISHLIST:
                map = getRemoveFromWLMap();
                break;
            case WISHLIST_PRODUCT_SELECTED:
                map = getWishlistProductSelectedMap();
                break;
            case WISHLIST_PRODUCT_BOUGHT:
                map = getWishlistProductBoughtMap();
                break;
            case CHECKOUT_START:
                map = getCheckoutStartMap();
                break;
            case ADD_ADDRESS_CHECKOUT:
                map = getAddAddressMap(args);
                break;
            case CHOOSE_PAYMENT_METHOD:
                map = getChoosePaymentMethodMap(args);
                break;
            case CLOSE_APP:
                map = getCloseAppMap(args);
                break;
            case LISTING_STARTED:
                map = getGenericEventMap("listCreationStart");
                break;
            case LISTING_ADD_TITLE:
                map = getListingNameMap("listCreationTitle", args);
                break;
            case LISTING_ADD_PHOTO:
                map = getPhotoUploadMap("listCreationPictureUpload", args);
                break;
            case CROP_TIP:
                map = getCropTipMap("listCreationCropTip", args);
                break;
            case LISTING_ADD_CONDITION:
                map = getListingAddMap("addItemCondition", args);
                break;
            case LISTING_ADD_PAYMENT:
                map = getListingPaymentMap("listCreationPayment", args);
                break;
            case LISTING_ADD_SHIPPING:
                map = getListingShippingMap("listCreationShipping", args);
                break;
            case CREATE_LISTING_LOCATION:
                map = getListingLocationMap("listCreationLocation", args);
                break;
            case CREATE_LISTING_CATEGORY:
                map = getListingCreationCategoryMap("listCreationCategory", args);
                break;
            case LISTING_CREATION:
                map = getListingCreationMap(args);
                break;
            case CREATE_LISTING_PRODUCT_PREVIEW:
                map = getGenericEventMap("listCreationPreview");
                break;
            case CREATE_LISTING_PRICE_QUANTITY:
                map = getListingPriceQuantityMap("listCreationPriceQuantity", args);
                break;
            case CREATE_LISTING_ADD_DESCRIPTION:
                map = getListingDescriptionMap("listCreationDetails", args);
                break;
            case CREATE_LISTING_LOCATION_COORDS:
                map = getListingGeolocationMap("listCreationGeoLocation", args);
                break;
            case PDV_RATINGS:
                map = getPDVRatingsMap(args);
                break;
            case WISHLIST_PUBLIC:
                map = getWishlistPublicMap();
                break;
            case WISHLIST_PRIVATE:
                map = getWishlistPrivateMap();
                break;
            // Both banner events share one builder: true selects settingsMyShopAddBanner and false
            // selects settingsMyShopChangeBanner.
            case MY_SHOP_ADD_BANNER:
                map = getShopBannerMap(true);
                break;
            case MY_SHOP_CHANGE_BANNER:
                map = getShopBannerMap(false);
                break;
            case SAVE_SHOP_INFO:
                map = getSaveShopInfoMap();
                break;
            case SAVE_DRAFT:
                map = getGenericEventMap("myShopDraftCreate");
                break;
            case DELETE_DRAFT:
                map = getGenericEventMap("myShopDraftDelete");
                break;
            case UPDATE_DRAFT:
                map = getGenericEventMap("myShopDraftUpdate");
                break;
            case CLICK_DRAFT:
                map = getGenericEventMap("myShopDraftClick");
                break;
            case LISTING_RELIST:
                map = getGenericEventMap("myShopListingsRelist");
                break;
            case LISTING_CANCEL:
                map = getGenericEventMap("myShopListingsCancel");
                break;
            case LISTING_EDIT:
                map = getGenericEventMap("myShopListingsEdit");
                break;
            case FOLLOW:
                map = getSocialFollowMap(args, "followFeature");
                break;
            case UNFOLLOW:
                map = getSocialFollowMap(args, "unfollowFeature");
                break;
            case EDIT_ACCOUNT_DETAILS:
                map = getGenericEventMap("settingsAccountEdit");
                break;
            case ADD_ADDRESS:
                map = getGenericEventMap("settingsAddressAdd");
                break;
            case EDIT_ADDRESS:
                map = getGenericEventMap("settingsAddressEdit");
                break;
            case DELETE_ADDRESS:
                map = getGenericEventMap("settingsAddressDelete");
                break;
            case ADD_BANK_ACCOUNT:
                map = getGenericEventMap("settingsPaymentAdd");
                break;
            case EDIT_BANK_ACCOUNT:
                map = getGenericEventMap("settingsPaymentEdit");
                break;
            case EDIT_ACCOUNT_DETAILS_FAILED:
                map = getGenericEventMap("settingsAccountError");
                break;
            case NEWSLETTER_SUBSCRIBE_ACCOUNT_CREATION:
                map = getGenericEventMap("newsletterSubscriptionAccountCreation");
                break;
            case NEWSLETTER_SUBSCRIBE_MY_ACCOUNT:
                map = getGenericEventMap("newsletterSubscriptionMyAccount");
                break;
            case NEWSLETTER_UNSUBSCRIBE:
                map = getNewsletterUnsubscribeMap(args);
                break;
            case CANCEL_PURCHASE:
                map = getGenericEventMap("myOrdersMyPurchaseCancel");
                break;
            case CANCEL_SALE:
                map = getGenericEventMap("myOrdersMySalesCancel");
                break;
            case NOTIFICATION_CLICK:
                map = getNotificationClickMap(args);
                break;
            // The boolean decides which identifier accompanies the user name. True sends threadId
            // (the public and private thread messages), and false sends messageId (the
            // product-page and order messages).
            case SEND_MESSAGE_PDV_PRIVATE:
                map = getMessageSendMap(args, "messageSendPDVPrivate", false);
                break;
            case SEND_MESSAGE_PDV_PUBLIC:
                map = getMessageSendMap(args, "messageSendPDVPublic", false);
                break;
            case SEND_MESSAGE_PUBLIC:
                map = getMessageSendMap(args, "messageSendPublic", true);
                break;
            case SEND_MESSAGE_PRIVATE:
                map = getMessageSendMap(args, "messageSendPrivate", true);
                break;
            case SEND_MESSAGE_PURCHASES_PRIVATE:
                map = getMessageSendMap(args, "messageSendMyPurchasePrivate", false);
                break;
            case SEND_MESSAGE_SALES_PRIVATE:
                map = getMessageSendMap(args, "messageSendMySalesPrivate", false);
                break;
            case MESSAGE_REPORT:
                map = getMessageActionMap(args, "messageReport");
                break;
            case MESSAGES_MARK_AS_READ:
                map = getMessageActionMap(args, "messageMarkAsRead");
                break;
            case MESSAGES_MARK_AS_UNREAD:
                map = getMessageActionMap(args, "messageMarkAsUnread");
                break;
            case MESSAGE_DELETE:
                map = getMessageActionMap(args, "messageDelete");
                break;
            case MESSAGE_UNDELETE:
                map = getMessageActionMap(args, "messageUndelete");
                break;
            case MESSAGE_ERROR:
                map = getGenericEventMap("messageError");
                break;
            case QA_LIKE:
                map = getGenericEventMap("qnaLike");
                break;
            case QA_SEE_ALL:
                map = getGenericEventMap("qnaSeeAll");
                break;
            case QA_UNLIKE:
                map = getGenericEventMap("qnaUnlike");
                break;
            case RATING_GIVEN_VIEW:
                map = getGenericEventMap("ratingViewGiven");
                break;
            case RATING_WAITING_VIEW:
                map = getGenericEventMap("ratingViewPending");
                break;
            case RATING_RECEIVED_VIEW:
                map = getGenericEventMap("ratingViewReceived");
                break;
            case RATE_APP:
                map = getGenericEventMap("ratingRateApp");
                break;
            case CHECKOUT_VOUCHER:
                map = getVoucherMap(args);
                break;
            case ERROR:
                map = getErrorMap(args);
                break;
            case RP_DAYS:
                map = getRpDaysMap(args);
                break;
            case RP_REFUND_POLICY:
                map = getRpRefundMap(args);
                break;
            case CREATE_LISTING_ADD_SIMPLES:
                map = getListingSimplesMap(args);
                break;
            case PDA:
                map = getGenericEventMap("pdaSuccess");
                break;
            case MABAYA_AD_CLICK:
                map = getMabayaAdClickMap(args);
                break;
            case MABAYA_VISIT_SEARCH:
                map = getMabayaSearchVisitsMap(args);
                break;
            case MABAYA_VISIT_CATEGORY:
                map = getMabayaCategoryVisitsMap(args);
                break;
            case MABAYA_VISIT_PDV:
                map = getMabayaPDVVisitsMap(args);
                break;
        }
        // Only a built map goes on to processEvents, which adds the shared values and then pushes
        // or queues it.
        if (map != null) {
            processEvents(map);
        }
    }

    /**
     * Get APP_OPEN map
     *
     * @param args
     * @return map to fill DataLayer
     */
    private Map<String, Object> getAppOpenMap(final Bundle args) {
        // Every field starts as an empty string, so each key is present in the pushed map even
        // when its extra or source value is missing.
        Log.d(TAG, "GTM campaign: [" + CustomApplication.INSTANCE.getCampaignId() + "]");
        Map<String, Object> map = null;
        String shopCountry = "";
        String platform = "";
        String operator = "";
        String appVersion = "";
        String deviceBrand = "";

        String campaign = "";
        String medium = "";
        String source = "";

        String installNetwork = "";
        String installAdgroup = "";
        String installCampaign = "";
        String installCreative = "";

        if (args != null) {
            if (args.containsKey("installNetwork")) {
                installNetwork = args.getString("installNetwork");
            }
            if (args.containsKey("installAdgroup")) {
                installAdgroup = args.getString("installAdgroup");
            }
            if (args.containsKey("installCampaign")) {
                installCampaign = args.getString("installCampaign");
            }
            if (args.containsKey("installCreative")) {
                installCreative = args.getString("installCreative");
            }
        }
        // source is read before the campaign check because the preinstall branch below may
        // overwrite it.
        if (args.containsKey("source")) {
            source = args.getString("source");
        }
        // With a non-empty campaign id, campaign and medium come from args. Otherwise, on a
        // preinstalled app, source becomes Preinstall and the preinstall dimension is stored as
        // true. With neither, campaign and medium stay empty and source keeps whatever the extra
        // held.
        if (!TextUtils.isEmpty(CustomApplication.INSTANCE.getCampaignId())) {
            if (args.containsKey("campaign")) {
                campaign = args.getString("campaign");
            }
            if (args.containsKey("medium")) {
                medium = args.getString("medium");
            }

        } else if (CustomApplication.INSTANCE.isAppPreInstalled()) {
            source = "Preinstall";
            mCustomDimensionsMap.put("preinstall", CustomApplication.INSTANCE.isAppPreInstalled());
        }

        if (args.containsKey("appVersion")) {
            appVersion = args.getString("appVersion");
        }

        if (args.containsKey("shopCountry")) {
            shopCountry = args.getString("shopCountry");
        }

        // Stored even when empty, so an app open without a shopCountry extra replaces any earlier
        // country dimension with an empty string.
        mCustomDimensionsMap.put("shopCountry", shopCountry);
        Log.i("BB", "GTMTracker storeValue " + "");
        // Any brand other than blackberry, compared ignoring case, reports Android. A BlackBerry
        // device reports its brand exactly as Build.BRAND gives it.
        if (!Build.BRAND.equalsIgnoreCase("blackberry")) {
            platform = "Android";
        } else {
            platform = Build.BRAND;
        }
        mCustomDimensionsMap.put("platform", platform);
        Log.i("BB", "GTMTracker storeValue " + platform);
        Log.d(TAG, "DEVICE BRAND -> " + Build.BRAND);
        deviceBrand = Build.BRAND;
        // The operator dimension is set only when a preinstall network exists. Otherwise the event
        // sends an empty operator, and any operator dimension stored earlier is kept.
        if (null != CustomApplication.INSTANCE.getPreInstallNetwork()) {
            operator = CustomApplication.INSTANCE.getPreInstallNetwork();
            mCustomDimensionsMap.put("operator", operator);
        }
        // shopCountry, operator and the dimension keys overlap. addCommonMappingValues later
        // copies the dimension map over this one, so the dimension value wins wherever the two
        // differ.
        map = DataLayer.mapOf("event", "appOpen",
                "appVersion", appVersion,
                "shopCountry", shopCountry,
                "store", platform,
                "deviceBrand", deviceBrand,
                "operator", operator,
                "installNetwork", installNetwork,
                "installAdgroup", installAdgroup,
                "installCampaign", installCampaign,
                "installCreative", installCreative,
                "campaign", campaign,
                "medium", medium,
                "source", source);
        Log.i(TAG, "getAppOpenMap -> " + map);
        return map;
    }

    /**
     * The presence of the popup_update key, not its value, selects updatePopup. The updated field
     * is then read from the separate update key and is null if that key is absent. Without
     * popup_update the event is updateAbout with no further fields.
     */
    private Map<String, Object> getAppUpdateMap(final Bundle args) {
        Map<String, Object> map;
        if (args.containsKey("popup_update")) {
            String updated = args.getString("update");
            map = DataLayer.mapOf("event", "updatePopup",
                    "updated", updated);
        } else {
            map = DataLayer.mapOf("event", "updateAbout");
        }
        return map;
    }

    /**
     * Also stores the chosen country as the shopCountry dimension, so this event and every later
     * one carry it. A missing extra stores null.
     */
    private Map<String, Object> getCountryFirstSelectionMap(final Bundle args) {
        Map<String, Object> map;
        String shopCountry = args.getString("shopCountry");
        map = DataLayer.mapOf("event", "countrySelectionFirst",
                "shopCountry", shopCountry);
        mCustomDimensionsMap.put("shopCountry", shopCountry);
        return map;
    }

    /**
     * The view type is read from the generic label extra, not from a dedicated key.
     */
    private Map<String, Object> getCatalogChangeViewMap(final Bundle args) {
        String changeViewType = args.getString("label");
        return DataLayer.mapOf("event", "changeView",
                "changeViewType", changeViewType);
    }

    /**
     * A normal login sends the event name passed in; an autologin always sends autoLoginSuccess.
     * In both cases user_id and number_of_purchases, when present, update the persistent
     * dimensions before processEvents runs, so this event already carries the new values.
     */
    private Map<String, Object> getLoginSuccessMap(final Bundle args, final String event, boolean isAutoLogin) {
        Map<String, Object> map;
        if (!isAutoLogin) {
            map = DataLayer.mapOf("event", event);
        } else {
            map = DataLayer.mapOf("event", "autoLoginSuccess");
        }
        if (args.containsKey("user_id")) {
            mCustomDimensionsMap.put("userId", args.getString("user_id"));
        }

        if (args.containsKey("number_of_purchases")) {
            mCustomDimensionsMap.put("numberPurchases", args.getInt("number_of_purchases"));
        }
        return map;
    }

    private Map<String, Object> getAutoLoginFailedMap(final Bundle args) {
        return DataLayer.mapOf("event", "autoLoginFailed");
    }

    /**
     * Resets numberPurchases to 0 but leaves userId and the other dimensions in place, so events
     * after logout still carry the last user id.
     */
    private Map<String, Object> getLogoutMap() {
        Map<String, Object> map = DataLayer.mapOf("event", "logout");
        mCustomDimensionsMap.put("numberPurchases", 0);
        return map;
    }

    /**
     * subscriberId is the current customer's id as a string, or empty when no customer is set.
     * signUpLocation defaults to empty when the extra is missing.
     */
    private Map<String, Object> getSignupMap(final Bundle args) {
        String location="";
        if (args.containsKey("signUpLocation"))
        {
            location=args.getString("signUpLocation");
        }
        return DataLayer.mapOf("event", "signUp",
                "subscriberId", CustomApplication.CUSTOMER != null ?
                CustomApplication.CUSTOMER.getIdAsString() : "", "signUpLocation",
                location);
    }

    private Map<String, Object> getVerificationMap(final String event) {
        return DataLayer.mapOf("event", event);
    }

    private Map<String, Object> getForgotPasswordClickMap() {
        return DataLayer.mapOf("event", "loginForgotPasswordClicked");
    }

    private Map<String, Object> getForgotPasswordSuccessMap() {
        return DataLayer.mapOf("event", "loginForgotPasswordSuccess");
    }

    private Map<String, Object> getForgotPasswordErrorMap() {
        return DataLayer.mapOf("event", "loginForgotPasswordError");
    }

    private Map<String, Object> getLoginRegisterFailMap(final Bundle args, final String event, boolean returnReason) {
        String reason = "";
        if (returnReason) {
            reason = args.containsKey("reason") ? args.getString("reason") : "";

        }
        return DataLayer.mapOf("event", event, "reason", reason);
    }

    /**
     * The query goes under the key productName for searchSuggestionProduct, compared ignoring
     * case, and under query for every other event name. For example, searchRecent with query shoes
     * gives {event: searchRecent, query: shoes, resultsNumber: ...}. resultsNumber is read as a
     * string and is empty when missing.
     */
    private Map<String, Object> getSearchMap(final Bundle args, final String event) {
        String query = args.containsKey("query") ? args.getString("query") :
                "";
        String resultsNumber = args.containsKey("resultsNumber") ? args.getString("resultsNumber") :
                "";

        String searchName = "query";
        if (event.equalsIgnoreCase("searchSuggestionProduct")) {
            searchName = "productName";
        }

        return DataLayer.mapOf("event", event, searchName, query, "resultsNumber", resultsNumber);
    }

    /**
     * Fixed payload whose transactionVerification field is always completed; no extras are read.
     */
    private Map<String, Object> getValidationMap() {
        return DataLayer.mapOf("event", "transactionVerification",
                "transactionVerification",
                "completed");
    }

    private Map<String, Object> getCheckoutSuccessMap() {
        return DataLayer.mapOf("event", "checkoutSuccess");
    }

    /**
     * validationType is read without a default. The quantity, shipping and payment builders below
     * work the same way, so a missing key puts a null value in the map. The size, comment and
     * partner builders default to an empty string instead.
     */
    private Map<String, Object> getCheckoutValidationMap(final Bundle args) {
        String validationType = args.getString("validationType");
        return DataLayer.mapOf("event", "checkoutVerification",
                "validationType",
                validationType);
    }

    private Map<String, Object> getCheckoutQuantityMap(final Bundle args) {
        String quantity = args.getString("quantity");
        return DataLayer.mapOf("event", "checkoutQuantity",
                "quantity",
                quantity);
    }

    private Map<String, Object> getCheckoutSizeMap(final Bundle args) {
        String size = args.containsKey("size") ? args.getString("size") : "";
        return DataLayer.mapOf("event", "checkoutSize",
                "size",
                size);
    }

    private Map<String, Object> getCheckoutShippingMap(final Bundle args) {
        String shippingType = args.getString("shippingType");
        return DataLayer.mapOf("event", "checkoutShipping",
                "shippingType",
                shippingType);
    }

    private Map<String, Object> getCheckoutPaymentMap(final Bundle args) {
        String paymentType = args.getString("paymentType");
        return DataLayer.mapOf("event", "checkoutPayment",
                "paymentType",
                paymentType);
    }

    private Map<String, Object> getCheckoutCommentMap(final Bundle args) {
        String comment = args.containsKey("comment") ?
                args.getString("comment") : "";

        return DataLayer.mapOf("event", "checkoutComment",
                "comment",
                comment);
    }

    private Map<String, Object> getCheckoutFeedbackMap(final Bundle args) {
        String partnerName = args.containsKey("partnerName") ?
                args.getString("partnerName") : "";

        return DataLayer.mapOf("event", "checkoutFeedback",
                "partnerName",
                partnerName);
    }

    /**
     * Aggregates all products from all partners orders
     *
     * @param lstCOD
     */
    private ArrayList<ProductCartObject> aggregateAllProdOrders(ArrayList<CartOrderDetails> lstCOD) {
        // Flattens every order's items into one list, orders first and items second, keeping
        // duplicates from the same seller across orders. An empty input list gives an empty
        // result.
        ArrayList<ProductCartObject> lstProd = new ArrayList<ProductCartObject>();
        for (CartOrderDetails cod : lstCOD) {
            lstProd.addAll(cod.getCartItems());
        }
        return lstProd;
    }

    /**
     * Splits partner products of an order
     *
     * @param lstCOD
     */
    private HashMap<String, ArrayList<ProductCartObject>> aggreateProductsPerSeller(ArrayList<CartOrderDetails> lstCOD) {
        // Keys are seller names, and only the first order with items for a given seller is kept.
        // For example, orders A (seller X, 2 items), B (seller X, 1 item) and C (seller Y, 0
        // items) give {X: A's 2 items}. HashMap iteration order, and so product order downstream,
        // is unspecified.
        HashMap<String, ArrayList<ProductCartObject>> aggregatedProducts = new HashMap<String, ArrayList<ProductCartObject>>();
        for (CartOrderDetails cod : lstCOD) {
            // A new list is filled per order, so the map holds its own list rather than the one
            // getCartItems returns.
            ArrayList<ProductCartObject> lstProd = new ArrayList<ProductCartObject>();
            for (ProductCartObject prod : cod.getCartItems()) {
                lstProd.add(prod);
            }
            if (!lstProd.isEmpty()) {
                if (!aggregatedProducts.containsKey(cod.getSellerName())) {
                    aggregatedProducts.put(cod.getSellerName(), lstProd);
                }
            }
        }
        return aggregatedProducts;
    }

    /***
     * Builds the costumed data for Mabaya (for transactions)
     *
     * @param args
     * @return Map<String, Object> filled data to be sent to DataLayer
     */
    private Map<String, Object> getMabayaProductsMap(final Bundle args) {
        // Starts as an empty HashMap. That is what is returned when cart_orders is missing or no
        // product was collected. Because it is not null, trackEvent still sends it through
        // processEvents, so only the common values are pushed.
        Map<String, Object> map = new HashMap<String, Object>();
        String key = "cart_orders";
        ArrayList<CartOrderDetails> cartOrders = args.getParcelableArrayList(key);
        ArrayList<ProductCartObject> products = new ArrayList<ProductCartObject>();

        if (cartOrders != null) {
            HashMap<String, ArrayList<ProductCartObject>> splitPrds = aggreateProductsPerSeller(cartOrders);
            // order_number defaults to empty. The total is the raw transaction_revenue double with
            // no rate applied, or an empty string when the extra is absent.
            String orderId = args.containsKey("order_number") ? args.getString("order_number") : "";
            Object totalValue = args.containsKey("transaction_revenue") ? args.getDouble("transaction_revenue") : "";
            JSONObject order = new JSONObject();
            // The order JSON has the shape {oid, total, curcd, cust:{name,email},
            // prds:[{sku,price,qty}]}. Any exception while building it, including one from a
            // missing customer or country, is printed and swallowed, leaving only the keys set
            // before the failure.
            try {
                order.put("oid", orderId);
                order.put("total", totalValue);
                order.put("curcd", CustomApplication.INSTANCE.getCountry().getCurrencyIso());
                JSONObject cust = new JSONObject();
                cust.put("name", CustomApplication.CUSTOMER.getScreenName());
                cust.put("email", CustomApplication.CUSTOMER.getEmail());
                order.put("cust", cust);
                Iterator<Map.Entry<String, ArrayList<ProductCartObject>>> it = splitPrds.entrySet().iterator();
                JSONArray prds = new JSONArray();
                while (it.hasNext()) {
                    // products is reassigned to each seller's list and, after the loop, holds the
                    // last one iterated. Each price is the special price when non-zero, otherwise
                    // the regular price, with no rate applied; for example, special price 0 and
                    // price 30 gives price 30.
                    products = it.next().getValue();
                    for (ProductCartObject product : products) {
                        if (product != null) {
                            JSONObject prd = new JSONObject();
                            prd.put("sku", product.getSku());
                            prd.put("price",
                                    product.getSpecialPrice() != 0 ? product.getSpecialPrice() : product.getPrice());
                            prd.put("qty", product.getCartItemQuantity());
                            prds.put(prd);
                        }
                    }
                }
                order.put("prds", prds);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // aggreateProductsPerSeller stores only non-empty lists, so products is non-empty
            // whenever at least one seller had items and the loop was reached. It stays empty if
            // building the JSON failed before the loop, and then the empty map is returned.
            if (!products.isEmpty()) {
                map = DataLayer.mapOf(
                        "event", "mabayaConversion",
                        "cookie", CustomApplication.INSTANCE.getMabayaToken(),
                        "order", order.toString(),
                        "storeHash", CustomApplication.INSTANCE.getCountry().getMabayaStoreHash());
            }
        }
        return map;
    }

    /**
     * Get the data to make a transaction, based on orders that can be paid
     *
     * @return Map used to push data to GTM
     */
    private Map<String, Object> getTransactionMap(final Bundle args) {
        // A missing cart_orders list gives an empty products array; the purchase event is still
        // built.
        String key = "cart_orders";
        ArrayList<CartOrderDetails> cartOrders = args.getParcelableArrayList(key);
        ArrayList<ProductCartObject> products = new ArrayList<ProductCartObject>();
        if (cartOrders != null) {
            products = aggregateAllProdOrders(cartOrders);
        }
        String transaction_id = "";
        if(args.containsKey("transaction_id"))
            transaction_id=args.getString("transaction_id");
        // Revenue, shipping and tax are each multiplied by the country rate when present and stay
        // an empty string when absent. At a rate of 0.5, transaction_revenue 200.0 becomes 100.0,
        // and a missing transaction_tax sends tax as an empty string.
        Object transactionRevenue = "";
        if(args.containsKey("transaction_revenue"))
            transactionRevenue=convertToEuro(args.getDouble("transaction_revenue"));

        Object transactionShipping = "";
        if(args.containsKey("transaction_shipping"))
            transactionShipping=convertToEuro(args.getDouble("transaction_shipping"));

        Object transactionTax = "";
        if(args.containsKey("transaction_tax"))
            transactionTax=convertToEuro(args.getDouble("transaction_tax"));


        // Updated before returning, so the purchase event itself, not only later events, carries
        // the new purchase count.
        if (args.containsKey("number_of_purchases")) {
            mCustomDimensionsMap.put("numberPurchases", args.getInt("number_of_purchases"));
        }
        
        String transactionCoupon = "";
        if(args.containsKey("coupon_code"))
            transactionCoupon=args.getString("coupon_code");


        ArrayList<Map<String, Object>> productsArray = new ArrayList<Map<String, Object>>();
        // Each product price is converted from the regular price, ignoring any special price, and
        // sent as a string; price 40.0 at rate 0.5 becomes "20.0". quantity is the cart quantity
        // as the item reports it.
        for (ProductCartObject product : products) {
            Map<String, Object> prodData = DataLayer.mapOf(
                    "name", product.getName(),
                    "id", product.getSku(),
                    "price",
                    String.valueOf(convertToEuro(product.getPrice())),
                    "brand", product.getBrand(),
                    "variant", product.getSizeVariation(),
                    "quantity", product.getCartItemQuantity());

            productsArray.add(prodData);
        }


        // The purchase map has the enhanced-ecommerce purchase shape: products plus an actionField
        // with id, coupon, revenue, tax, shipping and a fixed affiliation. Unlike the static
        // ecommerce helpers, it travels through processEvents, so it can be queued and gains the
        // dimensions. No ecommerce flush follows it.
        Map<String, Object> ecommerce =
                DataLayer.mapOf(
                        "purchase", DataLayer.mapOf(
                        "products", productsArray,
                        "actionField", DataLayer.mapOf(
                        "id", transaction_id,
                        "coupon", transactionCoupon,
                        "revenue", transactionRevenue,
                        "tax", transactionTax,
                        "shipping", transactionShipping,
                        "affiliation", "In-App Store")
                ));

        return DataLayer.mapOf(
                "event",
                "checkoutEcommerce",
                "ecommerce", ecommerce);
    }

    /**
     * The event name itself comes from the shareType extra, while socialNetwork defaults to empty.
     */
    private Map<String, Object> getShareMap(final Bundle args) {
        String socialNetwork = args.containsKey("socialNetwork") ? args.getString("socialNetwork") : "";
        return DataLayer.mapOf("event", args.getString("shareType"),
                "socialNetwork",
                socialNetwork);
    }

    /**
     * Stores the new country as the shopCountry dimension before returning, so the changeCountry
     * event already carries it. A missing extra stores an empty string.
     */
    private Map<String, Object> getChangeCountryMap(final Bundle args) {
        String shopCountry = args.containsKey("shopCountry") ? args.getString("shopCountry") : "";
        mCustomDimensionsMap.put("shopCountry", shopCountry);
        return DataLayer.mapOf("event", "changeCountry",
                "shopCountry", shopCountry);
    }

    /**
     * productCategory is read as an int and productRating as a double; each is an empty string
     * when absent.
     */
    private Map<String, Object> getProductDetailsMap(final Bundle args) {
        String productSKU = args.containsKey("productSKU") ? args.getString("productSKU") : "";
        Object productCategory = args.containsKey("productCategory") ? args.getInt("productCategory") : "";
        Double productPrice = 0.0;
        Object price = "";
        // The raw price is kept alongside the rate-multiplied one. The converted value is sent
        // unless it equals 0.0, which happens when productPrice is absent or 0, or the rate is 0.
        // For example, productPrice 50.0 at rate 0.2 sends 10.0, and with no productPrice the map
        // carries an empty string.
        if (args.containsKey("productPrice")) {
            price = args.getDouble("productPrice");
            productPrice = args.getDouble("productPrice") * CustomApplication.INSTANCE
                    .getCountry().getRate();
        }

        String currency = args.containsKey("currency") ? args.getString("currency") : "";
        String discount = args.containsKey("discount") ? args.getString("discount") : "";
        String productBrand = args.containsKey("productBrand") ? args.getString("productBrand") : "";
        Object productRating = args.containsKey("productRating") ? args.getDouble("productRating") : "";

        Map<String, Object> map = null;
        if (productPrice == 0.0) {

            map = DataLayer.mapOf(
                    "event", "viewProduct",
                    "productSKU", productSKU,
                    "productBrand", productBrand,
                    "productCategory", productCategory,
                    "productSubcategory", "",
                    "productPrice", price,
                    "currency", currency,
                    "discount", discount,
                    "productRating", productRating);

            Log.i("RATE", " getProductDetailsMap 1 ");
        } else {

            map = DataLayer.mapOf(
                    "event", "viewProduct",
                    "productSKU", productSKU,
                    "productBrand", productBrand,
                    "productCategory", productCategory,
                    "productSubcategory", "",
                    "productPrice", productPrice,
                    "currency", currency,
                    "discount", discount,
                    "productRating", productRating);
            Log.i("RATE", "getProductDetailsMap 2 ");
        }
        Log.i("RATE", "getProductDetailsMap convertedPrice " + productPrice + " mapa => " + map);
        return map;
    }

    /**
     * Makes the same raw-versus-converted choice as getProductDetailsMap. Here the converted price
     * is cut to at most two decimals, rounding toward negative infinity. For example, 10.0 at rate
     * 0.3337 gives 3.337, which is formatted as 3.33 and parsed back to 3.33.
     */
    private Map<String, Object> getRemoveFromCartMap(final Bundle args) {
        String productSKU = args.containsKey("productSKU") ? args.getString("productSKU") : "";

        Object price = "";
        Double productPriceEuro = 0.0;
        if (args.containsKey("productPrice")) {
            price = args.getDouble("productPrice");
            // Dot separator so the formatted value parses back on any locale
            DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            decimalFormat.setRoundingMode(RoundingMode.FLOOR);
            double productPrice = args.getDouble("productPrice") * CustomApplication.INSTANCE
                    .getCountry().getRate();
            // Formatting and then parsing yields a Double holding the truncated value. A result
            // that floors to zero, such as 0.004 formatted as 0, makes the raw price be sent
            // instead.
            productPriceEuro = new Double(decimalFormat.format(productPrice));

        }
        // Quantity and cart value are read as strings and passed through unchanged, defaulting to
        // empty.
        String productQuantity = args.containsKey("productQuantity") ? args.getString("productQuantity") : "";
        String cartValue = args.containsKey("cartValue") ? args.getString("cartValue") : "";
        Map<String, Object> map = null;

        if (productPriceEuro.doubleValue() == 0.0) {
            map = DataLayer.mapOf(
                    "event", "removeFromCart",
                    "productSKU", productSKU,
                    "productPrice", price,
                    "averageRatingTotal", "",
                    "productQuantity", productQuantity,
                    "cartValue", cartValue);
            Log.i("RATE", "1 ");
        } else {
            map = DataLayer.mapOf(
                    "event", "removeFromCart",
                    "productSKU", productSKU,
                    "productPrice", productPriceEuro,
                    "averageRatingTotal", "",
                    "productQuantity", productQuantity,
                    "cartValue", cartValue);
            Log.i("RATE", "2 ");
        }

        Log.i("RATE", "getRemoveFromCartMap convertedPrice " + productPriceEuro);
        return map;
    }

    /**
     * Reads a SimpleProduct parcelable under the product key. Without it, every field is an empty
     * string and productPriceEuro stays 0.0, so the raw-price branch sends an empty price.
     */
    private Map<String, Object> getAddToCartMap(final Bundle args) {
        SimpleProduct product = (SimpleProduct) args.getParcelable("product");
        String productSku = "";
        String productBrand = "";
        Object productPrice = "";
        String productCurrency = "";
        Object productDiscount = "";
        Double productPriceEuro = 0.0;
        Object productQuantity = "";
        if (product != null) {
            productSku = product.getSku();
            productBrand = product.getBrand();
            productPrice = product.getPrice();
            Log.i("TAG","PRICE VALUE "+productPrice);
            // The price, held in an Object, is cast back to Double for conversion. With no current
            // country, convertToEuro returns 0.0 and the unconverted price is sent. The currency
            // is the country's ISO code.
            productPriceEuro =  convertToEuro((Double) productPrice);
            productCurrency = CustomApplication.INSTANCE.getCountry().getCurrencyIso();
            productDiscount = product.getMaxSavingPercentage();
            productQuantity = product.getQuantity();
        }

        Map<String, Object> map = null;

        if (productPriceEuro.doubleValue() == 0.0) {
            map = DataLayer.mapOf(
                    "event", "addToCart",
                    "productSKU", productSku,
                    "productBrand", productBrand,
                    "productCategory", "",
                    "productPrice", productPrice,
                    "currency", productCurrency,
                    "discount", productDiscount,
                    "productQuantity", productQuantity,
                    "location", "",
                    "averageRatingTotal", "");
        } else {
            map = DataLayer.mapOf(
                    "event", "addToCart",
                    "productSKU", productSku,
                    "productBrand", productBrand,
                    "productCategory", "",
                    "productPrice", productPriceEuro,
                    "currency", productCurrency,
                    "discount", productDiscount,
                    "productQuantity", productQuantity,
                    "location", "",
                    "averageRatingTotal", "");
        }
        return map;
    }

    /**
     * The category goes under the key Category and subcategory is always empty. pageNumber is an
     * int when given, otherwise an empty string.
     */
    private Map<String, Object> getViewCatalogMap(final Bundle args) {
        return DataLayer.mapOf("event", "viewCatalog",
                "Category",
                args.containsKey("productCategory") ?
                        args.getString("productCategory") : "",
                        "subcategory", "",
                        "pageNumber",
                        args.containsKey("pageNumber") ?
                                args.getInt("pageNumber") : "");
    }

    private Map<String, Object> getSortMap(final Bundle args) {
        return DataLayer.mapOf("event", "sortCatalog", "sortType", args.containsKey("sortType") ? args.getString("sortType") :
                "");

    }

    /**
     * Both filter-applied events land here and produce the same filterApplied payload; missing
     * names become empty strings.
     */
    private Map<String, Object> getFilterMap(final Bundle args) {
        Log.i("GTM", " STARTING TO TRACK FILTERS ");
        String event = "filterApplied";
        String filterName = "filterName";
        String optionName = "optionName";
        return DataLayer.mapOf(
                "event", event,
                filterName, args.containsKey("filterName") ? args.getString("filterName") : "",
                optionName, args.containsKey("optionName") ? args.getString("optionName") : "");
    }


    private Map<String, Object> getFilterClearedMap() {
        String event = "filterCleared";

        return DataLayer.mapOf("event", event);
    }

    private Map<String, Object> getRemoveFromWLMap() {
        String event = "removeFromWL";
        return DataLayer.mapOf("event", event);
    }

    private Map<String, Object> getWishlistProductSelectedMap() {
        String event = "selectProductWishlist";
        return DataLayer.mapOf("event", event);
    }

    private Map<String, Object> getWishlistProductBoughtMap() {
        String event = "buyProductWishlist";
        return DataLayer.mapOf("event", event);
    }

    private Map<String, Object> getAddToWLMap(final Bundle args) {
        String event = "addToWL";
        return DataLayer.mapOf("event", event,
                "pageName", args.getString("pageName"));
    }

    private Map<String, Object> getCheckoutStartMap() {
        String event = "startCheckout";
        return DataLayer.mapOf("event", event);
    }

    private Map<String, Object> getAddAddressMap(final Bundle args) {
        String event = "enterAddress";

        return DataLayer.mapOf("event", event,
                "addressCorrect", args.containsKey("addressCorrect") ? args.getString("addressCorrect") : "");
    }

    private Map<String, Object> getChoosePaymentMethodMap(final Bundle args) {
        String event = "choosePayment";

        return DataLayer.mapOf("event", event,
                "paymentType", args.containsKey("paymentType") ? args.getString("paymentType") : "");
    }

    /**
     * Reads the same screen_name key as trackScreen, defaulting to empty.
     */
    private Map<String, Object> getCloseAppMap(final Bundle args) {
        String event = "closeApp";
        return DataLayer.mapOf("event", event,
                "screenName",
                args.containsKey("screen_name") ?
                        args.getString("screen_name") : "");
    }

    /**
     * customerId is the current customer's id as a string or empty; listingId is always empty.
     */
    private Map<String, Object> getListingAddMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "customerId", CustomApplication.CUSTOMER != null ?
                        CustomApplication.CUSTOMER.getIdAsString() : "",
                "listingId", "");
    }

    /**
     * Returns the map for adding a listing's name
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getListingNameMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "title", args.getString("title"));
    }

    /**
     * Returns the map to add the listing's description
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getListingDescriptionMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "description", args.getString("description"));
    }

    /**
     * Returns the map to add the pricea nd equantity of a listing
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getListingPriceQuantityMap(final String event, final Bundle args) {
        // Price and quantity are read as strings, so they reach the data layer in whatever format
        // the caller stored.
        return DataLayer.mapOf("event", event,
                "price", args.getString("price"),
                "quantity", args.getString("quantity"));
    }

    /**
     * Returns the map for sending the latitue and longitude of the listing
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getListingGeolocationMap(final String event, final Bundle args) {
        // The coordinates are read as strings with no default and are sent as text, not numbers.
        return DataLayer.mapOf("event", event,
                "latitude", args.getString("latitude"),
                "longitude", args.getString("longitude"));
    }

    /**
     * Returns the map for uploading a photo from a listing creation
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getPhotoUploadMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "source", args.getString("source"),
                "numberOfPictures", args.getString("numberOfPictures"));
    }

    /**
     * Returns the map for tracking if a user read or not the 'Crop tip'
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getCropTipMap(final String event, final Bundle args) {
        // The crop_tip extra is sent under the key Accepted.
        return DataLayer.mapOf("event", event,
                "Accepted", args.getString("crop_tip"));
    }

    /**
     * Returns the map for adding the shipping of a listing
     *
     * @param event,args
     * @return Map
     */
    private Map<String, Object> getListingShippingMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "shippingMethod", args.getString("shippingMethod"));
    }

    private Map<String, Object> getListingCreationCategoryMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "categoryName", args.getString("categoryName"));
    }

    /**
     * The three location fields are read without defaults. If a shopCountry dimension exists,
     * addCommonMappingValues overwrites this event's shopCountry with it.
     */
    private Map<String, Object> getListingLocationMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "city", args.getString("city"),
                "region", args.getString("region"),
                "shopCountry", args.getString("shopCountry"));
    }

    private Map<String, Object> getListingPaymentMap(final String event, final Bundle args) {
        return DataLayer.mapOf("event", event,
                "paymentMethod", args.getString("paymentMethod"));
    }

    /**
     * Uses the same zero check as getProductDetailsMap: a converted price of 0.0 sends the raw
     * price, which is an empty string when the extra is absent. productSKU and productSubcategory
     * are always empty.
     */
    private Map<String, Object> getListingCreationMap(final Bundle args) {
        String productBrand = args.containsKey("productBrand") ? args.getString("productBrand") : "";
        String productCategory = args.containsKey("productCategory") ? args.getString("productCategory") : "";

        Double productPrice = 0.0;
        Object price = "";
        if(args.containsKey("productPrice")){
            price = args.getDouble("productPrice");
            productPrice = args.getDouble("productPrice") * CustomApplication.INSTANCE
                    .getCountry().getRate();
        }

        String currency = args.containsKey("currency") ? args.getString("currency") : "";
        String discount = args.containsKey("discount") ? args.getString("discount") : "";
        String event = "addListing";
        Map<String, Object> map = null;
        if (productPrice.doubleValue() == 0.0) {
            map = DataLayer.mapOf("event", event,
                    "productSKU", "",
                    "productBrand", productBrand,
                    "productCategory", productCategory,
                    "productSubcategory", "",
                    "productPrice", price,
                    "currency", currency,
                    "discount", discount);
        } else {
            map = DataLayer.mapOf("event", event,
                    "productSKU", "",
                    "productBrand", productBrand,
                    "productCategory", productCategory,
                    "productSubcategory", "",
                    "productPrice", productPrice,
                    "currency", currency,
                    "discount", discount);
        }
        return map;
    }

    /**
     * sellerid is read as an int and productRating as a double, and each is an empty string when
     * missing. The rating is sent under averageRatingTotal.
     */
    private Map<String, Object> getPDVRatingsMap(final Bundle args) {
        Object sellerId = "";
        if(args.containsKey("sellerid"))
            sellerId=args.getInt("sellerid");
        Object rating = "";
        if(args.containsKey("productRating"))
            rating=args.getDouble("productRating");
        return DataLayer.mapOf("event", "viewRating", "sellerid",
                sellerId,
                "averageRatingTotal",
                rating

        );
    }

    private Map<String, Object> getWishlistPublicMap() {
        return DataLayer.mapOf("event", "makeWishlistPublic");
    }

    private Map<String, Object> getWishlistPrivateMap() {
        return DataLayer.mapOf("event", "makeWishlistPrivate");
    }

    private Map<String, Object> getShopBannerMap(Boolean add) {
        if (add) {
            return DataLayer.mapOf("event", "settingsMyShopAddBanner");
        } else {
            return DataLayer.mapOf("event", "settingsMyShopChangeBanner");
        }

    }

    private Map<String, Object> getSaveShopInfoMap() {
        return DataLayer.mapOf("event", "settingMyShopEdit");
    }

    /**
     * The reason comes from the unsubscribe_reason extra.
     */
    private Map<String, Object> getNewsletterUnsubscribeMap(final Bundle args) {
        return DataLayer.mapOf("event", "newsletterUnsubscribe",
                "reason", args.getString("unsubscribe_reason"));

    }

    private Map<String, Object> getNotificationClickMap(final Bundle args) {
        return DataLayer.mapOf("event", "myActivitySelectNotification",
                "notificationType", args.getString("notification_type"));

    }

    /**
     * Builds the messageId map first and replaces it entirely when isThread is true, so a thread
     * message carries threadId and never messageId. userName is read once and used in both maps.
     */
    private Map<String, Object> getMessageSendMap(final Bundle args, final String event, final boolean isThread) {
        String userName = args.getString("userName");
        Map<String, Object> map = DataLayer.mapOf("event", event,
                "messageId", args.getString("messageId"),
                "userName", userName);
        if (isThread) {
            map = DataLayer.mapOf("event", event,
                    "threadId", args.getString("threadId"),
                    "userName", userName);
        }
        return map;
    }

    /**
     * userName defaults to empty; threadId and section are read without defaults.
     */
    private Map<String, Object> getMessageActionMap(final Bundle args, final String event) {
        return DataLayer.mapOf("event", event,
                "threadId", args.getString("threadId"),
                "userName", args.containsKey("userName") ?
                        args.getString("userName") : "",
                "section", args.getString("section"));
    }

    private Map<String, Object> getVoucherMap(final Bundle args) {
        return DataLayer.mapOf("event", "checkoutVoucher",
                "code", args.getString("code"));
    }

    private Map<String, Object> getErrorMap(final Bundle args) {
        return DataLayer.mapOf("event", "error",
                "pageName", args.getString("pageName"));
    }

    private Map<String, Object> getRpDaysMap(final Bundle args) {
        return DataLayer.mapOf("event", "listCreationDayReturnPolicy",
                "daysOption", args.getString("daysOption"));
    }

    private Map<String, Object> getRpRefundMap(final Bundle args) {
        return DataLayer.mapOf("event", "listCreationRefundReturnPolicy",
                "refundOption", args.getString("refundOption"));

    }

    private Map<String, Object> getListingSimplesMap(final Bundle args) {
        return DataLayer.mapOf("event", "listCreationSimple",
                "simple", args.getString("simple"));
    }

    private Map<String, Object> getSocialFollowMap(final Bundle args, String event) {
        return DataLayer.mapOf("event", event,
                "pageName", args.getString("pageName"));
    }

    /**
     * Returns the map for tracking the mabaya ad clicks
     *
     * @return Map
     */
    private Map<String, Object> getMabayaAdClickMap(final Bundle args) {
        // The product URL is percent-encoded as UTF-8 before sending, so a space becomes + and a
        // slash becomes %2F. UTF-8 is always available, so the catch is only a formality; if it
        // ran, the unencoded URL would be sent. The token and store hash come from the application
        // and the current country.
        String productUrl = args.getString("productUrl");
        String adInfo = args.getString("mabayaAdInfo");
        String widgetName = args.getString("widgetName");
        String sku = args.getString("sku");
        try {
            productUrl = URLEncoder.encode(productUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return DataLayer.mapOf("event", "mabayaClick",
                "cookie", CustomApplication.INSTANCE.getMabayaToken(),
                "storeHash", CustomApplication.INSTANCE.getCountry().getMabayaStoreHash(),
                "productUrl", productUrl,
                "mabayaAdInfo", adInfo,
                "widgetName", widgetName,
                "sku", sku
        );
    }

    /**
     * Stores the base data that Mabaya needs to track the visits
     *
     * @param args
     * @return Mpa
     */
    private Map<String, Object> getMabayaVisitsMap(final Bundle args) {
        // Base map for the three Mabaya visit events, with storeHash, pageType, cookie and url;
        // url is empty when productUrl is absent. It has no event key. Each caller adds event plus
        // one page-specific field with put, relying on the mapOf result accepting further entries.
        String productUrl = "";
        if (args.containsKey("productUrl")) {
            productUrl = URLEncoder.encode(args.getString("productUrl", "UTF-8"));
        }
        String pageType = args.getString("pageType");
        return DataLayer.mapOf(
                "storeHash", CustomApplication.INSTANCE.getCountry().getMabayaStoreHash(),
                "pageType", pageType,
                "cookie", CustomApplication.INSTANCE.getMabayaToken(),
                "url", productUrl
        );
    }

    /**
     * Returns the map for tracking the mabaya search visits
     *
     * @param args
     * @return Map
     */
    private Map<String, Object> getMabayaSearchVisitsMap(final Bundle args) {
        // searchTerm defaults to empty when query is absent.
        Map<String, Object> map = getMabayaVisitsMap(args);
        String searchQuery="";
        if(args.containsKey("query"))
            searchQuery=args.getString("query");
        map.put("event", "mabayaSearchVisit");
        map.put("searchTerm", searchQuery);
        return map;
    }

    /**
     * Returns the map for tracking the mabaya category visits
     *
     * @param args
     * @return Map
     */
    private Map<String, Object> getMabayaCategoryVisitsMap(final Bundle args) {
        // categoryId is read as a string and defaults to empty.
        Map<String, Object> map = getMabayaVisitsMap(args);
        String categoryId = "";
        if (args.containsKey("categoryId"))
            categoryId = args.getString("categoryId");

        map.put("event", "mabayaCategoryVisit");
        map.put("categoryId", categoryId);
        return map;
    }

    /**
     * Returns the map fo rtracking the mabaya PDV  visits
     *
     * @param args
     * @return Map
     */
    private Map<String, Object> getMabayaPDVVisitsMap(final Bundle args) {
        // sku comes from the productSKU extra and defaults to empty.
        Map<String, Object> map = getMabayaVisitsMap(args);
        String sku = "";
        if (args.containsKey("productSKU"))
            sku = args.getString("productSKU");

        map.put("event", "mabayaPDVVisit");
        map.put("sku", sku);

        return map;
    }

    /**
     * Generic map used by all the events that only require the event key
     *
     * @param event : the key to be sent to GTM to identify the event
     * @return Map
     */
    private Map<String, Object> getGenericEventMap(final String event) {
        return DataLayer.mapOf("event", event);
    }

    /**
     * Pushes the queued events in the order they were tracked, then clears the queue. The common
     * values were merged in when each event was queued, so dimension changes made since then are
     * not reflected.
     */
    private void processPendingEvents() {
        if (pendingEvents != null) {
            for (Map<String, Object> event : pendingEvents) {
                printEvent(event);
                dataLayer.push(event);
            }
            pendingEvents.clear();
        }
    }

    /**
     * Common values are merged first, so a queued event keeps the dimensions that were current
     * when it was tracked. The map is changed in place, which is why each builder returns a newly
     * made map.
     */
    private void processEvents(Map<String, Object> event) {
        addCommonMappingValues(event);
        if (isContainerAvailable) {
            printEvent(event);
            dataLayer.push(event);
        } else {
            pendingEvents.add(event);
        }
    }

    private void printEvent(Map<String, ?> data) {
        Log.i(TAG, "GTM EVENT TRACKING -> " + data);
    }

    /**
     * Multiplies the price by the current country's rate; 80.0 at rate 0.25 gives 20.0. With no
     * current country it returns 0.0, which the instance builders' zero checks treat as a reason
     * to send the raw price. The argument must be non-null because it is unboxed.
     */
    private static Double convertToEuro(Double price) {
        if (CustomApplication.INSTANCE.getCountry() != null) {
            return price * CustomApplication.INSTANCE.getCountry().getRate();
        }
        return 0.0;
    }

    /**
     * Adds the transition flag and the stored custom dimensions to the event.
     *
     * @param event
     */
    private void addCommonMappingValues(Map<String, Object> event) {
        // gtmTransition is always the string 1. putAll runs after the event's own keys, so a
        // dimension sharing a key with an event field, such as shopCountry, overwrites that field.
        event.put("gtmTransition", "1");
        event.putAll(mCustomDimensionsMap);
    }


    // ----------------------------------------------------------------------------------------- //

    /**
     * Tracks click/select on a catalog item, from homepage, search, category
     */
    public static void pushProductClick(String listName, CatalogProduct item, String productCategory, String position) {
        // A non-null position is appended to the list name without a separator; list Search with
        // position 3 gives Search3.
        if (position != null) {
            listName = listName + position;
        }
        // Pushed straight to the data layer through the singleton, bypassing processEvents. There
        // is no queueing while the container loads, and no gtmTransition or dimensions are added.
        // The chosen price is multiplied by the country rate.
        getInstance().dataLayer.pushEvent(
                // Event name
                "productClick",
                // Item payload
                DataLayer.mapOf(
                        "ecommerce",
                        DataLayer.mapOf("click",
                                DataLayer.mapOf("actionField", DataLayer.mapOf("list", listName),
                                        "products",
                                        DataLayer.listOf(DataLayer.mapOf("name", item.getName(),
                                                // The product SKU
                                                "id", item.getSku(),
                                                // The listing price, the special price if not 0 or price.
                                                "price", convertToEuro((item.getSpecialPrice() != 0) ? item.getSpecialPrice() : item.getPrice()),
                                                "brand", item.getBrand(),
                                                "category", productCategory))))));
        // Clears ecommerce right away, so this click's action and products are not merged into
        // later pushes.
        flushEcommerceTags();
    }

    /**
     * Tracks a click on a promotion teaser.
     *
     * @param tt
     */
    public static void pushTeaserClick(TeaserTracking tt) {
        // Sends the teaser name and its position as a string, and creative is always slider. Like
        // the other static helpers, it bypasses the queue and the common values.
        getInstance().dataLayer.pushEvent(
                "promotionClick",
                DataLayer.mapOf("ecommerce",
                        DataLayer.mapOf("promoClick",
                                DataLayer.mapOf("promotions", DataLayer.listOf(DataLayer
                                        .mapOf("name", tt.getTeaser().getTeaserName(),
                                                "creative", "slider",
                                                "position", String.valueOf(tt.getTeaserPosition())))))));
        flushEcommerceTags();
    }


    /**
     * Sets only the ecommerce key, with a detail action and an empty list name; no event key is
     * pushed. Unlike the other helpers, ecommerce is not flushed afterwards, so the detail object
     * stays in the data-layer model until the next flushEcommerceTags call clears it.
     */
    public static void pushProductDetailView(DetailedProduct product) {
        getInstance().dataLayer.push(
                "ecommerce",
                DataLayer.mapOf("detail",
                        DataLayer.mapOf("actionField", DataLayer.mapOf("list", ""),
                                "products",
                                DataLayer.listOf(DataLayer.mapOf("name", product.getName(),
                                        // The product SKU
                                        "id", product.getSku(),
                                        // The listing price, the special price if not 0 or price.
                                        "price", convertToEuro(product.getSpecialPrice() != 0 ? product.getSpecialPrice() : product.getPrice()),
                                        "brand", product.getBrand()))))
        );

    }

    /**
     * Sets ecommerce to null in the data layer. The data layer merges each push into its stored
     * model, so without this a later ecommerce push would be combined with the previous push's
     * actions and products. It runs after each static ecommerce push except the detail view, and
     * after each openScreen event.
     */
    private static void flushEcommerceTags() {
        getInstance().dataLayer.push("ecommerce", null);
    }

    /**
     * Measures the impressions of a list of products shown in a collection.
     */
    public static void pushProductImpressions(String collectionName, List<ProductImpression> catalogItems, String boxName, String category) {

        // A null or empty item list pushes nothing. collectionName must be non-null because equals
        // is called on it.
        if (catalogItems == null || catalogItems.isEmpty()) {
            return;
        }
        // Name of collection where the product appears
        if(collectionName.equals("Homepage Box: ") && boxName!=null) {
            // The box name is appended to the list, so Homepage Box: plus Deals gives Homepage
            // Box: Deals, and the category is empty.
            pushProductImpressionsImp(collectionName+boxName, catalogItems,"");
            return;
        }
        // "Category: " and "Homepage Category: " take this branch only with a non-null category.
        if((collectionName.equals("Category: ")|| collectionName.equals("Homepage Category: ")) && category!=null) {
            // The category is appended to the list and also sent as each item's category, so
            // Category: plus Shoes gives list Category: Shoes with category Shoes.
            pushProductImpressionsImp(collectionName+category,catalogItems,category);
            return;
        }
        // Search keeps its list name unchanged but still sends the category on each item.
        if(collectionName.equals("Search") && category!=null){
            pushProductImpressionsImp(collectionName,catalogItems,category);
            return;
        }

        // Every other case uses the collection name as is with an empty category. That includes a
        // homepage box without a box name and a category list without a category.
        pushProductImpressionsImp(collectionName,catalogItems,"");
    }



    /**
     * Builds one impression per item with name, id, converted price (the special price when
     * non-zero), brand, the given category, the list name and the item's own impression position.
     * currencyCode is fixed to EUR, while each price is the rate-multiplied value from
     * convertToEuro.
     */
    private static void pushProductImpressionsImp(String collectionName, List<ProductImpression> catalogItems, String category) {

        List<Map<String, Object>> impressions = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < catalogItems.size(); i++) {
            impressions.add(DataLayer.mapOf("name", catalogItems.get(i).getProduct().getName(),
                    // The product SKU
                    "id", catalogItems.get(i).getProduct().getSku(),
                    "price", convertToEuro(catalogItems.get(i).getProduct().getSpecialPrice() != 0 ? catalogItems.get(i).getProduct().getSpecialPrice() :
                            catalogItems.get(i).getProduct().getPrice()),
                    "brand", catalogItems.get(i).getProduct().getBrand(),
                    "category", category,
                    "list", collectionName,
                    "position", catalogItems.get(i).getPositionImpression()));
        }

        getInstance().dataLayer.pushEvent(
                // Event name
                "pushProductImpressions",
                // Impressions payload
                DataLayer.mapOf("ecommerce",
                        DataLayer.mapOf("currencyCode", "EUR",
                                "impressions", impressions)));

        flushEcommerceTags();
    }

    /**
     * Measures the impressions of a list of products shown in a teasers.
     */
    public static void pushPromoTeasersImpressions(List<TeaserTracking> teasers) {
        // Maps each teaser to its name, creative slider and its position as a string, then sends
        // one promotionView push. An empty list still pushes an event, with no promotions.
        List<Map<String, Object>> promoViews = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < teasers.size(); i++) {
            promoViews.add(DataLayer.mapOf("name", teasers.get(i).getTeaser().getTeaserName(),
                    "creative", "slider",
                    "position", String.valueOf(teasers.get(i).getTeaserPosition())));
        }

        getInstance().dataLayer.pushEvent(
                // Event name
                "promotionView",
                // Impressions payload
                DataLayer.mapOf("ecommerce",
                        DataLayer.mapOf("promoView", DataLayer.mapOf("promotions", promoViews))));

        flushEcommerceTags();
    }


    /**
     * Handles a single-product checkout step. quantity falls back to 1 when productQuantity is not
     * a number, including null, because Integer.parseInt throws NumberFormatException in both
     * cases. For example, "2" gives 2 and "abc" gives 1.
     */
    public static void pushCheckoutSteps(CatalogProduct prod, int step, String action, String productQuantity) {
        String option = action;
        double price = 0;
        int quantity=1;
        try {
             quantity=Integer.parseInt(productQuantity);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        price = convertToEuro((prod.getSpecialPrice() != 0) ? prod.getSpecialPrice() : prod.getPrice());

        // step and option go in actionField, and option is the action passed in, unchanged.
        getInstance().dataLayer.pushEvent("checkoutSteps",
                DataLayer.mapOf("ecommerce",
                        DataLayer.mapOf("checkout",
                                DataLayer.mapOf("actionField",
                                        DataLayer.mapOf("step", step, "option", option), "products",
                                        DataLayer.listOf(
                                                DataLayer.mapOf("name", prod.getName(), "id", prod.getSku(),
                                                        // The listing price, the special price if not 0 or price
                                                        "price", price,
                                                        "brand", prod.getBrand(),
                                                        "quantity", quantity)))))
        );

        flushEcommerceTags();

    }

    /**
     * When partnerCartItems is given, orderProducts is ignored and products are taken from every
     * partner order. Otherwise orderProducts is read and must then be non-null.
     */
    public static void pushCheckoutSteps(ArrayList<ProductCartObject> orderProducts, int step, String action, CartOrder partnerCartItems) {

        ArrayList<String> options = new ArrayList<String>();
        List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
        double price = 0;
        if(partnerCartItems!=null){

            for(int i=0;i<partnerCartItems.getCartOrders().size();i++){
                // Orders are numbered from 1 and the number is appended to each product name, so a
                // product Bag in the second order is sent as Bag_order2. shippingMethod is the
                // selected method's label, or empty when none is selected.
                int orderNumber=i+1;
                CartOrderDetails cart=partnerCartItems.getCartOrders().get(i);
                ArrayList<ProductCartObject> prodCart=cart.getCartItems();
              for(int j=0;j<prodCart.size();j++){
                  ProductCartObject prod=prodCart.get(j);
                  price = convertToEuro((prod.getSpecialPrice() != 0) ? prod.getSpecialPrice() : prod.getPrice());
                  products.add(DataLayer.mapOf("name", prod.getName()+"_order"+orderNumber, "id", prod.getSku(),
                          "price", price,
                          "brand", prod.getBrand(),
                          "quantity", prod.getCartItemQuantity(),
                          "shippingMethod", (prod.getSelectedShippingMethod() != null ? prod.getSelectedShippingMethod().getLabel() : "")));

              }

            }

        }else {
            // In the flat-list path, names carry no order suffix and no shippingMethod field is
            // sent.
            for (int i = 0; i < orderProducts.size(); i++) {
                ProductCartObject prod = orderProducts.get(i);
                price = convertToEuro((prod.getSpecialPrice() != 0) ? prod.getSpecialPrice() : prod.getPrice());
                products.add(DataLayer.mapOf("name", prod.getName(), "id", prod.getSku(),
                        "price", price,
                        "brand", prod.getBrand(),
                        "quantity", prod.getCartItemQuantity()));
            }
        }


        String option = (!options.isEmpty() ? TextUtils.join(", ", options) : action);

        // All collected products go in a single checkoutSteps push, followed by an ecommerce
        // flush.
        getInstance().dataLayer.pushEvent("checkoutSteps",
                DataLayer.mapOf("ecommerce",
                        DataLayer.mapOf("checkout",
                                DataLayer.mapOf("actionField",
                                        DataLayer.mapOf("step", step, "option", option), "products",
                                        products
                                ))));

        flushEcommerceTags();


    }

    /**
     * The price is the special price when non-zero, otherwise the regular price, converted by the
     * country rate. Quantity is always the string 1, and the variant comes from the chosen simple
     * product, so both arguments must be non-null.
     */
    public static void pushAddToCart(DetailedProduct product, SimpleProduct sProduct) {
        double price = product.getSpecialPrice() != 0 ? convertToEuro(product.getSpecialPrice()) : convertToEuro(product.getPrice());
        getInstance().dataLayer.pushEvent("addToCart",
                DataLayer.mapOf("ecommerce",
                        DataLayer.mapOf("currencyCode", "EUR",
                                "add",
                                DataLayer.mapOf("products", DataLayer.listOf(
                                        DataLayer.mapOf("name", product.getName(), "id", product.getSku(),
                                                // The listing price
                                                "price", price,
                                                "brand", product.getBrand(),
                                                "variant", sProduct.getSizeVariation(),
                                                "quantity", "1"))))));

        flushEcommerceTags();

    }

    /**
     * Mirrors pushAddToCart for removals. It sends the item's whole cart quantity as a string, so
     * 3 becomes "3", and takes the variant from the cart item itself.
     */
    public static void pushRemoveFromCart(ProductCartObject prod) {
        double price = (prod.getSpecialPrice() != 0) ? convertToEuro(prod.getSpecialPrice()) : convertToEuro(prod.getPrice());

        getInstance().dataLayer.pushEvent("removeFromCart", DataLayer.mapOf(
                "ecommerce",
                DataLayer.mapOf("currencyCode", "EUR",
                        "remove", DataLayer.mapOf("products", DataLayer.listOf(
                                DataLayer.mapOf("name", prod.getName(),
                                        "id", prod.getSku(),
                                        "price", price,
                                        "brand", prod.getBrand(),
                                        "variant", prod.getSizeVariation(),
                                        "quantity", (String.valueOf(prod.getCartItemQuantity())))))))

        );
        flushEcommerceTags();
    }

}
