/*
 * Forwards app tracking events to the Adjust SDK by turning each TrackingEvent and its Bundle of
 * extras into an AdjustEvent with string callback parameters and, for purchases, revenue.
 * trackEvent switches on the event and builds a base event through getAdjustEventFor or
 * getAdjustEventWithSellerFor. These add shop country, user or seller id, app version, screen size
 * and device and pre-install data. Each case then adds its own fields, and the event is sent once
 * after the switch. Amounts are multiplied by the current country's rate in convertToEuro, then
 * attached as EUR price, revenue or product JSON. Customer, country and pre-install state are read
 * from the static CustomApplication fields when each event is built.
 */
package pt.rocket.view.utils.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.CartOrderDetails;
import pt.rocket.view.objects.CustomerGender;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.Products.ListingItem;

public class AdjustTracker extends BaseTracker {
    private static final String TAG = AdjustTracker.class.getSimpleName();

    /**
     * Used for the string resources that hold event tokens, shared preferences, the package
     * manager and the window service; it is held for the tracker's whole lifetime.
     */
    private final Context mContext;

    public AdjustTracker(Context mContext) {
        this.mContext = mContext;
        // Every construction resets the adjust_first_time flag to false before any event can be
        // tracked.
        clearAdjustFirstTimeFlag();
    }

    /**
     * Writes false under "adjust_first_time" in the private "kaymu_prefs" preferences file.
     */
    private void clearAdjustFirstTimeFlag(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("adjust_first_time", false);
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored.
        editor.commit();
    }

    @Override
    public void init() {
        // The registered list is only checked for membership through isEventRegistered, so the
        // order of these calls does not matter. APP_LAUNCH and CONTACT_SELLER are registered even
        // though trackEvent builds no Adjust event for them.
        addEvent(TrackingManager.TrackingEvent.APP_LAUNCH);
        addEvent(TrackingManager.TrackingEvent.APP_OPEN);
        addEvent(TrackingManager.TrackingEvent.LOGIN_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.LOGOUT);
        addEvent(TrackingManager.TrackingEvent.REGISTRATION_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.CHECKOUT_PURCHASE);
        addEvent(TrackingManager.TrackingEvent.FACEBOOK_LOGIN_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.FACEBOOK_REGISTRATION_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_LOGIN_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY);
        addEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST);
        addEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST);
        addEvent(TrackingManager.TrackingEvent.SHARE);
        addEvent(TrackingManager.TrackingEvent.CONTACT_SELLER);
        addEvent(TrackingManager.TrackingEvent.LISTING_STARTED);
        addEvent(TrackingManager.TrackingEvent.LISTING_CREATION);
        addEvent(TrackingManager.TrackingEvent.SEARCH);
        addEvent(TrackingManager.TrackingEvent.VIEW_HOME);
        addEvent(TrackingManager.TrackingEvent.PRODUCT_DETAILS);
        addEvent(TrackingManager.TrackingEvent.VIEW_LISTING);
        addEvent(TrackingManager.TrackingEvent.RT_SEARCH);
        addEvent(TrackingManager.TrackingEvent.VIEW_CART);
        addEvent(TrackingManager.TrackingEvent.TRANSACTION_CONFIRMATION);
    }

    @Override
    public boolean enabled() {
        // Always true, so this tracker cannot be switched off through enabled().
        return true;
    }

    @Override
    public void trackScreen(TrackingManager.TrackingScreen screen, Bundle params) {
        //Screens are not tracked by Adjust
    }

    @Override
    public void trackTiming(TrackingManager.TrackingScreen screen, Bundle params) {
        //Timings are not tracked by Adjust
    }

    @Override
    public void trackEvent(TrackingManager.TrackingEvent event, Bundle params) {
        // Stays null for events that Adjust does not track, and the null check after the switch
        // then skips sending.
        AdjustEvent adjustEvent = null;
        switch(event) {
        case APP_LAUNCH:
            //Not tracked by Adjust
            break;
        case APP_OPEN:
            // APP_OPEN builds its own event in trackAppOpen, so it carries no shop_country or
            // user_id, but it does carry the time elapsed since begin_time.
            adjustEvent = trackAppOpen(params);
            break;
        case LOGIN_SUCCESSFULLY:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_log_in, params);
            break;
        case LOGOUT:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_log_out, params);
            break;
        case REGISTRATION_SUCCESSFULLY:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_sign_up, params);
            break;
        case CHECKOUT_SHIPPING:
            adjustEvent = getAdjustEventFor(R.string.fb_checkout_start, params);
            break;
        // The sale event first gets the common parameters. trackCheckoutPurchase then adds the
        // transaction id and offering type and sets the converted amount as Adjust revenue rather
        // than as a price parameter.
        case CHECKOUT_PURCHASE:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_sale, params);
            adjustEvent = trackCheckoutPurchase(adjustEvent, params);
            break;
        case ADD_TO_WISHLIST:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_add_to_wishlist, params);
            // The Bundle "value" is converted and attached as a price string with an EUR currency
            // code; for example, value 200 at rate 0.25 gives price "50.0".
            adjustEvent.addCallbackParameter("listingID", params.getString("listingID"));
            adjustEvent = convertToEuro(params.getDouble("value"), adjustEvent, false);
            break;
        case REMOVE_FROM_WISHLIST:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_remove_from_wishlist, params);
            adjustEvent.addCallbackParameter("listingID", params.getString("listingID"));
            adjustEvent = convertToEuro(params.getDouble("value"), adjustEvent, false);
            break;
        case FACEBOOK_LOGIN_SUCCESSFULLY:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_fb_connect_login, params);
            // Of the social login and sign-up events, only the Facebook login adds gender; the
            // others carry only the common parameters.
            adjustEvent.addCallbackParameter("gender", getGender());
            break;
        case FACEBOOK_REGISTRATION_SUCCESSFULLY:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_fb_connect_signup, params);
            break;
        case GOOGLE_PLUS_LOGIN_SUCCESSFULLY:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_gplus_connect_login, params);
            break;
        case GOOGLE_PLUS_REGISTRATION_SUCCESSFULLY:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_gplus_connect_signup, params);
            break;
        case SHARE:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_social_share, params);
            // The product SKU is sent under the listingID key.
            adjustEvent.addCallbackParameter("listingID", params.getString("productSKU"));
            break;
        case CONTACT_SELLER:
            //Not tracked by Adjust
            break;
        case LISTING_STARTED:
            // Listing events use the seller variant, which sends seller_id when the customer has a
            // seller and does not read params at all.
            adjustEvent = getAdjustEventWithSellerFor(R.string.adjust_token_create_listing_started);
            break;
        case LISTING_CREATION:
            // When no first listing has been recorded and the customer is marked new, a new_seller
            // event is sent at once, before the listing event. This code does not update the
            // first-listing state itself.
            if(!CustomApplication.INSTANCE.getFirstListingCreatedState() && CustomApplication.INSTANCE.getNewCustomer()) {
                Adjust.trackEvent(getAdjustEventFor(R.string.adjust_token_new_seller, params));
            }
            // Users logged in by Facebook get a different token for the same listing event.
            adjustEvent = getAdjustEventWithSellerFor(CustomApplication.isUserLoggedInByFacebook() ? R.string.fb_create_listing : R.string.adjust_token_create_listing);
            // The listing must be present in params under listing_product_obj, because every field
            // below is read from it.
            final ListingItem listing = params.getParcelable("listing_product_obj");
            adjustEvent.addCallbackParameter("listingID", listing.getId());
            adjustEvent.addCallbackParameter("offering_type", "FixedPrice");
            // category is the parent's name when a parent exists, otherwise the listing's own
            // category. Because subcategory is always the own category, a top-level category sends
            // the same name in both fields.
            if (listing.getCategory().getParent() != null) {
                adjustEvent.addCallbackParameter("category", listing.getCategory().getParent().getName());
            } else {
                adjustEvent.addCallbackParameter("category", listing.getCategory().getName());
            }
            adjustEvent.addCallbackParameter("subcategory", listing.getCategory().getName());
            adjustEvent.addCallbackParameter("condition", listing.getListingCondition().getName());
            adjustEvent.addCallbackParameter("quantity", String.valueOf(listing.getMainPriceQualityObject().getQuantity()));
            adjustEvent.addCallbackParameter("product_type", listing.getType().getId());
            // product_image is the number of photos as a string, not an image reference.
            adjustEvent.addCallbackParameter("product_image", String.valueOf(listing.getPhotosItemObject().getPhotoItems().size()));
            // sale_duration is sent only when the listing has a duration set.
            if(listing.getCreateListingDuration() != null) {
                adjustEvent.addCallbackParameter("sale_duration", listing.getCreateListingDuration().getName());
            }
            adjustEvent.addCallbackParameter("payment_options", listing.getPaymentObject().getSelectedPaymentMethodsStr());
            adjustEvent.addCallbackParameter("shipping_options", listing.getShippingObject().getSelectedShippingMethodsStr());
            adjustEvent.addCallbackParameter("destination", listing.getShippingObject().getCity().getName());
            break;
        case RT_SEARCH:
            // RT_SEARCH sends the term as keywords, while SEARCH sends it as search_phrase; both
            // read resultsNumber from the Bundle as a String.
            adjustEvent = getAdjustEventFor(R.string.adjust_token_rt_search, params);
            adjustEvent.addCallbackParameter("gender", getGender());
            adjustEvent.addCallbackParameter("keywords", params.getString("searchTerm"));
            adjustEvent.addCallbackParameter("number_of_search_results", params.getString("resultsNumber"));
            break;
        case SEARCH:
            // The token depends on whether the user is logged in by Facebook; the parameters added
            // afterwards are the same either way.
            adjustEvent = getAdjustEventFor(CustomApplication.isUserLoggedInByFacebook()?R.string.fb_search : R.string.adjust_token_search, params);
            adjustEvent.addCallbackParameter("search_phrase", params.getString("searchTerm"));
            adjustEvent.addCallbackParameter("number_of_search_results", params.getString("resultsNumber"));
            break;
        case VIEW_HOME:
            adjustEvent = getAdjustEventFor(CustomApplication.isUserLoggedInByFacebook()?R.string.fb_homescreen : R.string.adjust_token_home, params);
            // duration is the number of milliseconds since begin_time, as worked out by
            // getDuration.
            adjustEvent.addCallbackParameter("duration", getDuration(params.getLong("begin_time")));
            // Verification state and order count are sent only for a logged-in customer; without
            // one, the event goes out without these fields.
            if(CustomApplication.CUSTOMER != null) {
                adjustEvent.addCallbackParameter("verified_user", String.valueOf(CustomApplication.CUSTOMER.getIsValidated()));
                adjustEvent.addCallbackParameter("amount_transactions", String.valueOf(CustomApplication.CUSTOMER.getTotalOrders()));
            }
            adjustEvent.addCallbackParameter("gender", getGender());
            break;
        case PRODUCT_DETAILS:
            adjustEvent = getAdjustEventFor(CustomApplication.isUserLoggedInByFacebook()?R.string.fb_view_product : R.string.adjust_token_view_product, params);
            adjustEvent.addCallbackParameter("gender", getGender());
            adjustEvent.addCallbackParameter("sku", params.getString("productSKU"));
            break;
        case VIEW_LISTING:
            adjustEvent = getAdjustEventFor(CustomApplication.isUserLoggedInByFacebook()?R.string.fb_view_listing : R.string.adjust_token_view_listing , params);
            adjustEvent.addCallbackParameter("gender", getGender());
            // products carries the Bundle's "value" string unchanged.
            adjustEvent.addCallbackParameter("products", params.getString("value"));
            break;
        case VIEW_CART:
            adjustEvent = getAdjustEventFor(R.string.adjust_token_view_cart, params);
            adjustEvent.addCallbackParameter("gender", getGender());
            // The cart item is described as JSON. convertToEuro later puts the converted price
            // into it and sends the whole object as the product parameter.
            JSONObject product = new JSONObject();
            try {
                product.put("product", params.getString("productSKU"));
                product.put("currency_code", "EUR");
                product.put("quantity", params.getString("quantityCart"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With isRevenue false and isProduct true, the JSON branch is taken; for example,
            // productPrice 40 at rate 0.25 adds "price":10.0 before the object is turned into a
            // string.
            adjustEvent = convertToEuro(params.getDouble("productPrice"), adjustEvent, false, true, product);
            break;
        case TRANSACTION_CONFIRMATION:
            adjustEvent = getAdjustEventFor(CustomApplication.isUserLoggedInByFacebook()?R.string.fb_transaction: R.string.adjust_token_transaction_confirmation, params);
            // Kept as a string because every callback parameter value is a string.
            String newCustomer = "false";
            if(CustomApplication.INSTANCE.getNewCustomer()){
                newCustomer = "true";
                // New customers also get a separate customer event carrying the converted revenue
                // as price, and the raw revenue as a string in transaction_value.
                AdjustEvent customerAdjustEvent = getAdjustEventFor(R.string.adjust_token_customer, params);
                // Here the revenue goes in as a price parameter with a currency code, not as
                // Adjust revenue, because isRevenue is false.
                customerAdjustEvent = convertToEuro(params.getDouble("transaction_revenue"), customerAdjustEvent, false);
                customerAdjustEvent.addCallbackParameter("currency_code", "EUR");
                customerAdjustEvent.addCallbackParameter("transaction_id", params.getString("transaction_id"));
                customerAdjustEvent.addCallbackParameter("transaction_value", String.valueOf(params.getDouble("transaction_revenue")));
                // The customer event is sent before the main transaction event, which is sent
                // after the switch.
                Adjust.trackEvent(customerAdjustEvent);
            }
            // cart_orders must be present in params. Each cart item of each order becomes one JSON
            // entry with its SKU, an EUR currency code and its quantity.
            final ArrayList<CartOrderDetails> details = params.getParcelableArrayList("cart_orders");
            JSONArray productItems = new JSONArray();
            JSONObject productList = new JSONObject();
            JSONObject productItem;
            // The items of every order are collected into one JSON array stored under
            // "products", so after the loop it holds the items of all orders in the list.
            for (CartOrderDetails orderDetails : details) {
                ArrayList<ProductCartObject> productsCart = orderDetails.getCartItems();
                for (ProductCartObject productCartItem : productsCart) {
                    productItem = new JSONObject();
                    try {
                        productItem.put("product", productCartItem.getSku());
                        productItem.put("currency_code", "EUR");
                        productItem.put("quantity", productCartItem.getCartItemQuantity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    productItems.put(productItem);
                }
                try {
                    productList.put("products", productItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The main transaction event carries the id, the new_customer flag and gender. Only
            // CHECKOUT_PURCHASE passes isRevenue true, so this event does not set Adjust revenue;
            // its converted revenue goes into productList as price instead.
            adjustEvent.addCallbackParameter("transaction_id", params.getString("transaction_id"));
            adjustEvent.addCallbackParameter("new_customer", newCustomer);
            adjustEvent.addCallbackParameter("gender", getGender());
            adjustEvent = convertToEuro(params.getDouble("transaction_revenue"), adjustEvent, false, true, productList);
            break;
        default:
            break;
        }
        // This is the single send point for every case except the extra new_seller and customer
        // events, which are sent inside their own cases.
        if(adjustEvent != null) {
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Builds an event from the token string resource and adds the parameters shared by most
     * events. user_id comes from params whenever that key exists, and otherwise from the logged-in
     * customer; with neither, no user_id is sent.
     */
    private AdjustEvent getAdjustEventFor(final int stringToken, final Bundle params) {
        AdjustEvent adjustEvent = new AdjustEvent(mContext.getString(stringToken));
        adjustEvent.addCallbackParameter("shop_country", CustomApplication.INSTANCE.getCurrentCountryIso());
        if(params.containsKey("user_id")){
            adjustEvent.addCallbackParameter("user_id", params.getString("user_id"));
        } else if(CustomApplication.CUSTOMER != null) {
            adjustEvent.addCallbackParameter("user_id", CustomApplication.CUSTOMER.getIdAsString());
        }
        adjustEvent.addCallbackParameter("app_version", getAppVersion());
        // Recomputed from display metrics on every event, not cached.
        adjustEvent.addCallbackParameter("display_size", getScreenSizeInches().toString());
        adjustEvent.addCallbackParameter("device_manufacturer", Build.MANUFACTURER);
        adjustEvent.addCallbackParameter("device_model", Build.MODEL);
        adjustEvent.addCallbackParameter("preInstallment", String.valueOf(CustomApplication.INSTANCE.isAppPreInstalled()));
        String operator = CustomApplication.INSTANCE.getPreInstallNetwork();
        // A missing pre-install network is sent as an empty string instead of being left out.
        operator = (operator == null)? "" : operator;
        adjustEvent.addCallbackParameter("operator", operator);
        return adjustEvent;
    }

    /**
     * Adds the same common parameters as getAdjustEventFor, but uses seller_id when the customer
     * has a seller and falls back to the customer's user_id. With no customer, neither id is sent.
     */
    private AdjustEvent getAdjustEventWithSellerFor(final int stringToken) {
        AdjustEvent adjustEvent = new AdjustEvent(mContext.getString(stringToken));
        adjustEvent.addCallbackParameter("shop_country", CustomApplication.INSTANCE.getCurrentCountryIso());
        if(CustomApplication.CUSTOMER != null && CustomApplication.CUSTOMER.getSeller() != null) {
            adjustEvent.addCallbackParameter("seller_id", String.valueOf(CustomApplication.CUSTOMER.getSeller().getSellerId()));
        } else if(CustomApplication.CUSTOMER != null) {
            adjustEvent.addCallbackParameter("user_id", CustomApplication.CUSTOMER.getIdAsString());
        }
        adjustEvent.addCallbackParameter("app_version", getAppVersion());
        adjustEvent.addCallbackParameter("display_size", getScreenSizeInches().toString());
        adjustEvent.addCallbackParameter("device_manufacturer", Build.MANUFACTURER);
        adjustEvent.addCallbackParameter("device_model", Build.MODEL);
        adjustEvent.addCallbackParameter("preInstallment", String.valueOf(CustomApplication.INSTANCE.isAppPreInstalled()));
        String operator = CustomApplication.INSTANCE.getPreInstallNetwork();
        operator = (operator == null)? "" : operator;
        adjustEvent.addCallbackParameter("operator", operator);
        return adjustEvent;
    }

    /**
     * Method that retrieves the current application version.
     *
     * @return The version name of the installed package or "n.a." if it is not possible
     * to retrieve it
     */
    private String getAppVersion() {
        final String NOT_AVAILABLE = "n.a.";
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, so a failed lookup falls through to "n.a." instead of
            // reaching the caller.
            e.printStackTrace();
        }
        return (packageInfo != null) ? packageInfo.versionName : NOT_AVAILABLE;
    }

    /**
     * Computes the diagonal in inches from the pixels on each axis divided by that axis's physical
     * dpi, rounded to one decimal. For example, 1080 px at xdpi 480 is 2.25 in and 1920 px at ydpi
     * 480 is 4.0 in; the root of 21.0625 is about 4.589, and rounding 45.89 gives 4.6.
     */
    private Float getScreenSizeInches() {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        double size = Math.sqrt(
                Math.pow(metrics.widthPixels/metrics.xdpi, 2.0) + Math.pow(metrics.heightPixels/metrics.ydpi, 2.0)
        );
        return Math.round(size*10.0)/10.0F;
    }

    private AdjustEvent trackAppOpen(final Bundle params) {
        // The event token is fixed in code here instead of read from a string resource.
        AdjustEvent adjustEvent = new AdjustEvent("jtaad6");
        adjustEvent.addCallbackParameter("app_version", getAppVersion());
        adjustEvent.addCallbackParameter("display_size", getScreenSizeInches().toString());
        adjustEvent.addCallbackParameter("duration",getDuration(params.getLong("begin_time")));
        adjustEvent.addCallbackParameter("device_manufacturer", Build.MANUFACTURER);
        adjustEvent.addCallbackParameter("device_model", Build.MODEL);
        adjustEvent.addCallbackParameter("preInstallment", String.valueOf(CustomApplication.INSTANCE.isAppPreInstalled()));
        String operator = CustomApplication.INSTANCE.getPreInstallNetwork();
        operator = operator == null? "":operator;
        adjustEvent.addCallbackParameter("operator", operator);
        return adjustEvent;
    }

    private AdjustEvent trackCheckoutPurchase(AdjustEvent adjustEvent, final Bundle params) {
        adjustEvent.addCallbackParameter("transaction_id", params.getString("transaction_id"));
        adjustEvent.addCallbackParameter("offering_type", "FixedPrice");
        // Passing isRevenue true makes the converted amount the event's EUR revenue, and no price
        // or currency_code parameter is added.
        return convertToEuro(params.getDouble("transaction_revenue"), adjustEvent, true);
    }

    /**
     * Returns the elapsed milliseconds as a string; for example, begin 1000 with the clock at 4500
     * gives "3500". A missing begin_time reads as 0, so the whole current epoch time is returned.
     */
    private static String getDuration(final long startTime) {
        return String.valueOf(System.currentTimeMillis()-startTime);
    }

    /**
     * Returns the enum name for Female or Male, and UNKNOWN's name when there is no customer or
     * the gender is anything else.
     */
    private static String getGender(){
        if (CustomApplication.CUSTOMER != null
                && (CustomApplication.CUSTOMER.getGender() == CustomerGender.Female
                || CustomApplication.CUSTOMER.getGender() == CustomerGender.Male)) {

            return CustomApplication.CUSTOMER.getGender().name();
        }

        return CustomerGender.UNKNOWN.name(); // If gender is null or other than male or female
    }

    /**
     * Short form for a plain price or revenue. It passes isProduct false, so the null products
     * object is never touched.
     */
    private static AdjustEvent convertToEuro(Double amount, AdjustEvent adjustEvent, boolean isRevenue) {
        return convertToEuro(amount, adjustEvent, isRevenue, false, null);
    }
    /**
     * method that converts currency to euro
     *
     * @param amount  Amount in currency
     * @param adjustEvent  AdjustEvent where you want to add data
     * @param isRevenue  Indicates if revenue should be added or price
     * @param isProduct  indicates if product object or string should be added to the AdjustEvent
     * @param products  product object that receives the converted price when isProduct is set
     * @return AdjustEvent with converted euro object and currency code EUR added
     */
    private static AdjustEvent convertToEuro(Double amount, AdjustEvent adjustEvent, boolean isRevenue, boolean isProduct, JSONObject products) {
        // The amount in the shop's currency is multiplied by the country rate. Exactly one of the
        // three outputs below is produced, and isRevenue takes precedence over isProduct.
        final double rate = CustomApplication.INSTANCE.getCountry().getRate();
        double priceEuro = amount*rate;
        if(isRevenue) {
            adjustEvent.setRevenue(priceEuro, "EUR");
        }else if(isProduct){
            try {
                products.put("price", priceEuro);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSON object, now holding the price, is sent as one string under product.
            adjustEvent.addCallbackParameter("product", products.toString());
            adjustEvent.addCallbackParameter("currency_code", "EUR");
        }else {
            adjustEvent.addCallbackParameter("price", String.valueOf(priceEuro));
            adjustEvent.addCallbackParameter("currency_code", "EUR");
        }
        return adjustEvent;
    }
}
