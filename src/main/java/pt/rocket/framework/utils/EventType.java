/*
 * One constant per request or event the app handles. A response bundle carries its constant under
 * "eventtype", and screens switch on it. action is the API path the request calls, relative to the
 * request host; a request is keyed by the MD5 of its action, so every constant has its own. Where
 * several events share one endpoint, or the path is a URL the server hands out ("{request}"), a
 * "#" suffix tells them apart; "local/" marks events that never reach the server. cacheTime is the
 * max-age, in seconds, sent in Cache-Control.
 */
package pt.rocket.framework.utils;

import pt.rocket.framework.requests.support.RestContract;

public enum EventType {
    INITIALIZE("local/initialize/"),
    GET_API_INFO("main/md5/"),
    GET_AVAILABLE_COUNTRIES("main/availablecountries/"),
    GET_BOB_SETTINGS_EVENT("main/getbobsettings/"),
    GET_RESOLUTIONS("main/imageresolutions/"),
    INIT_FORMS("forms/index/"),
    GET_CMS_STATIC_PAGE("main/getstatic/"),
    GET_TERMS_EVENT("main/getstatic?key=mobile_app_terms_and_conditions"),
    GET_ABOUT_BLOCKS("main/getaboutblocks/"),
    GET_HELP_ABOUT("main/helpabout/"),
    GET_TEASERS_EVENT("main/homepageteasers/"),
    GET_PROMO_SECTIONS_EVENT("main/homepageboxes/"),
    GET_BRAND_PROMO_SECTIONS_EVENT("main/homepagebrands/"),

    GET_CATEGORIES_EVENT("catalog/categories/"),
    GET_PRODUCTS_EVENT("search/"),
    GET_SEARCH_SUGGESTIONS_EVENT("search/suggest/"),
    GET_FILTER_COUNT_EVENT("{request}#filtercount"),
    GET_CAMPAIGN_EVENT("campaign/"),
    GET_MABAYA_PRODUCTS("catalog/mabaya/"),
    CALCULATE_SHIPPING("catalog/shippingcalculator/"),
    GET_PRODUCT_BY_SKU_EVENT("catalog/product/"),
    GET_PRODUCT_EVENT("catalog/detail/"),
    GET_PRODUCT_EVENT_ATTRIBUTTES("catalog/detail/#attributes"),
    GET_PRODUCT_EVENT_CUSTOMER_QUESTION("catalog/detail/#customer_questions"),
    GET_PRODUCT_EVENT_RATINGS("catalog/detail/#ratings"),
    GET_PRODUCT_EVENT_PAYMENTS("catalog/detail/#payments"),
    GET_PRODUCT_EVENT_SIMPLES("catalog/detail/#simples"),
    ADD_ITEM_TO_RECENT_PRODS_EVENT("local/recentproducts/add/"),
    GET_RECENT_PRODUCTS_EVENT("local/recentproducts/"),

    SET_CART("cart/set/"),
    REFRESH_CART("cart/check/"),
    FINISH_CART("cart/finish/"),
    ORDER_VALIDATION_EVENT("order/confirm/"),
    ADD_ORDER_EVENT("order/add/"),

    LOGIN_EVENT("customer/login/"),
    AUTO_LOGIN_EVENT("customer/autologin/"),
    LOGOUT_EVENT("customer/logout/"),
    REGISTER_ACCOUNT_EVENT("customer/create/"),
    FACEBOOK_LOGIN_EVENT("customer/socialauthentication/#facebook"),
    GOOGLE_LOGIN_EVENT("customer/socialauthentication/#google"),
    FACEBOOK_REGISTER_EVENT("customer/socialregister/#facebook"),
    GOOGLE_REGISTER_EVENT("customer/socialregister/#google"),
    FORGET_PASSWORD_EVENT("customer/forgotpassword/"),
    CONFIRM_USER_EVENT("customer/confirm/"),
    RESEND_SMS_CODE_EVENT("customer/resendconfirmationcode/"),
    GET_CUSTOMER_ACCOUNT_SETTINGS("customer/accountsettings/"),
    CHANGE_ACCOUNT_SETTINGS("customer/editaccountsettings/"),
    SET_SHOP_INFO("customer/setshopinformation/"),
    GET_BANK_ACCOUNT("customer/bankaccount/"),
    ADD_BANK_ACCOUNT("customer/bankaccount/create/"),
    EDIT_BANK_ACCOUNT("customer/bankaccount/save/"),

    GET_CUSTOMER_ADDRESSES_EVENT("customer/address/list/"),
    CREATE_ADDRESS_EVENT("customer/address/create/"),
    EDIT_ADDRESS_EVENT("customer/address/save/"),
    DELETE_ADDRESS_EVENT("customer/address/delete/"),
    GET_REGIONS_EVENT("customer/address/regions/"),
    GET_CITIES_EVENT("customer/address/cities/"),
    GET_DISTRICTS_EVENT("customer/address/districts/"),
    GET_CREATE_ADDRESS_FORM_EVENT("forms/addresscreate/"),
    GET_EDIT_ADDRESS_FORM_EVENT("forms/addressedit/"),

    GET_CUSTOMER_ORDERS_EVENT("customer/orders/"),
    GET_CUSTOMER_PURCHASES_ORDERS_EVENT("customer/orders/#purchases"),
    GET_CUSTOMER_SALES_ORDERS_EVENT("customer/orders/#sales"),
    GET_CUSTOMER_ORDER_DETAIL_EVENT("customer/orderdetail/"),
    GET_CUSTOMER_PDA_ORDERS("customer/pdaorders/"),
    GET_ORDER_ACTION("{request}#orderaction"),
    EXECUTE_ORDER_ACTION("{request}#executeorderaction"),
    GET_SHIPMENT_CHANGE("{request}#shipmentchange"),
    GET_DATASET_EVENT("{request}#dataset"),
    GET_FORM_EVENT("{request}#form"),
    SEND_FORM_EVENT("{request}#sendform"),

    GET_CREATE_PRODUCT_CATEGORIES_EVENT("createproduct/dataset/categories/"),
    GET_CREATE_PRODUCT_ATTRIBUTE_SETS_EVENT("createproduct/dataset/attributesets/"),
    GET_CREATE_PRODUCT_CONDITIONS_EVENT("createproduct/dataset/conditions/"),
    GET_CREATE_PRODUCT_LISTING_DURATION_EVENT("createproduct/dataset/listingduration/"),
    GET_CREATE_PRODUCT_PAYMENT_METHODS_EVENT("createproduct/dataset/paymentmethods/"),
    GET_CREATE_PRODUCT_SIZES_EVENT("createproduct/dataset/sizes/"),
    GET_CREATE_PRODUCT_RETURN_POLICIES_EVENT("createproduct/dataset/returnconditions/"),
    GET_CREATE_PRODUCT_SHIPPING_METHODS_EVENT("createproduct/dataset/shippingmethods/"),
    GET_BRANDS_AUTOCOMPLETE("createproduct/dataset/brandsautocomplete/"),
    GET_LOCATION_BY_COORDINATES_EVENT("createproduct/dataset/location/"),
    GET_CREATE_PRODUCT_DETAILS_FORM_EVENT("createproduct/detailforms/"),
    UPLOAD_IMAGE_EVENT("createproduct/imageupload/"),
    REMOVE_IMAGE_EVENT("createproduct/removeimage/"),
    CREATE_PRODUCT_EVENT("createproduct/"),
    EDIT_PRODUCT_EVENT("customer/editlisting/"),
    GET_CUSTOMER_LISTINGS_EVENT("customer/listings/"),
    GET_CUSTOMER_LISTING_EVENT("customer/listing/"),
    CANCEL_LISTING("customer/cancellisting/"),
    RELIST_LISTING("customer/relisting/"),
    EDIT_LISTING("customer/editlisting/#cancel"),

    GET_ALL_MESSAGES_EVENT("message/getallmessages/"),
    SEARCH_MESSAGES_EVENT("message/search/"),
    GET_THREAD_BY_ID("message/detail/"),
    SEND_MESSAGE_EVENT("message/send/"),
    MARK_MESSAGES_READ_EVENT("message/mark/"),
    DELETE_MESSAGES_EVENT("message/delete/"),
    UNDELETE_MESSAGES_EVENT("message/undelete/"),
    REPORT_MESSAGES_EVENT("message/report/"),
    QA_SEE_ALL("message/product/"),
    LIKE_ACTION("{request}#like"),
    GET_NOTIFICATIONS_LIST("notification/getnotifications/"),
    MARK_NOTIFICATION_READ("notification/markasread/"),

    GET_SELLER_INFO("seller/information/"),
    FOLLOW_USER("social/followmember/"),
    UNFOLLOW_USER("social/unfollowmember/"),
    GET_FOLLOWERS("social/memberfollowers/"),
    GET_FOLLOWING("social/memberfollowing/"),
    GET_POPULAR_MEMBERS("social/popularmembers/"),
    GET_FOLLOWING_PRODUCTS("social/followingproducts/"),
    GET_CUSTOMER_WISHLIST_EVENT("wishlist/viewwishlist/"),
    ADD_ITEMS_TO_WISHLIST_EVENT("wishlist/addwishlist/"),
    REMOVE_ITEM_FROM_WISHLIST_EVENT("wishlist/removewishlist/"),
    EDIT_WISHLIST_EVENT("wishlist/edit/"),

    GET_RATINGS("rating/getratings/"),
    ADD_RATING("rating/add/"),
    GET_SELLER_REVIEWS_EVENT("rating/seller/"),

    GET_NEWSLETTER_FORM_EVENT("forms/newslettersignup/"),
    GET_UNSUBSCRIBE_NEWSLETTER_FORM_EVENT("forms/newsletterunsubscribe/"),
    SUBSCRIBE_NEWSLETTER_EVENT("newsletter/signup/"),
    UNSUBSCRIBE_NEWSLETTER_EVENT("newsletter/unsign/"),
    GET_NEWSLETTER_CANCEL_REASONS("newsletter/cancelreasons/"),
    GET_NEWSLETTER_CITIES_EVENT("newsletter/cities/"),
    GET_EMAIL_SUGGESTIONS_EVENT("newsletter/suggestDomain/"),
    GET_PUSH_NOTIFICATIONS_FORM("forms/pushnotifications/");

    public final String action;
    public final int cacheTime;

    EventType(String action) {
        this.action = action;
        // Every event is fetched fresh.
        this.cacheTime = RestContract.NO_CACHE;
    }
}
