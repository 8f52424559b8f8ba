/*
 * Keeps one static, process-wide list of BaseTracker instances and fans analytics calls out to
 * them. Callers register trackers through registerTracker, which initializes each tracker before
 * adding it. Afterwards trackEvent, trackScreen and trackTiming walk the list in registration
 * order. They forward each call only to trackers that report themselves enabled and registered for
 * the given event or screen. Until the first registerTracker call the list is null, so every
 * dispatch method does nothing and the lookup helpers return false or null.
 */
package pt.rocket.view.utils.tracking;

import android.os.Bundle;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

public class TrackingManager {

    public static final String TAG = TrackingManager.class.getSimpleName();

    /**
     * Shared by every static method; stays null until registerTracker runs once, even if that
     * first call passes null, and nothing in this class clears it.
     */
    private static ArrayList<BaseTracker> trackers = null;

    /**
     * Calls the tracker's init before adding it, so a tracker whose init throws is never added.
     * There is no duplicate check: registering the same instance twice initializes it twice and
     * makes it receive every dispatch twice.
     */
    public static void registerTracker(BaseTracker tracker) {

        // The list is created before the null check, so even a null argument turns later
        // dispatches from early returns into loops over an empty list.
        if (trackers == null) {
            trackers = new ArrayList<BaseTracker>();
            Log.i(TAG, "code1market initializing trackers");
        }

        if (tracker == null) {
            return;
        }

        tracker.init();
        trackers.add(tracker);
        Log.i(TAG, "code1market trackers size : " + trackers.size());
    }

    /**
     * Scans the whole list for an entry that is an AdjustTracker or a subclass of it; returns
     * false when nothing has been registered yet.
     */
    public static boolean isAdjustTrackerRegistered() {
        if (trackers == null) {
            return false;
        }
        for (final BaseTracker baseTracker : trackers) {
            if (baseTracker instanceof AdjustTracker) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the event and the same Bundle to each matching tracker, in registration order. A
     * tracker that is disabled or does not register this event is skipped, and with no trackers
     * the call only logs. values is passed through untouched, so a null Bundle reaches the
     * trackers as null.
     */
    public static void trackEvent(final TrackingEvent trackingEvent, final Bundle values) {

        Log.d(TAG, " TRACKING MANAGER -> TrackEvent - " + trackingEvent);
        if (trackers != null) {

            for (BaseTracker tracker : trackers) {
                // enabled is checked first and the && short-circuits, so isEventRegistered is
                // never asked of a disabled tracker.
                if (tracker.enabled() && tracker.isEventRegistered(trackingEvent)) {

                    tracker.trackEvent(trackingEvent, values);
                }
            }
        }
    }

    /**
     * Uses the same filtering as trackEvent but keyed by screen: isScreenRegistered decides, and
     * trackScreen receives the caller's Bundle unchanged.
     */
    public static void trackScreen(final TrackingScreen page, final Bundle values) {

        if (trackers == null) {
            return;
        }

        for (BaseTracker tracker : trackers) {
            if (tracker.enabled() && tracker.isScreenRegistered(page)) {
                tracker.trackScreen(page, values);
            }
        }
    }

    /**
     * Gated by isScreenRegistered like trackScreen, so a tracker receives timings only for screens
     * it reports as registered. values must not be null, because containsKey is called on it. The
     * Bundle is modified in place, so the caller sees end_time afterwards. When no tracker has
     * been registered, the method returns before stamping anything.
     */
    public static void trackTiming(final TrackingScreen page, final Bundle values) {
        if (trackers == null) {
            return;
        }

        // Stamp the end time now unless the caller already set one
        if (!values.containsKey("end_time")) {
            values.putLong("end_time", System.currentTimeMillis());
        }

        // The stamp is written once, before the loop, so every tracker gets the identical
        // end_time. A caller-supplied value such as 1000 is passed to all trackers as is.
        for (BaseTracker tracker : trackers) {
            if (tracker.enabled() && tracker.isScreenRegistered(page)) {
                tracker.trackTiming(page, values);
            }
        }

    }

    /**
     * Returns the registered Ad4PushTracker, or null when none is registered or the list does not
     * exist yet. The loop does not stop at the first match, so if several instances were
     * registered, the last one in registration order is returned.
     */
    public static Ad4PushTracker getAd4PushTracker() {
        Ad4PushTracker ad4PushTracker = null;
        if (trackers != null) {
            for (BaseTracker tracker : trackers) {
                if (tracker instanceof Ad4PushTracker) {
                    ad4PushTracker = (Ad4PushTracker) tracker;
                }
            }
        }

        return ad4PushTracker;
    }

    /**
     * Keys for trackEvent; an event is delivered only to trackers whose isEventRegistered returns
     * true for it, so adding a constant here sends nothing until a tracker accepts it. Declaration
     * order fixes ordinal(), which shifts if constants are inserted or reordered.
     */
    public enum TrackingEvent {

        APP_INSTALL,
        APP_LAUNCH,
        APP_OPEN,
        APP_LAUNCH_WITH_AUTOLOGIN,
        APP_LAUNCH_WITHOUT_AUTOLOGIN,
        COUNTRY_SELECTION_FIRST,

        LOGIN_SUCCESSFULLY,
        LOGIN_FAILED,
        FACEBOOK_LOGIN_SUCCESSFULLY,
        FACEBOOK_LOGIN_FAILED,

        REGISTRATION_SUCCESSFULLY,
        REGISTRATION_FAILED,
        FACEBOOK_REGISTRATION_SUCCESSFULLY,
        FACEBOOK_REGISTRATION_FAILED,

        REGISTRATION_VERIFICATION_AUTOMATICALLY,
        REGISTRATION_VERIFICATION_MANUALLY,
        REGISTRATION_VERIFICATION_SKIPPED,

        REGISTRATION_VERIFICATION_SUCCESS,
        REGISTRATION_VERIFICATION_FAILED,

        LOGOUT,

        CATALOG,
        CATALOG_GTM,
        GOOGLE_PLUS_LOGIN_FAILED,
        CATALOG_CHANGE_VIEW,
        CATALOG_SORT,
        PRODUCT_DETAILS,
        ADD_TO_WISHLIST,
        REMOVE_FROM_WISHLIST,
        PRODUCT_FULL_IMAGE,
        PRODUCT_REPORT,

        SEARCH_ITEM_SUGGESTION,
        SEARCH_ITEM_PRODUCTS,
        SEARCH_ITEM_CATEGORIES,
        SEARCH_ITEM_RECENT,

        FORGOT_PASSWORD_CLICK,
        FORGOT_PASSWORD_VIEW,
        FORGOT_PASSWORD_SUBMIT,
        FORGOT_PASSWORD_SUCCESS,
        FORGOT_PASSWORD_ERROR,

        ADD_TO_CART,
        REMOVE_FROM_CART,

        CHECKOUT_START,
        CHECKOUT_PURCHASE,
        CHECKOUT_PURCHASE_COMMENT,
        CHECKOUT_PURCHASE_VOUCHER,
        CHECKOUT_PROCEED,
        CHECKOUT_SUCCESS,
        CHECKOUT_VALIDATION_SKIPPED,
        CHECKOUT_VALIDATION_SUCCESS,

        ERROR,

        SHARE,
        SEARCH,

        ADD_REVIEW_AS_BUYER_STARTED,
        ADD_REVIEW_AS_BUYER,

        ADD_REVIEW_AS_SELLER_STARTED,
        ADD_REVIEW_AS_SELLER,

        FILTERS_OPENED,
        FILTERS_APPLIED,
        FILTERS_APPLIED_GROUP,
        FILTERS_CLEARED,

        EDIT_ACCOUNT_DETAILS,
        EDIT_ACCOUNT_DETAILS_FAILED,
        EDIT_ADDRESS,
        EDIT_ADDRESS_FAILED,
        NEW_ADDRESS,
        ADD_BANK_ACCOUNT,
        BANK_ACCOUNT_FAILED,
        EDIT_BANK_ACCOUNT,

        CONTACT_SELLER,

        ORDER_VALIDATION_RESEND_CODE,

        CANCEL_PURCHASE,
        CANCEL_SALE,
        CANCEL_PURCHASE_CONFIRMED,

        LISTING_ADD_PHOTO,
        LISTING_ADD_PHOTO_CROP_OPTION,
        LISTING_STARTED,
        LISTING_SELECT_CATEGORY,
        CREATE_LISTING_START,
        LISTING_ADD_TITLE,
        LISTING_ADD_CONDITION,
        LISTING_ADD_DETAILS,

        LISTING_ADD_PRICE_QUANTITY,
        LISTING_CLICK_USE_CURRENT_LOCATION,

        LISTING_ADD_SHIPPING,
        LISTING_ADD_SHIPPING_DETAILS,

        LISTING_ADD_PAYMENT,
        LISTING_PREVIEW,
        LISTING_CREATION,

        MESSAGE_CLICK,
        MESSAGE_ERROR,
        MESSAGE_SUBMIT,
        MESSAGE_ERROR_TO_SELLER,
        MESSAGE_SUBMIT_TO_SELLER,

        WISHLIST_SELECT,
        WISHLIST_BUY_NOW,

        SELECT_COUNTRY,
        CHANGE_COUNTRY,
        CLOSE_APP,

        CHOOSE_PAYMENT_METHOD,
        ADD_ADDRESS_CHECKOUT,

        INCREASE_CART_QUANTITY,
        DECREASE_CART_QUANTITY,

        SIGN_UP,

        CATEGORY_SELECTION,

        PDV_RATINGS,

        VIEW_HOME,
        VIEW_LISTING,
        RT_SEARCH,
        VIEW_CART,
        TRANSACTION_CONFIRMATION,

        SAVE_DRAFT,
        DELETE_DRAFT,
        UPDATE_DRAFT,
        CLICK_DRAFT,
        LIVE_CHAT,

        CAMPAIGN_CHANGE_VIEW,
        CAMPAIGN,
        CAMPAIGN_GTM,
        NEWSLETTER,
        VIEW_CAMPAIGN_LISTING,
        CROP_TIP,

        APP_UPDATE,

        SEARCH_CATEGORY_CLICK,

        GOOGLE_PLUS_LOGIN_SUCCESSFULLY,
        GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY,
        MESSAGE_QA_EVENTS,
        MESSAGE_ACTIONS,
        WISHLIST_PUBLIC,
        WISHLIST_PRIVATE,
        WISHLIST_PRODUCT_SELECTED,
        WISHLIST_PRODUCT_BOUGHT,
        CHECKOUT_QUANTITY,
        CHECKOUT_SIZE,
        CHECKOUT_SHIPPING,
        CHECKOUT_PAYMENT,
        CHECKOUT_VOUCHER,
        CHECKOUT_COMMENT,
        CHECKOUT_FEEDBACK,
        CHECKOUT_SUBMIT,
        MY_SHOP_CHANGE_BANNER,
        MY_SHOP_ADD_BANNER,
        SAVE_SHOP_INFO,
        GOOGLE_REGISTRATION_FAILED,

        LISTING_RELIST,
        LISTING_CANCEL,
        LISTING_EDIT, FOLLOW, UNFOLLOW,
        DELETE_ADDRESS, ADD_ADDRESS,

        ADD_PAYMENT,

        EDIT_PAYMENT,
        NEWSLETTER_SUBSCRIBE_ACCOUNT_CREATION,
        NEWSLETTER_SUBSCRIBE_MY_ACCOUNT,
        NEWSLETTER_UNSUBSCRIBE,

        NOTIFICATION_CLICK,

        SEND_MESSAGE_PDV_PUBLIC,
        SEND_MESSAGE_PDV_PRIVATE,
        SEND_MESSAGE_PUBLIC,
        SEND_MESSAGE_PRIVATE,
        SEND_MESSAGE_SALES_PRIVATE,
        SEND_MESSAGE_PURCHASES_PRIVATE,
        MESSAGE_REPORT,

        MESSAGES_MARK_AS_READ,
        MESSAGES_MARK_AS_UNREAD,
        MESSAGE_DELETE,
        MESSAGE_UNDELETE,

        QA_SEE_ALL,
        QA_LIKE,
        QA_UNLIKE,

        RATING_RECEIVED_VIEW,
        RATING_WAITING_VIEW,
        RATING_GIVEN_VIEW,
        RATE_APP,
        CHECKOUT_VALIDATION,

        CREATE_LISTING_PRODUCT_PREVIEW,

        CREATE_LISTING_LOCATION,
        CREATE_LISTING_CATEGORY, CREATE_LISTING_ADD_SIMPLES,
        CREATE_LISTING_ADD_DESCRIPTION,
        CREATE_LISTING_LOCATION_COORDS,
        CREATE_LISTING_PRICE_QUANTITY,
        RP_DAYS,
        RP_REFUND_POLICY,
        PDA,
        MABAYA_AD_CLICK,
        MABAYA_TRANSACTION,
        MABAYA_VISIT_SEARCH,
        MABAYA_VISIT_CATEGORY,
        MABAYA_VISIT_PDV
        ;

    }

    /**
     * Keys for trackScreen and trackTiming, both filtered through each tracker's
     * isScreenRegistered. Some names such as CATALOG, CHECKOUT_START and LIVE_CHAT also exist in
     * TrackingEvent, but the two enums are distinct types and their constants never compare equal.
     */
    public enum TrackingScreen {
        CHOOSE_COUNTRY,

        HOME,
        NAVIGATION_DRAWER,

        CATEGORY,

        CATALOG,
        SEARCH_RESULTS_EMPTY,

        FILTERS,
        FILTERS_BRANDS,
        FILTERS_LIST,
        PDV,
        PDV_DETAILS,
        PDV_INFO,
        PDV_RATINGS,
        PDV_REPORT,

        LOGIN,
        REGISTER,

        REGISTRATION,
        TERMS_OF_SERVICE,
        FORGET_PASSWORD,
        USER_VALIDATION,

        MY_ACCOUNT,
        EDIT_ACCOUNT,
        ADD_ADDRESS,
        EDIT_ADDRESS,
        ADD_BANK_ACCOUNT,
        EDIT_BANK_ACCOUNT,

        SETTINGS,
        ABOUT,
        RETURN_POLICY,

        MY_WISHLIST,
        PURCHASE_HISTORY,
        MY_PURCHASE_DETAILS,
        MY_SALES,
        MY_SALES_DETAILS,

        LISTING_CREATION_PRODUCT_NAME,
        LISTING_CREATION_CATEGORIES,
        LISTING_CREATION_PRODUCT_TYPE,
        LISTING_CREATION,
        LISTING_CREATION_ADD_PHOTOS,
        LISTING_CREATION_ITEM_DETAILS,
        LISTING_CREATION_PRICE_QUANTITY,
        LISTING_CREATION_PAYMENT,
        LISTING_CREATION_SHIPPING,
        LISTING_CREATION_PREVIEW,
        LISTING_CREATION_SUCCESS,

        CHECKOUT_START,
        CHECKOUT_CONFIRM,
        CHECKOUT_ORDER_VALIDATION,
        CHECKOUT_SUCCESS,

        RATINGS_BUYER,
        RATINGS_SELLER,
        RATINGS_DETAILS,

        MESSAGES,
        MY_DRAFTS,
        CAMPAIGN,
        NEWSLETTER,

        PROFILE_PRODUCTS,
        PROFILE_FOLLOWERS,
        PROFILE_FOLLOWINGS,
        PROFILE_WISHLIST,
        NOTIFICATIONS,

        ZOPIM_CHAT,
        SAVED_SEARCHES,
        MY_ADDRESSES,
        SETTINGS_SHOP,
        LIVE_CHAT,
        MY_SHOP,
        RATINGS,
        SEARCH_SUGGESTIONS,
        PUSH_NOTIFICATIONS_SETTINGS,
        MORE_INFO_PAYMENT,
        CART,
        ORDER_DASHBOARD,
        GIVE_RATING;
    }

    /**
     * None of the methods in this class take or read these constants; they sit beside the event
     * and screen keys as a separate nested enum.
     */
    public enum SearchTypes {
        GTM_SEARCH_SUGGESTIONS,
        GTM_SEARCH_CATEGORIES,
        GTM_SEARCH_PRODUCTS,
        GTM_SEARCH_RECENT,
        GTM_SEARCH_QUERY;
    }
}
