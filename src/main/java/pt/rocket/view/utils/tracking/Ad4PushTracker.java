/*
 * Sends the app's tracking events and screen views to the A4S SDK, mostly as key/value Bundles
 * passed to updateDeviceInfo, with a few trackEvent, trackLead and trackPurchase calls. All state
 * is static, so every instance shares one enabled flag, one context, one A4S handle and one cached
 * A4S id. The constructor fills the screen-name map and runs startup(), which gets the A4S handle
 * and asks for the id in the background. The public trackEvent and trackScreen methods route to
 * private helpers, and most of them check sIsEnabled and then call sAd4Screen, so startup must
 * have produced a handle first. Running counts for purchases, wishlist items and listings persist
 * in the "Ad4PushPreferences" SharedPreferences file.
 */
package pt.rocket.view.utils.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.analytics.Lead;
import com.ad4screen.sdk.analytics.Purchase;

import de.akquinet.android.androlog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pt.rocket.framework.requests.CatalogCategoriesRequest;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.utils.CurrencyFormatter;

/**
 * A BaseTracker whose instance methods route to static helpers, so the state set up by one
 * instance is seen by all of them.
 */
public class Ad4PushTracker extends BaseTracker {

    private static final String TAG = Ad4PushTracker.class.getSimpleName();
    
    /**
     * Maps each tracked screen to the view name sent to A4S. It is static and refilled by each
     * constructor call, where put replaces the same keys, so repeat construction leaves the same
     * entries.
     */
    private static final HashMap<TrackingManager.TrackingScreen, String> SCREENS = new HashMap<TrackingManager.TrackingScreen, String>();

    /**
     * Starts false and is set true by the constructor and by startup(Context). Nothing in this
     * class sets it back to false. Almost every helper returns without doing anything while it is
     * false.
     */
    private static boolean sIsEnabled = false;
    /**
     * Used for A4S.get, SharedPreferences and the TelephonyManager, so it has to be set before any
     * of those calls run.
     */
    private static Context sContext;
    /**
     * Set by startup(), then replaced by startActivity with the handle that A4S.get returns for
     * the activity.
     */
    private static A4S sAd4Screen;
    /**
     * Empty until the getA4SId callback delivers a result. trackAppLaunch sends it only once it is
     * non-empty.
     */
    private static String sGaAdId = "";
    /**
     * Cached copy of the last value given to setPushNotificationsState. It is never read back from
     * the SDK, so it stays true until that method is called with false.
     */
    private static boolean sPushNotificationsEnabled = true;

    private static void setEnabled(boolean enabled) {
		sIsEnabled = enabled;
	}
    
    /**
     * The order matters here: the enabled flag and sContext are set before startup(), because
     * startup() reads both. The map is filled before trackScreen can use it.
     */
    public Ad4PushTracker(Context appContext) {
        appContext.getResources();
        Log.i("ad4push", "enabled " + true);
        appContext.getResources();
        setEnabled(true);
        sContext = appContext;
        SCREENS.put(TrackingManager.TrackingScreen.HOME, "HOME");
        SCREENS.put(TrackingManager.TrackingScreen.CATEGORY, "CATEGORY");
        SCREENS.put(TrackingManager.TrackingScreen.PDV, "PRODUCT");
        SCREENS.put(TrackingManager.TrackingScreen.MY_ACCOUNT, "ACCOUNT");
        SCREENS.put(TrackingManager.TrackingScreen.MY_WISHLIST, "WISHLIST");
        SCREENS.put(TrackingManager.TrackingScreen.RATINGS_BUYER, "RATEBUYER");
        SCREENS.put(TrackingManager.TrackingScreen.RATINGS_SELLER, "RATESELLER");
        SCREENS.put(TrackingManager.TrackingScreen.MESSAGES, "INBOX");
        SCREENS.put(TrackingManager.TrackingScreen.CHECKOUT_START, "BUYNOW");
        SCREENS.put(TrackingManager.TrackingScreen.USER_VALIDATION, "SIGNUPPENDING");
        SCREENS.put(TrackingManager.TrackingScreen.LISTING_CREATION_PRODUCT_NAME, "CREATELISTING");
        SCREENS.put(TrackingManager.TrackingScreen.LISTING_CREATION_SUCCESS, "CREATELISTINGDONE");
        // With sIsEnabled now true, this gets the A4S handle and starts the id lookup.
        startup();
    }
    
    /**
     * Used by startActivity and stopActivity when no A4S handle exists yet. It enables tracking,
     * stores the context and then runs the normal startup.
     */
    private static void startup(Context context)
    {
        context.getResources();
        setEnabled(true);
        sContext = context;
        startup();
    }
    
    /**
     * Returns the cached state, not the SDK's own setting.
     */
    public static boolean getPushesEnabled()
    {
    	return sPushNotificationsEnabled;
    }
    
    /**
     * This throws a NullPointerException if sAd4Screen has not been set yet, that is, before
     * startup() has run with tracking enabled. The enabled flag is passed to setPushEnabled and its
     * inverse to both lock setters, and the result is cached for getPushesEnabled().
     */
    public static void setPushNotificationsState(boolean enabled)
    {
    	sAd4Screen.setPushEnabled(enabled);
    	sAd4Screen.setPushNotificationLocked(!enabled);
    	sAd4Screen.setInAppDisplayLocked(!enabled);
    	sPushNotificationsEnabled = enabled;
    }
    
    /**
     * Does nothing while disabled. Otherwise it gets the handle, sends anonymous ids for a
     * logged-out user, then asks for the A4S id and sends it once it arrives.
     */
    private static void startup()
    {
        Log.i(TAG, "Ad4PSUH Startup " + sIsEnabled);
        if(sIsEnabled)
        {
            sAd4Screen = A4S.get(sContext);
            Log.i(TAG, "Ad4PSUH Startup -> INITITALIZED");
            final Bundle prefs = new Bundle();
            // The user counts as logged out when there is no customer utils object or no token.
            // For a country ISO of "XX" this sends loginUserId "0" and memberID "XX_0". memberID
            // is left out when no country is set.
            if( CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null )
            {
            	prefs.putString("loginUserId", "0");
                if(  CustomApplication.INSTANCE.getCountry() != null )
                {
                    prefs.putString("memberID", CustomApplication.INSTANCE.getCountry().getCountryIso()+"_"+"0");
                }
            }
            // For a logged-in user the Bundle is empty at this point, and the update is still
            // sent.
            sAd4Screen.updateDeviceInfo(prefs);
            // The result comes back in a callback. The same final prefs Bundle is added to there,
            // so the second update resends any login keys from above together with GaAdId.
            sAd4Screen.getA4SId(new A4S.Callback<String>()
            {
                @Override
                public void onResult(String result)
                {
                    // Stores the id for trackAppLaunch and also hands it to the application
                    // object.
                    Log.i(TAG, "Ad4PSUH Serial " + result);
                    sGaAdId = result;
                    CustomApplication.INSTANCE.setMabayaToken(sGaAdId);
                    prefs.putString("GaAdId",sGaAdId);
                    sAd4Screen.updateDeviceInfo(prefs);
                }


                // On error sGaAdId stays empty, so trackAppLaunch leaves GaAdId out.
                @Override
                public void onError(int error, String message)
                {
                }
            });
        }
    }

    /**
     * Creates the handle first when needed. The startup(Context) call also turns tracking on, so
     * the check below then passes.
     */
    public static void startActivity(Activity activity)
    {
        if(sAd4Screen == null)
            startup(activity.getApplicationContext());
        if(sIsEnabled)
        {
            // The handle is fetched again with the activity as the context, and it replaces the
            // static one used by every other helper.
            sAd4Screen = A4S.get(activity);

            if(sAd4Screen != null)
            {
                Log.i(TAG, "Started Activity -> " + activity.getLocalClassName());
                sAd4Screen.startActivity(activity);
            }
        }
    }
    
    /**
     * Needs the same setup as startActivity. The extra null check means a failed setup skips the
     * SDK call.
     */
    public static void stopActivity(Activity activity)
    {
        if(sAd4Screen == null)
            startup(activity.getApplicationContext());
        if(sAd4Screen != null && sIsEnabled)
        {
            Log.i(TAG, "Stoped Activity -> " + activity.getLocalClassName());
            sAd4Screen.stopActivity(activity);
        }
    }
    
    /**
     * Sends the same name both as the "view" state and as the current view. Its only caller is
     * trackScreen, through SCREENS.
     */
    private static void trackView(String screenName)
    {
        if(sAd4Screen != null && sIsEnabled)
        {
            Log.i(TAG, "View state tracked -> view="+screenName);
            sAd4Screen.putState("view", screenName);
            sAd4Screen.setView(screenName);
        }
    }

    /**
     * Sends the login profile and then event 1001. For user id "42" and country ISO "XX" this
     * sends memberID "XX_42" and event text "loginUserID=42". gender is left out when null.
     */
    private static void trackLogin(String userId, String userName, String gender)
    {
        Log.i(TAG, "login tracked: event = login "+" customerId = " + userId +" gender " + gender);
        if(sIsEnabled)
        {
            Bundle prefs = new Bundle();
            prefs.putString("loginUserId", userId);
            prefs.putString("userName", userName);
            if(  CustomApplication.INSTANCE.getCountry() != null )
            {
            	prefs.putString("memberID", CustomApplication.INSTANCE.getCountry().getCountryIso()+"_"+userId);
            }
            if(gender != null)
                prefs.putString("gender", gender);
            // Unlike trackView, this does not check sAd4Screen for null, so startup must have
            // produced a handle.
            sAd4Screen.updateDeviceInfo(prefs);
            Log.i(TAG, "Event 1001 prefs "+prefs);
            sAd4Screen.trackEvent(1001L, "loginUserID="+userId);
        }
    }

    /**
     * Sends only the shop country, plus the A4S id once the callback has delivered it.
     */
    private static void trackAppLaunch()
    {
        if(sIsEnabled)
        {
            Bundle prefs = new Bundle();

            // When no country or ISO is known yet, the method returns and sends nothing.
            if (CustomApplication.INSTANCE.getCountry() == null || CustomApplication.INSTANCE.getCountry().getCountryIso() == null)
                return;

            prefs.putString("shopCountry", CustomApplication.INSTANCE.getCountry().getCountryIso());
            if (!sGaAdId.isEmpty())
                prefs.putString("GaAdId",sGaAdId);
            sAd4Screen.updateDeviceInfo(prefs);
        }
    }

    /**
     * Records a Lead labelled with the customer id, then sends the same profile keys as a login
     * but no 1001 event.
     */
    private static void trackSignup(String userId, String userName, String gender)
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackSignup");
            Log.i(TAG, "login tracked: event = register "+" customerId = " + userId +" gender " + gender);
            Lead newLead = new Lead("Registration done with customer ID", userId);
            sAd4Screen.trackLead(newLead);
            Bundle prefs = new Bundle();
            prefs.putString("userName", userName);
            prefs.putString("loginUserId", userId);
            if(  CustomApplication.INSTANCE.getCountry() != null )
            {
            	prefs.putString("memberID", CustomApplication.INSTANCE.getCountry().getCountryIso()+"_"+userId);
            }
            if(gender != null)
                prefs.putString("gender", gender);
            Log.i(TAG, "trackSignup prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
        }
    }
    
    /**
     * Only the display name is updated on verification.
     */
    private static void trackSignupVerifyed(String userName)
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackSignupVerifyed");
            Bundle prefs = new Bundle();
            prefs.putString("userName", userName); 
            Log.i(TAG, "trackSignupVerifyed prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
        }
    }
      
    /**
     * Updates the per-device purchase count and total, then sends order details and a Purchase to
     * A4S.
     */
    @SuppressLint("SimpleDateFormat") private static void trackBuyNowPurchase(Double cartValue, String transactionId, int prevPurchases, String orderNumber)
    {
        String currency = CurrencyFormatter.getCurrencyCode();
        if(sIsEnabled)
        {
            Log.i(TAG, "trackBuyNowPurchase: cartValue = "+cartValue+" currency = "+currency+" customData = "+transactionId);
            int aggrNumberOfPurchases;
            double aggrValueOfPurchases;
            SharedPreferences adPushPreferences = sContext.getSharedPreferences("Ad4PushPreferences", Context.MODE_PRIVATE);
            // Bundle.getDouble and getInt return 0 for missing keys, so a CHECKOUT_PURCHASE
            // without revenue still adds one purchase with value 0.
            aggrNumberOfPurchases = adPushPreferences.getInt("aggregatedNumberOfPurchases", 0);

            aggrNumberOfPurchases++;
            aggrValueOfPurchases = adPushPreferences.getFloat("aggregatedValueOfPurchases", 0);

            // Example: stored count 2 and total 100.0 with cartValue 50.5 give count 3 and total
            // 150.5. The total is stored as a float.
            aggrValueOfPurchases+=cartValue;

            SharedPreferences.Editor editor = adPushPreferences.edit();
            editor.putInt("aggregatedNumberOfPurchases", aggrNumberOfPurchases);
            editor.putFloat("aggregatedValueOfPurchases", (float) aggrValueOfPurchases);
            
            // commit writes to disk synchronously before the values are sent on.
            editor.commit();

            // The pattern uses a 24-hour clock and the device's default time zone. The same string
            // fills both buyNowDate and lastOrderDate.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String strDate =  dateFormat.format(date);
            Bundle prefs = new Bundle();
            prefs.putString("buyNowDate", strDate);
            prefs.putDouble("lastOrderValue", cartValue);
            // prevPurchases comes from the caller, while the _app counter counts only purchases
            // recorded on this device.
            prefs.putInt("aggregatedNumberOfPurchase_all", prevPurchases);
            // The cart quantity and total are read from the cart table when this runs and sent as
            // strings.
            prefs.putString("cartStatus",String.valueOf(CartTableHelper.getCartQuantity()));
            prefs.putString("cartValue", String.valueOf(CartTableHelper.getCartTotal()));
            prefs.putString("lastOrderDate", strDate);
            prefs.putInt("aggregatedNumberOfPurchase_app", aggrNumberOfPurchases);
            prefs.putDouble("aggregatedValueOfPurchase_app", aggrValueOfPurchases);
            prefs.putString("OrderNumber", orderNumber);
            Log.i(TAG, "trackBuyNowPurchase prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
            // The currency code is read a second time here, not taken from the local variable
            // above. transactionId is used as the purchase id.
            Purchase pu = new Purchase(transactionId, CurrencyFormatter.getCurrencyCode(), cartValue.doubleValue());
            sAd4Screen.trackPurchase(pu);
        }
    }
    
    /**
     * Sends event 1005 first, then updates the stored wishlist count and value, then the profile.
     */
    private static void trackAddToWishlist(Bundle args, String productSKU, double productPrice)
    {
        if(sIsEnabled)
        {
            sAd4Screen.trackEvent(1005L, "wishlisted=Y"); 

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String strDate =  dateFormat.format(date);

            int aggrNumberOfWishlistItems = 0;
            double aggrValueOfWishlist = 0;
            SharedPreferences adPushPreferences = sContext.getSharedPreferences("Ad4PushPreferences", Context.MODE_PRIVATE);
            aggrNumberOfWishlistItems = adPushPreferences.getInt("aggregatedNumberOfWishlistItems", 0);

            aggrNumberOfWishlistItems++;
            aggrValueOfWishlist = adPushPreferences.getFloat("aggregatedValueOfWishlist", 0);

            // The running value is only stored here. Only the count is sent, as wishlistStatus,
            // for example 3 when 2 was stored.
            aggrValueOfWishlist+=productPrice;

            SharedPreferences.Editor editor = adPushPreferences.edit();
            editor.putInt("aggregatedNumberOfWishlistItems", aggrNumberOfWishlistItems);
            editor.putFloat("aggregatedValueOfWishlist", (float) aggrValueOfWishlist);

            editor.commit(); 

            Bundle prefs = new Bundle();
            prefs.putInt("wishlistStatus", aggrNumberOfWishlistItems);

            // This reuses the lastCategoryAddedToCart keys that trackAddToCart also writes, so
            // later cart or wishlist actions overwrite each other's values.
            Category category = args.getParcelable("category");

            if(category != null)
            {
                prefs.putString("lastCategoryAddedToCartName", category.getName());
                prefs.putString("lastCategoryAddedToCartKey", category.getUrlKey());
            }

            // The name, SKU and date are sent only when the caller put the product under
            // "product_object".
            CatalogProduct product = args.getParcelable("product_object");

            if(product != null)
            {
                prefs.putString("LastWishlistProductName", product.getName());
                prefs.putString("LastWishlistSKU", product.getSku());
                prefs.putString("LastProductWishlistedDate",strDate);
            }
            sAd4Screen.updateDeviceInfo(prefs);
        }
    }
    
    /**
     * Mirrors trackAddToWishlist by subtracting one item and the price. Nothing limits the count
     * at zero, so a stored 0 becomes -1.
     */
    private static void trackRemoveFromWishlist(String productSKU, double productPrice)
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackRemoveFromWishlist: itemcount "+productSKU);
            int aggrNumberOfWishlistItems = 0;
            double aggrValueOfWishlist = 0;
            SharedPreferences adPushPreferences = sContext.getSharedPreferences("Ad4PushPreferences", Context.MODE_PRIVATE);
            aggrNumberOfWishlistItems = adPushPreferences.getInt("aggregatedNumberOfWishlistItems", 0);

            aggrNumberOfWishlistItems--;
            aggrValueOfWishlist = adPushPreferences.getFloat("aggregatedValueOfWishlist", 0);

            aggrValueOfWishlist-=productPrice;
            
            SharedPreferences.Editor editor = adPushPreferences.edit();
            editor.putInt("aggregatedNumberOfWishlistItems", aggrNumberOfWishlistItems);
            editor.putFloat("aggregatedValueOfWishlist", (float) aggrValueOfWishlist);
            
            editor.commit();
            Bundle prefs = new Bundle();
            prefs.putInt("wishlistStatus", aggrNumberOfWishlistItems);
            Log.i(TAG, "trackRemoveFromWishlist prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs); 
        }
    }
    
    /**
     * Starting a review as buyer sets the rateSellerStatusApp key, and the seller pair sets
     * rateBuyerStatusApp.
     */
    private static void trackRateAsBuyerStarted()
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackRateAsBuyerStarted");
            Bundle prefs = new Bundle();
            prefs.putString("rateSellerStatusApp", "started");
            Log.i(TAG, "trackRateAsBuyerStarted prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
        }
    }
    
    /**
     * info is not sent anywhere, so only the "done" status goes out.
     */
    private static void trackRateAsBuyer(String info)
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackRateAsBuyer");
            Bundle prefs = new Bundle();
            prefs.putString("rateSellerStatusApp", "done");
            Log.i(TAG, "trackRateAsBuyer prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs); 
        }
    }
    
    private static void trackRateAsSellerStarted()
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackRateAsSellerStarted");
            Bundle prefs = new Bundle();
            prefs.putString("rateBuyerStatusApp", "started");
            Log.i(TAG, "trackRateAsSellerStarted prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
        }
    }
    
    /**
     * info is not sent. Only "done" under rateBuyerStatusApp goes out.
     */
    private static void trackRateAsSeller(String info)
    {
        if(sIsEnabled)
        {
            Log.i(TAG, "trackRateAsSeller");
            Bundle prefs = new Bundle();
            prefs.putString("rateBuyerStatusApp", "done");
            Log.i(TAG, "trackRateAsSeller prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs); 
        }
    }
    
    /**
     * ctry is the shop country from the event's "action" argument. The device's own country is
     * added when the phone reports one.
     */
    private static void trackCountryChange(String ctry)
    {
        if(sIsEnabled)
        {
            TelephonyManager tm = (TelephonyManager)sContext.getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountry = tm.getNetworkCountryIso();

            // On CDMA phones the SIM country is used instead of the network country
            if( tm.getPhoneType()==TelephonyManager.PHONE_TYPE_CDMA ){
                String simCountry = tm.getSimCountryIso();
                networkCountry = simCountry;
            }
            // Upper-casing uses a fixed locale, because the default locale can produce unexpected
            // letters in some locales. For example, the Turkish locale maps "i" to a dotted capital I.
            networkCountry = networkCountry.toUpperCase(Locale.US);
            Log.i(TAG, "trackCountryChange -> "+ctry + "; Device Country -> " + networkCountry);
            Bundle prefs = new Bundle();
            prefs.putString("shopCountry", ctry);
            // An empty ISO, for example with no network, leaves countryCode out and sends only
            // shopCountry.
            if(!networkCountry.equals(""))
                prefs.putString("countryCode", networkCountry);
            Log.i(TAG, "trackCountryChange prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
        } 
    }
    
    
    /**
     * Sends the search text with the time of the search, in the same date format as the other
     * helpers.
     */
    @SuppressLint("SimpleDateFormat") private static void trackSearch(String searchString)
    {
        if(sIsEnabled)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String strDate =  dateFormat.format(date);
            Log.i(TAG, "trackSearch -> "+searchString+"; "+strDate);
            Bundle prefs = new Bundle();
            prefs.putString("lastSearch", searchString);
            prefs.putString("lastSearchDate", strDate);
            Log.i(TAG, "trackSearch prefs "+prefs);
            sAd4Screen.updateDeviceInfo(prefs); 
        }
    }
    
    /**
     * productQuantity and productObj are ignored. The only thing tracked is a running count that lives
     * only on this device, and event 1003 always sends the fixed text "productid=0".
     */
    private static void trackCreateListingEnded(int productQuantity, ListingItem productObj)
    {
        if(sIsEnabled)
        {
        	Log.i(TAG, "trackCreateListingEnded");
        	Bundle prefs = new Bundle();
            int totalListingsCount = 0;
            SharedPreferences adPushPreferences = sContext.getSharedPreferences("Ad4PushPreferences", Context.MODE_PRIVATE);
            totalListingsCount = adPushPreferences.getInt("totalListingsCount", 0);

            totalListingsCount++;

            SharedPreferences.Editor editor = adPushPreferences.edit();
            editor.putInt("totalListingsCount", totalListingsCount);

            editor.commit();

            // The value sent is the count after the increment, for example 5 when 4 was stored.
            prefs.putInt("totalListingsCount",totalListingsCount);
            Log.i(TAG, "trackCreateListingEnded "+prefs);
            sAd4Screen.updateDeviceInfo(prefs);
            Log.i(TAG, "trackCreateListingStarted prefs "+prefs);
            sAd4Screen.trackEvent(1003L, "productid=0"); 
        }
    }

    /**
     * Sends the category that CatalogCategoriesRequest reports as the top one when this runs.
     * Nothing in the event's arguments is used.
     */
    private static void trackCategorySelection()
    {
    	if(sIsEnabled)
        {
    		Log.i(TAG, "trackCategorySelection");
	        Bundle prefs = new Bundle(); 
	        prefs.putString("mostVisitedCategory", CatalogCategoriesRequest.getTopCategory());
	        Log.i(TAG, "trackCategorySelection "+prefs);
	
            Log.i(TAG, "trackCategorySelection prefs "+prefs);
	        sAd4Screen.updateDeviceInfo(prefs);
        }
    }
    
	/**
	 * Registers with BaseTracker the screens and events this tracker accepts. REGISTRATION has no
	 * entry in SCREENS. CHECKOUT_START, CHECKOUT_VALIDATION_SUCCESS, LISTING_ADD_TITLE,
	 * CONTACT_SELLER and SHARE have no case in trackEvent, so this tracker sends nothing for them.
	 */
	@Override
	public void init() {
		addScreen(TrackingManager.TrackingScreen.HOME);
		addScreen(TrackingManager.TrackingScreen.CATEGORY);
		addScreen(TrackingManager.TrackingScreen.PDV);
		addScreen(TrackingManager.TrackingScreen.MY_ACCOUNT);
		addScreen(TrackingManager.TrackingScreen.MY_WISHLIST);
		addScreen(TrackingManager.TrackingScreen.RATINGS_BUYER);
		addScreen(TrackingManager.TrackingScreen.RATINGS_SELLER);
		addScreen(TrackingManager.TrackingScreen.MESSAGES);
		addScreen(TrackingManager.TrackingScreen.CHECKOUT_START);
		addScreen(TrackingManager.TrackingScreen.USER_VALIDATION);
		addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_PRODUCT_NAME);
		addScreen(TrackingManager.TrackingScreen.LISTING_CREATION_SUCCESS);
        addScreen(TrackingManager.TrackingScreen.REGISTRATION);

        addEvent(TrackingManager.TrackingEvent.APP_LAUNCH);
		addEvent(TrackingManager.TrackingEvent.SELECT_COUNTRY);
		addEvent(TrackingManager.TrackingEvent.CHANGE_COUNTRY);
		addEvent(TrackingManager.TrackingEvent.LOGIN_SUCCESSFULLY);
		addEvent(TrackingManager.TrackingEvent.APP_LAUNCH_WITH_AUTOLOGIN);
		addEvent(TrackingManager.TrackingEvent.REGISTRATION_SUCCESSFULLY);
		addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_AUTOMATICALLY);
		addEvent(TrackingManager.TrackingEvent.REGISTRATION_VERIFICATION_MANUALLY);
		addEvent(TrackingManager.TrackingEvent.CHECKOUT_START);
		addEvent(TrackingManager.TrackingEvent.CHECKOUT_PURCHASE);
		addEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION_SUCCESS);
		addEvent(TrackingManager.TrackingEvent.LISTING_CREATION);
		addEvent(TrackingManager.TrackingEvent.LISTING_ADD_TITLE);
		addEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_BUYER_STARTED);
		addEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_BUYER);
		addEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_SELLER_STARTED);
		addEvent(TrackingManager.TrackingEvent.ADD_REVIEW_AS_SELLER);
		addEvent(TrackingManager.TrackingEvent.SEARCH);
		addEvent(TrackingManager.TrackingEvent.CONTACT_SELLER);
		addEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST);
		addEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST);
		addEvent(TrackingManager.TrackingEvent.SHARE);
		addEvent(TrackingManager.TrackingEvent.CATEGORY_SELECTION);
        addEvent(TrackingManager.TrackingEvent.ADD_TO_CART);
        addEvent(TrackingManager.TrackingEvent.REMOVE_FROM_CART);
        addEvent(TrackingManager.TrackingEvent.PRODUCT_DETAILS);
	}
	
	@Override
	public boolean enabled() {
		return sIsEnabled;
	}

	/**
	 * REGISTRATION passes the condition but has no name in SCREENS, so get returns null. In effect
	 * only the screens in SCREENS reach trackView.
	 */
	@Override
	public void trackScreen(TrackingManager.TrackingScreen screen, Bundle arguments) {
        Log.i(TAG," trackScreen - "+screen);
		if ((SCREENS != null && SCREENS.containsKey(screen)) || (screen!=null && screen== TrackingManager.TrackingScreen.REGISTRATION) ) {

            if (SCREENS.get(screen) != null)
                trackView(SCREENS.get(screen));
			
		}	
	}
	
	/**
	 * Uses A4S.get on the stored context rather than the cached handle and does not check the
	 * enabled flag, so sContext must already be set.
	 */
	public void updateGeolocation(Location location) {
    	A4S.get(sContext).updateGeolocation(location);
    }

	/**
	 * Timing is accepted but nothing is sent.
	 */
	@Override
	public void trackTiming(TrackingManager.TrackingScreen screen, Bundle arguments) {
	}

	/**
	 * event must not be null, because a switch on a null enum throws NullPointerException.
	 * arguments must not be null for every case except APP_LAUNCH, the two review-started events
	 * and CATEGORY_SELECTION. Events with no case are ignored.
	 */
	@Override
	public void trackEvent(TrackingManager.TrackingEvent event, Bundle arguments) {
		switch (event) {
	        case SELECT_COUNTRY:
	        case CHANGE_COUNTRY:
	            trackCountryChange(arguments.getString("action"));
	            break;
	        case LOGIN_SUCCESSFULLY: 
	        case APP_LAUNCH_WITH_AUTOLOGIN:	
                Log.i(TAG,"login tracked "+event.name());
	            trackLogin(arguments.getString("user_id"), arguments.getString("screen_name"),arguments.getString("gender"));
	        	break;
	        case APP_LAUNCH:
	            trackAppLaunch();
	            break;
	        case REGISTRATION_SUCCESSFULLY:
                Log.i(TAG, " track login event registration " + event.name());
	            trackSignup(arguments.getString("user_id"), arguments.getString("screen_name"),arguments.getString("gender"));
	            break;
	        case REGISTRATION_VERIFICATION_AUTOMATICALLY:
	        case REGISTRATION_VERIFICATION_MANUALLY:
	        	trackSignupVerifyed(arguments.getString("screen_name"));
	            break;
	        case CHECKOUT_PURCHASE: 
	            // Missing keys read as 0 or null here, and the revenue is boxed into the Double
	            // parameter.
	            trackBuyNowPurchase(arguments.getDouble("transaction_revenue"), arguments.getString("transaction_id"), arguments.getInt("previousPurchases"), arguments.getString("order_number"));
	            break;
	        case LISTING_CREATION: 
                // The cast fails with ClassCastException if the stored Parcelable is not a
                // ListingItem.
                trackCreateListingEnded(arguments.getInt("productQuantity"),(ListingItem)arguments.getParcelable("listing_product_obj"));
	            break;
	        case ADD_REVIEW_AS_BUYER_STARTED: 
	            trackRateAsBuyerStarted();
                break;
	        case ADD_REVIEW_AS_BUYER: 
	            trackRateAsBuyer(arguments.getString("buyerid"));
	            break;
	        case ADD_REVIEW_AS_SELLER_STARTED: 
	            trackRateAsSellerStarted();
                break;
	        case ADD_REVIEW_AS_SELLER: 
	            trackRateAsSeller(arguments.getString("sellerid")); 
	            break;
	        case SEARCH: 
	            trackSearch( arguments.getString("action") );
				break;
	        case ADD_TO_WISHLIST: 
	            trackAddToWishlist(arguments, arguments.getString("productSKU"), arguments.getDouble("productPrice"));
	            break;
	        case REMOVE_FROM_WISHLIST: 
	            trackRemoveFromWishlist(arguments.getString("productSKU"),arguments.getDouble("productPrice"));
	            break;
            case CATEGORY_SELECTION:
                trackCategorySelection();
                break;
            case ADD_TO_CART:{
                trackAddToCart(arguments);
            }
            break;
            case REMOVE_FROM_CART:{
                trackRemoveFromCart(arguments);
            }
            break;
            case PRODUCT_DETAILS:{
                trackProductDetailView(arguments);
            }
            break;
		}	
	}

    /**
     * Records the last cart item and the cart totals. When a simple product is present, only its
     * SKU is sent and the name is left out.
     */
    private void trackAddToCart(Bundle args){
        if(sIsEnabled)
        {
            Log.i(TAG, "trackCategorySelection");
            DetailedProduct product  = (DetailedProduct) args.getParcelable("tracking_product");
            SimpleProduct simpleProduct  = (SimpleProduct) args.getParcelable("tracking_simple_product");
            Category category =  args.getParcelable("category");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String strDate =  dateFormat.format(date);

            Bundle deviceInfo = new Bundle();
            if(simpleProduct!=null){
                deviceInfo.putString("lastCartSKU", simpleProduct.getSku());
            }else if (product!=null){
                deviceInfo.putString("lastCartSKU", product.getSku());
                deviceInfo.putString("lastCartProductName", product.getName());
            }

            deviceInfo.putString("DateLastCartUpdated", strDate);

            if(category!=null){
                deviceInfo.putString("lastCategoryAddedToCartName",category.getName());
                deviceInfo.putString("lastCategoryAddedToCartKey",category.getUrlKey());
            }
            // The totals are read after the caller's cart change, so they reflect the cart with
            // the added item.
            deviceInfo.putString("cartValue", String.valueOf(CartTableHelper.getCartTotal()));
            deviceInfo.putString("cartStatus", String.valueOf(CartTableHelper.getCartQuantity()));
            sAd4Screen.updateDeviceInfo(deviceInfo);
        }
    }

    /**
     * Sends only the update time and the cart totals. The product and category in args do not
     * affect what is sent.
     */
    private void trackRemoveFromCart(Bundle args){
        if(sIsEnabled)
        {
            args.getParcelable("tracking_product");
            args.getParcelable("tracking_simple_product");
            args.getParcelable("category");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String strDate =  dateFormat.format(date);

            Bundle deviceInfo = new Bundle();

            deviceInfo.putString("DateLastCartUpdated", strDate);
            deviceInfo.putString("cartValue", String.valueOf(CartTableHelper.getCartTotal()));
            deviceInfo.putString("cartStatus", String.valueOf(CartTableHelper.getCartQuantity()));
            sAd4Screen.updateDeviceInfo(deviceInfo);
        }
    }

    /**
     * args must hold a DetailedProduct under "product_object", because its SKU and name are read
     * without a null check. The category is optional.
     */
    private void trackProductDetailView(Bundle args){
        if(sIsEnabled){
            DetailedProduct product  = (DetailedProduct) args.getParcelable("product_object");
            Category category =  args.getParcelable("category_object");
            Bundle deviceInfo = new Bundle();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String strDate =  dateFormat.format(date);
            deviceInfo.putString("LastSKUViewed", product.getSku());
            deviceInfo.putString("Last_product_viewed_date", strDate);

            if(category!=null){
                deviceInfo.putString("lastCategoryAddedToCartName",category.getName());
                deviceInfo.putString("lastCategoryAddedToCartKey",category.getUrlKey());
            }

            // A detail view writes the product name under lastCartProductName, the same key that
            // trackAddToCart uses.
            deviceInfo.putString("lastCartProductName",product.getName());
            if(category!=null){
                deviceInfo.putString("lastCategoryAddedToCartName",category.getName());
                deviceInfo.putString("lastCategoryAddedToCartKey",category.getUrlKey());
            }
            sAd4Screen.updateDeviceInfo(deviceInfo);
        }

    }

}
