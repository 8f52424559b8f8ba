/*
 * Turns deep-link input from push payloads and opened URIs into a NavigationRequest, then turns
 * the stored request into an Intent that opens MainFragmentActivity on a chosen fragment. The
 * parsers (parseBundle, parse, parseScheme and the query-only parser) split a URI into a country
 * code, an action segment mapped to a RequestType, and the remaining path segments, plus query
 * pairs as additional parameters. Every parser except parse stores its result in
 * CustomApplication.INSTANCE, where getDeepLinkIntent reads it back, so parsing must happen before
 * the intent is built. Campaign id and source are pushed into the application as side effects
 * while parsing.
 */
package pt.rocket.view.utils.tracking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import de.akquinet.android.androlog.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.utils.EventType;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.fragments.UserProfileFragment.Tabs;
import pt.rocket.view.objects.Country;
import pt.rocket.view.objects.NavigationRequest;
import pt.rocket.view.objects.NavigationRequest.RequestType;
import pt.rocket.view.utils.CheckVersion;

/**
 * Wraps the logic to manager deep linking events.
 * 
 */
public class DeepLinkManager {
    /**
     * Shared empty default for parse's requestParameters, kept when the path holds no segment
     * after the country code.
     */
    public static final String[] STRINGS = {};
    private static final String TAG = DeepLinkManager.class.getSimpleName();

    /**
     * Only PUSH_NOTIFICATION and EXTERNAL_URI are set by the methods here: the first by parse and
     * generateDefaultRequest, the second by parseScheme and the query-only parser.
     */
    public static enum DeepLinkType {
        PUSH_NOTIFICATION, EXTERNAL_URI, NOTIFICATION
    }

    /**
     * Last target chosen by getDeepLinkIntent; that method resets it to HOME on each call and
     * copies the final value into the returned intent.
     */
    static FragmentType sFragmentType;

    /**
     * Reads a push payload bundle: an optional campaign id under "UTM" or "c", and the link itself
     * under "u", which goes through parse. The result, or null when there is no "u", is stored as
     * the application's pending deep-link request, replacing any earlier one.
     */
    public static NavigationRequest parseBundle(Bundle bundle) {
        Log.d(TAG," --- DEEP LINK - PARSE BUNDLE ---> ");
        NavigationRequest request = null;
        String draftUTM;
        
        // "UTM" wins when both keys are present; "c" is read only as a fallback.
        if (bundle.containsKey("UTM") || bundle.containsKey("c")) {
            if (bundle.containsKey("UTM")) {
                draftUTM = bundle.getString("UTM");
            } else {
                draftUTM = bundle.getString("c");
            }
            String UTM = getCapaignString(draftUTM);
            
            Log.i(TAG, "BUNDLE -> The original UTM is " + draftUTM + " and the parsed one is " + UTM);
            
            // The campaign id is stored even when the bundle carries no "u" link.
            CustomApplication.INSTANCE.setCampaignId(UTM);
        }
        
        String deepLinkUrl = bundle.getString("u");
        
        Log.i(TAG, "BUNDLE ->  deepLinkUrl " + deepLinkUrl);
        
        if (null != deepLinkUrl) {
            request = parse(deepLinkUrl);
        }

        // Stores null too, so a payload without a link clears any pending request.
        CustomApplication.INSTANCE.setDeepLinkRequest(request);

        return request;
    }
    
    /**
     * Returns 1 for any two-character host and 0 otherwise; its only use here is a log line in
     * parseScheme, so it does not steer parsing.
     */
    private static int isCountryCodeHost(String origin){
        
        if (!origin.isEmpty() && origin.length() == 2) {
            return 1;
        }        
        
        return 0;
    }
    
    /**
     * Maps the first path segment to the country code (skipping one extra leading segment if it
     * equals the literal checked below), the next to the request type, and the rest to request
     * parameters. Returns null if the string is not a valid URI. Unlike parseScheme it does not
     * store its result in the application; parseBundle does that.
     */
    public static NavigationRequest parse(String uri) {
        Log.d(TAG, " --- DEEP LINK - PARSE ---> ");
        String countryCode = null;
        String[] requestParameters = DeepLinkManager.STRINGS;
        NavigationRequest.RequestType requestType = NavigationRequest.RequestType.HOMESCREEN;
        
        //Will hold the additional parameters for the deep link 
        ContentValues aditionalParamenteres = new ContentValues();
        
        NavigationRequest navRequest = null;
        try {
            // java.net.URI rejects raw spaces with URISyntaxException, so they are percent-encoded
            // first.
            uri = uri.replace(" ","%20");
            URI deepLinkURI = new URI(uri);
            // A path starting with "/" yields an empty first element, which is then taken as the
            // country code; a relative path such as "ng/a/b" gives ["ng","a","b"], country "ng",
            // action "a", parameters ["b"].
            String[] pathSegments = deepLinkURI.getPath().split("/");
            int itemCount = 0;

            countryCode = pathSegments[itemCount++];
            if ("jumia-market".equalsIgnoreCase(countryCode)) {
                countryCode = pathSegments[itemCount++];
            }

            // With only a country segment the request type stays HOMESCREEN and parameters stay
            // STRINGS.
            if (itemCount < pathSegments.length) {
                requestType = getRequestType(pathSegments[itemCount++]);
                // Everything after the action segment is copied in order; e.g. 5 segments with
                // itemCount 2 gives a 3-element array.
                requestParameters = new String[pathSegments.length - itemCount];
                System.arraycopy(pathSegments, itemCount, requestParameters, 0, requestParameters.length);
            }

            if (null != deepLinkURI.getQuery()) {
                String[] additionalParams = deepLinkURI.getQuery().split("&");
                for (String simpleParam : additionalParams) {
                    // Split without a limit, so "k=a=b" stores "a", and "k=" or "k" yields one
                    // element and is skipped; parseScheme keeps "a=b" by using a limit of 2.
                    String[] keyValue = simpleParam.split("=");
                    if (keyValue.length > 1) {
                        aditionalParamenteres.put(keyValue[0], keyValue[1]);
                    }
                }
            }
            // Origin is always empty for this path, unlike parseScheme, which can set it to the
            // host.
            navRequest = new NavigationRequest(DeepLinkType.PUSH_NOTIFICATION, "", countryCode, requestType, requestParameters, aditionalParamenteres);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return navRequest;
    }

    /**
     * Parses a URI opened from outside the app, where the host is either a two-letter country code
     * or a domain name. Index itemCount walks the path segments: domain hosts and non-matching
     * schemes each skip one leading segment before the country code is read. Query pairs also set
     * the campaign id or source. The result (null on a syntax error) is stored as the pending
     * deep-link request.
     */
    public static NavigationRequest parseScheme(String uri) {
        Log.d(TAG," --- DEEP LINK - PARSE SCHEME ---> " + uri);
        String countryCode = "";
        String origin = null;
        String[] requestParameters = new String[]{};
        NavigationRequest.RequestType requestType = NavigationRequest.RequestType.HOMESCREEN;
        
        ContentValues aditionalParamenteres = new ContentValues();
        NavigationRequest navRequest = null;
        try {
            URI deepLinkURI = new URI(uri);
            String host = deepLinkURI.getHost();
            
            // Logging only; the value does not affect parsing.
            Log.i("DEEP_LINKING_APP_INDEXING"," origin => "+(host == null ? 0 : isCountryCodeHost(host)));
            
            String[] pathSegments = deepLinkURI.getPath().split("/");
            int itemCount = 0;

            Log.i(TAG, " host " + host + " scheme " + deepLinkURI.getScheme());
            // A path of "/" splits to zero elements, which sends the URI to the else branch; an
            // empty path splits to one empty element and stays here.
            if (pathSegments.length > 0) {
                //the first segment is replaced by the host
                pathSegments[0] = host;
                //check whether the deeplink belongs to one of the partners, the host is
                //then their domain name and not an 
                //iso2 code for the country (NG, UG, etc)
                if (host == null  || (!host.contains(".") && host.length() == 2)) {
                    origin = "";
                } else{
                    origin = host;
                    itemCount++;
                }

                
                // E.g. with the matching scheme, "<scheme>://ng/x/1" splits to ["ng","x","1"] with
                // itemCount 0: country "ng", action "x", parameters ["1"]. Any other scheme skips
                // one more segment, so the country code comes from index 1.
                if (!"jumia-market".equalsIgnoreCase(deepLinkURI.getScheme())) {
                    itemCount++;
                }

                // When the skips consume every segment, no country code exists, so a HOMESCREEN
                // request for the current country is returned and nothing is stored in the
                // application.
                if (itemCount >= pathSegments.length) {
                    return generateDefaultRequest();
                }

                countryCode = pathSegments[itemCount++];
                
                // A literal segment matching the scheme name shifts the country code one segment
                // further.
                if ("jumia-market".equalsIgnoreCase(countryCode)) {
                    countryCode = pathSegments[itemCount++];
                }

                // Without an action segment the type stays HOMESCREEN.
                if (itemCount < pathSegments.length) {
                    requestType = getRequestType(pathSegments[itemCount++]);
                    Log.i(TAG, " resquest type identifyed -> " + requestType);
                }

                Log.i(TAG, " index[" + itemCount + "]; length[" + pathSegments.length + "] ");
                // Sized from the index after the action segment, so the array is empty when the
                // action was the last segment.
                requestParameters = new String[pathSegments.length - itemCount];

                Log.i(TAG, " host "+host+" coutnry code "+countryCode+" request type "+requestType);
                
                System.arraycopy(pathSegments, itemCount, requestParameters, 0, requestParameters.length);

            } else{
                // No path segments at all: the host itself is the country code and
                // requestParameters stays the empty array set at the start, since this copy moves
                // zero elements.
                countryCode = host;
                
                Log.i(TAG, " host "+host+" coutnry code "+countryCode+" request type "+requestType);

                System.arraycopy(pathSegments, 0, requestParameters, 0, 0);
            }
        

            if (null != deepLinkURI.getQuery()) {
                Log.i(TAG, " aditional params "+deepLinkURI.getQuery());
                String[] additionalParams = deepLinkURI.getQuery().split("&");
                for (String simpleParam : additionalParams) {
                    // Limit 2 keeps any further "=" inside the value, so "c=a=b" stores "a=b".
                    String[] keyValue = simpleParam.split("=", 2);
                    if (keyValue.length > 1) {
                        aditionalParamenteres.put(keyValue[0], keyValue[1]);
                        // Besides being kept as an additional parameter, a "UTM" or "c" value sets
                        // the campaign id; getDeepLinkIntent also reads "c" as a validation code
                        // for confirmation links.
                        if (keyValue[0].equals("UTM") || keyValue[0].equals("c")) {
                            String UTM = getCapaignString(keyValue[1]);
                            
                            Log.i(TAG, "BUNDLE -> The original UTM is " + keyValue[1] + " and the parsed one is " + UTM);
                            
                            CustomApplication.INSTANCE.setCampaignId(UTM);
                        } else if (keyValue[0].equals("utm_source")) {
                            CustomApplication.INSTANCE.setCampaignSource(keyValue[1]);
                            
                            Log.i(TAG, "BUNDLE -> Campaign Source = " + keyValue[1]);
                        }
                    }
                }
            }
            // Origin is empty for country-code hosts and the host name for domains.
            navRequest = new NavigationRequest(DeepLinkType.EXTERNAL_URI, origin, countryCode, requestType, requestParameters, aditionalParamenteres);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e(TAG,"--- DEEP LINK - PARSE SCHEME [ ERROR ]---> "+ e.getMessage());
        }

        // Stored even when null after a syntax error, replacing any earlier pending request.
        CustomApplication.INSTANCE.setDeepLinkRequest(navRequest);

        return navRequest;
    }
    
    /**
     * Ignores host and path and reads only the query: the value of each "key=value" pair is
     * collected in order, the first value is dropped and the rest become request parameters. Keys
     * are discarded and the request type is always HOMESCREEN, so getDeepLinkIntent opens HOME for
     * these requests unless the country check changes nothing further.
     */
    public static NavigationRequest parseKaymuDotComUrl(String uri) {
        Log.d(TAG," --- DEEP LINK - PARSE KAYMU.COM URL SCHEME ---> " + uri);
        String[] requestParameters = new String[]{};
        NavigationRequest.RequestType requestType = NavigationRequest.RequestType.HOMESCREEN;
        
        List<String> params = new ArrayList<String>();
        ContentValues aditionalParamenteres = new ContentValues();
        NavigationRequest navRequest = null;
        try {
            URI deepLinkURI = new URI(uri);

            if (null != deepLinkURI.getQuery()) {
                Log.i(TAG, "DEEP LINK - aditional params "+deepLinkURI.getQuery());
                String[] additionalParams = deepLinkURI.getQuery().split("&");
                for (String simpleParam : additionalParams) {
                    // Pairs with no value, such as "k=" or "k", are skipped and do not count as
                    // the dropped first value.
                    String[] keyValue = simpleParam.split("=");
                    if (keyValue.length > 1) {
                        params.add(keyValue[1]);
                    }
                }
            }
            // E.g. "?a=1&b=2&c=3" collects ["1","2","3"] and keeps ["2","3"].
            if (!params.isEmpty()) params.remove(0);
            requestParameters = params.toArray(new String[params.size()]);
            
            // Origin is null here, unlike the empty origin of the other parsers, and the country
            // code is empty.
            navRequest = new NavigationRequest(DeepLinkType.EXTERNAL_URI, null, "", requestType, requestParameters, aditionalParamenteres);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e(TAG,"--- DEEP LINK - PARSE SCHEME [ ERROR ]---> "+ e.getMessage());
        }

        CustomApplication.INSTANCE.setDeepLinkRequest(navRequest);

        return navRequest;
    }

    /**
     * Fallback HOMESCREEN request for the country currently stored in the application; it is
     * returned to the caller but not stored as the pending request.
     */
    private static NavigationRequest generateDefaultRequest() {
        Country country = CustomApplication.INSTANCE.getCountry();
        return new NavigationRequest(DeepLinkType.PUSH_NOTIFICATION, "", country.getCountryCode(), NavigationRequest.RequestType.HOMESCREEN, new String[]{},
                new ContentValues());
    }

    /**
     * Linear scan over all RequestType constants for one whose action string equals the segment;
     * the first match wins and any unknown or null action maps to HOMESCREEN.
     */
    private static RequestType getRequestType(String action) {
        RequestType requestType = NavigationRequest.RequestType.HOMESCREEN;
        for (RequestType type : EnumSet.allOf(RequestType.class)) {
            if (type.action.equals(action)) {
                requestType = type;
                break;
            }
        }
        return requestType;
    }

    /**
     * Reports whether the intent carries something to deep-link: the push payload extra takes
     * precedence, otherwise any data URI counts. The URI is not parsed here, so a non-null data
     * value returns true even if parsing would later fail.
     */
    public static boolean hasDeepLinkPending(Intent intent) {
        Bundle bundleFromIntent = intent.getExtras();
        Uri data = intent.getData();
        
        boolean result = false;
        
        if (bundleFromIntent != null && bundleFromIntent.containsKey("com.ad4screen.sdk.extra.GCM_PAYLOAD")) {
            result = true;
            Log.d(TAG,"DEEP LINK - hasDeepLinkPending [payload] ---> " + bundleFromIntent.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD"));
        } else {
            result = data != null;
            Log.d(TAG,"DEEP LINK - hasDeepLinkPending [data] ---> " + data);            
        }
        
        Log.d(TAG,"DEEP LINK - hasDeepLinkPending ---> " + result);        
        
        return result;
    }
    
    /**
     * Builds the intent for MainFragmentActivity from the pending request. Each RequestType picks
     * a target fragment and adds its extras; account-bound targets go to LOGIN when no customer
     * token exists and register the real target as the next registration step. Non-nested targets
     * fall back to HOME when the request's country differs from the current one. The chosen
     * fragment and a "deeplink" flag are always added, even with no request.
     */
    public static Intent getDeepLinkIntent(Activity activity){
        NavigationRequest navRequest = CustomApplication.INSTANCE.getDeepLinkRequest();
        
        Log.d(TAG,"DEEP LINK - GETDEEPLINKINTENT ---> " + navRequest);        
        
        // A push payload on the launching intent overrides the stored request, so the payload is
        // reparsed; parseBundle also stores the new request in the application.
        if (navRequest == null || activity.getIntent().hasExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD")) {
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null && bundle.containsKey("com.ad4screen.sdk.extra.GCM_PAYLOAD")) {
                navRequest = parseBundle(bundle.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD"));
            }
        }
        
        boolean isNested = false;
        
        Intent intent = new Intent(activity, MainFragmentActivity.class);
        // Default target when there is no request at all or the request type leads nowhere else.
        sFragmentType = FragmentType.HOME;
        if (navRequest != null) {
            RequestType navtype = navRequest.requestType;

            Log.d(TAG, " BUNDLE - Start Deep View to : " + navtype);

            switch (navtype) {
            case HOMESCREEN:
                sFragmentType = FragmentType.HOME;
                break;
            case CART:
                // Cart links open the cart only when a country is set and its cart is enabled;
                // otherwise they land on HOME.
                if (CustomApplication.INSTANCE.getCountry() != null && CustomApplication.INSTANCE.getCountry().isCartEnabled()) {
                    sFragmentType = FragmentType.CART;
                } else {
                    sFragmentType = FragmentType.HOME;
                }

                break;
            case PRODUCT_DETAIL_VIEW:
                sFragmentType = FragmentType.PRODUCT_DETAILS;

                // The SKU extra is added only for a non-empty first parameter; without it the
                // product fragment opens with no SKU.
                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {
                    intent.putExtra("productSKU", navRequest.requestParameters[0]);
                }

                break;
            case CATALOG_BROWSE:

                sFragmentType = FragmentType.CATALOG;

                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {
                    intent.putExtra("destination_category_id", navRequest.requestParameters[0]);
                }

                break;
            case CATALOG_VIEW:
                sFragmentType = FragmentType.CATALOG;
                String searchParameters = "";
                // Parameters are joined with a trailing slash, e.g. ["men","shoes"] becomes
                // "men/shoes/" for catalog_url, and the last one, "shoes", becomes both the
                // catalog title and the current offer type.
                int counter = navRequest.requestParameters.length;
                for (int i = 0; i < counter; i++) {
                    searchParameters += navRequest.requestParameters[i] + "/";
                    Log.i(TAG, " searchParameters " + searchParameters);
                }

                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {

                    CustomApplication.INSTANCE.setCurrentOfferType((navRequest.requestParameters[navRequest.requestParameters.length - 1].toString()));
                    intent.putExtra("catalog_url", searchParameters);
                    intent.putExtra("search_query", "");
                    intent.putExtra("catalog_title", navRequest.requestParameters[navRequest.requestParameters.length - 1]);
                    intent.putExtra("from_deep_link", true);
                }

                // Runs even without parameters, so sort and view query values still apply.
                parseCatalogAdditionalParams(navRequest.aditionalParameters, intent);
                break;
            case FOLLOWING_PRODUCTS:
                String searchString = "";
                int searchResCounter = navRequest.requestParameters.length;
                for (int i = 0; i < searchResCounter; i++) {
                    searchString += navRequest.requestParameters[i] + "/";
                    Log.i(TAG, " searchParameters " + searchString);
                }
                // The same args bundle is put on the intent and, when logged out, handed to the
                // registration step so the catalog opens with it after login.
                Bundle args = new Bundle();
                args.putString("productUrl", EventType.GET_FOLLOWING_PRODUCTS.action);
                args.putString("catalog_url", EventType.GET_FOLLOWING_PRODUCTS.action);
                args.putBoolean("following_products", true);
                args.putBoolean("set_title", true);
               
                // LATEST is set only without a "sort" key; when the key exists
                // parseCatalogAdditionalParams writes the requested order instead.
                if (!navRequest.aditionalParameters.containsKey("sort")) {
                    args.putInt("product_sort_order", ProductsSortConstants.LATEST.ordinal());
                }
                
                intent.putExtras(args);
                
                parseCatalogAdditionalParams(navRequest.aditionalParameters, intent);

                // A logged-out user is one with no customer utils or no token; the same test
                // guards every account-bound case below.
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CATALOG);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args);
                    sFragmentType = FragmentType.LOGIN;
                } else {
                    sFragmentType = FragmentType.CATALOG;
                }

                break;
            case LOGIN:

                Log.i(TAG, "code1push " + navtype);

                // Nested targets skip the final country check and keep their fragment even when
                // the link's country differs.
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Log.i(TAG, "code1push LOGIN_REGISTER " + navtype);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.HOME);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);
                    sFragmentType = FragmentType.LOGIN;
                } else {
                    Log.i(TAG, "code1push HOME " + navtype);
                    sFragmentType = FragmentType.HOME;
                }

                break;
            case REGISTER:
                isNested = true;
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    sFragmentType = FragmentType.REGISTRATION;
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.HOME);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);
                } else {
                    sFragmentType = FragmentType.HOME;
                }

                break;
            case SEARCH_RESULTS:
                sFragmentType = FragmentType.CATALOG;

                isNested = true;
                // Search terms come from the first parameter only; catalog_url is set empty so the
                // query drives the result list.
                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {
                    intent.putExtra("catalog_url", "");
                    intent.putExtra("search_query", navRequest.requestParameters[0]);
                    intent.putExtra("use_full_path", false);
                    intent.putExtra("fragment_name", "SearchResults_List");
                }

                break;
            case WISHLIST:

                // The tab extra is added before the login check, so it stays on the intent
                // whichever fragment is chosen; the next-step bundle for login is a new empty
                // bundle.
                intent.putExtra("current_tab", Tabs.WISHLIST_TAB.ordinal());
                isNested = true;
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle extras = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.USER_PROFILE);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.USER_PROFILE;
                }

                Log.i("LoginFragment", " ordinal " + intent.getExtras());
                break;
            case MY_PURCHASE:
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle extras = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.MY_PURCHASES);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;
                } else {
                    sFragmentType = FragmentType.MY_PURCHASES;
                }

                break;

            case MY_SALES:
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle extras = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.MY_SALES);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;
                } else {
                    sFragmentType = FragmentType.MY_SALES;
                }

                break;

            case INBOX:
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    
                    Bundle extras = new Bundle();
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.MESSAGES);
                    CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;
                    
                } else {
                    sFragmentType = FragmentType.MESSAGES;
                }

                break;

            case PENDING_REVIEWS:

                // The action extra ("waiting", "given" or "received" in the three review cases) is
                // the only difference between them; all share the same list fragment.
                intent.putExtra("action", "waiting");

                isNested = true;
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle extras = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.RATINGS_AND_FEEDBACK_LIST);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.RATINGS_AND_FEEDBACK_LIST;
                }

                break;
            case GIVEN_REVIEWS:

                intent.putExtra("action", "given");
                isNested = true;
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle extras = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.RATINGS_AND_FEEDBACK_LIST);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.RATINGS_AND_FEEDBACK_LIST;
                }

                break;
            case RECEIVED_REVIEWS:

                intent.putExtra("action", "received");
                isNested = true;
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle extras = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.RATINGS_AND_FEEDBACK_LIST);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(extras);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.RATINGS_AND_FEEDBACK_LIST;
                }

                break;

            // Not marked nested, so a country mismatch at the end overrides this case and opens
            // HOME.
            case REGISTRATION_CONFIRMATION:

                Log.d(TAG,"   ---- > REGISTRATION_CONFIRMATION < ----");

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.USER_VALIDATION);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);
                    sFragmentType = FragmentType.LOGIN;
                    
                } else {
                    sFragmentType = FragmentType.USER_VALIDATION;
                }

                // The code comes from the "c" query value; with parseScheme that same value has
                // also been stored as the campaign id.
                if (navRequest.aditionalParameters.size() > 0 && navRequest.aditionalParameters.containsKey("c") && !navRequest.aditionalParameters.getAsString("c").isEmpty()) {
                    intent.putExtra("validation_code", navRequest.aditionalParameters.getAsString("c"));
                }
                break;
            case TRANSACTION_CONFIRMATION:
                String orderNumber = "";
                String validationCodeNumber = "";

                // Order number comes from "n" and validation code from "c"; missing or empty
                // values stay empty strings, and both extras are always added.
                if (navRequest.aditionalParameters.size() > 0) {

                    if (navRequest.aditionalParameters.containsKey("n") && !navRequest.aditionalParameters.getAsString("n").isEmpty()) {
                        orderNumber = navRequest.aditionalParameters.getAsString("n");
                    }

                    if (navRequest.aditionalParameters.containsKey("c") && !navRequest.aditionalParameters.getAsString("c").isEmpty()) {
                        validationCodeNumber = navRequest.aditionalParameters.getAsString("c");
                    }
                }

                intent.putExtra("order_validation_code", validationCodeNumber);
                intent.putExtra("order_number", orderNumber);

                // When logged out the two values are copied into the next-step bundle so the
                // purchase validation screen gets them after login.
                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle args1 = new Bundle();
                    args1.putString("order_validation_code", validationCodeNumber);
                    args1.putString("order_number", orderNumber);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.VALIDATE_PURCHASE);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args1);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.VALIDATE_PURCHASE;
                }

                break;
                
            case SELLER_PAGE:
                sFragmentType = FragmentType.SELLER_SHOP;
                Log.i(TAG, " requestParameters ");
                String sellerPath = "";
                // A single parameter gets a "seller/" prefix, e.g. ["bob"] gives "seller/bob/",
                // while two or more are joined unprefixed.
                int parameterCount = navRequest.requestParameters.length;
                
                //Special case when the seller page is called with a single request parameter
                if (parameterCount == 1) {
                    sellerPath = "seller/";
                }
                
                for (int i = 0; i < parameterCount; i++) {
                    sellerPath += navRequest.requestParameters[i] + "/";
                    
                 }
                Log.i(TAG, " SELLER -> navRequest " + sellerPath);
                
                // The last parameter is used as both the seller screen name and the current offer
                // type.
                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {
                    CustomApplication.INSTANCE.setCurrentOfferType(navRequest.requestParameters[navRequest.requestParameters.length - 1].toString());
                    intent.putExtra("seller_screen_name", navRequest.requestParameters[navRequest.requestParameters.length - 1]);
                    intent.putExtra("seller_shop", true);
                }
                
                break;
                
            case HOMEPAGE_BOX:
                sFragmentType = FragmentType.CATALOG;
                Log.i(TAG, " request parameters ->");
                
                parameterCount = navRequest.requestParameters.length;
                // The first parameter is the catalog URL and the last the offer type; with one
                // parameter they are the same value.
                if (parameterCount > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {
                    CustomApplication.INSTANCE.setCurrentOfferType(navRequest.requestParameters[navRequest.requestParameters.length - 1]);
                    intent.putExtra("show_homepage_box", true);
                    intent.putExtra("catalog_url", navRequest.requestParameters[0]);
                    intent.putExtra("search_query", "");
                    intent.putExtra("from_deep_link", true);
                }
                
                break;
                
            case CAMPAIGN:
                sFragmentType = FragmentType.CAMPAIGN;

                parameterCount = navRequest.requestParameters.length;
                // Reuses parameterCount from the earlier case's declaration; it is reassigned
                // before use, so no stale value carries over.
                if (parameterCount > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {
                    CustomApplication.INSTANCE.setCurrentOfferType(navRequest.requestParameters[navRequest.requestParameters.length - 1]);
                    intent.putExtra("catalog_url", navRequest.requestParameters[0]);
                    intent.putExtra("from_deep_link", true);
                }
                
                
                break;
                
            case MESSAGE_DETAIL:

                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {

                    // A non-numeric thread id is logged and dropped, leaving the intent without
                    // the thread id extra while navigation continues.
                    try {
                        intent.putExtra("message_thread_id", Integer.valueOf(navRequest.requestParameters[0]));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
                
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle args1 = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.MESSAGE_THREAD);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args1);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.MESSAGE_THREAD;
                }
                
                break;
            case ORDER_DETAIL:

                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {

                    try {
                        intent.putExtra("order_number", String.valueOf(navRequest.requestParameters[0]));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
                
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle args1 = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.MY_ORDERS_DETAIL);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args1);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.MY_ORDERS_DETAIL;
                }
                
                break;
            case PROFILE:
                String sellerName = "";
                Tabs requestedTab = Tabs.PRODUCTS_TAB;

                // Tab and seller name extras are added only when some query parameter exists;
                // otherwise the profile opens with none of them.
                if (navRequest.aditionalParameters.size() > 0 ) {

                    if (navRequest.aditionalParameters.containsKey("sn") && !navRequest.aditionalParameters.getAsString("sn").isEmpty()) {
                        sellerName = navRequest.aditionalParameters.getAsString("sn");
                    }

                    // Short codes map to tabs: "flw" following, "fls" followers, "wls" wishlist,
                    // "prd" products, "rws" feedback; any other code keeps PRODUCTS_TAB.
                    if (navRequest.aditionalParameters.containsKey("t") && !navRequest.aditionalParameters.getAsString("t").isEmpty()) {
                        String tabName = navRequest.aditionalParameters.getAsString("t");
                        switch (tabName) {
                            case "flw":
                                requestedTab = Tabs.FOLLOWING_TAB;
                                break;

                            case "fls":
                                requestedTab = Tabs.FOLLOWERS_TAB;
                                break;
                                
                            case "wls":
                                requestedTab = Tabs.WISHLIST_TAB;
                                break;
                                
                            case "prd":
                                requestedTab = Tabs.PRODUCTS_TAB;
                                break;
                                
                            case "rws":
                                requestedTab = Tabs.FEEDBACK_TAB;
                                break;
                        }
                    }

                    // The Tabs constant goes in as a Serializable extra, since Java enums are
                    // Serializable.
                    intent.putExtra("requested_tab", requestedTab);
                    intent.putExtra("seller_screen_name", sellerName);   
                }


                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle args1 = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.USER_PROFILE);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args1);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.USER_PROFILE;
                }
                
                break;
                
            case EDIT_PRODUCT:

                if (navRequest.requestParameters.length > 0 && null != navRequest.requestParameters[0] && !navRequest.requestParameters[0].isEmpty()) {

                    String sku = String.valueOf(navRequest.requestParameters[0]);
                    
                    try {
                        intent.putExtra("sku", sku);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
                
                isNested = true;

                if (CustomApplication.INSTANCE.getCustomerUtils() == null || CustomApplication.INSTANCE.getCustomerUtils().getToken() == null) {
                    Bundle args1 = new Bundle();
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
                	CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(args1);
                    sFragmentType = FragmentType.LOGIN;

                } else {
                    sFragmentType = FragmentType.CREATE_PRODUCT;
                }

                break;
                
            // A version of 0, the default when no "version" parameter is given, means no version
            // condition applies.
            case CLEAR_APP:
                
                int targetVersion = 0;
                
                if (navRequest.aditionalParameters.containsKey("version") && !navRequest.aditionalParameters.getAsString("version").isEmpty()) {
                    targetVersion = Integer.valueOf(navRequest.aditionalParameters.getAsString("version"));
                }
                
                // The logout flag is added even when the data is not cleared and HOME is opened.
                intent.putExtra("logout", true);
                
                // Clearing happens only when the link's country matches the current country's ISO
                // code and, if a version was given, CheckVersion.compareCurrentVersion returns
                // true for it.
                if( !CustomApplication.INSTANCE.getCountry().getCountryIso().equals(navRequest.getCountryCode()) || 
                        (targetVersion != 0 && !CheckVersion.compareCurrentVersion(targetVersion))){
                    
                    sFragmentType = FragmentType.HOME;
                    
                } else {
                    // Data and country are wiped before the intent is returned, so the country
                    // chooser opens next; being nested, it also skips the final country check.
                    CustomApplication.INSTANCE.clearAllInfoAndData();
                    CustomApplication.INSTANCE.clearCountry();
                    isNested = true;
                    sFragmentType = FragmentType.CHOOSE_COUNTRY;
                }
                
                break;
                
            // Request types without a case here, such as those from unknown actions, open HOME.
            default:
                Log.d(TAG, " BUNDLE - Start Deep View -> DEFAULT - redirect to HOME");
                sFragmentType = FragmentType.HOME;
                break;
            }

            Country country = CustomApplication.INSTANCE.getCountry();

            // Skipped when no country is set; otherwise any non-nested link for another country
            // opens HOME instead of its target, though extras already added stay on the intent.
            if (!isNested && null != country && !country.getCountryIso().equals(navRequest.getCountryCode())) {
                sFragmentType = FragmentType.HOME;
                Log.i(TAG, "code1push go home");
            }
        }

        // The extra key is the fully qualified FragmentType name; the receiving activity has to
        // read the same key.
        intent.putExtra("pt.rocket.view.FragmentType", sFragmentType);
        intent.putExtra("deeplink", true);
        
        return intent;
    }
    
    /**
     * Applies catalog-related query values: "sort" becomes a sort-order ordinal on the intent and
     * "view" is saved as a catalog layout preference. Keys match case-insensitively; any other key
     * is ignored.
     */
    private static void parseCatalogAdditionalParams(ContentValues navContentValues, Intent navIntent) {
        ArrayList<Parcelable> filters = new ArrayList<Parcelable>();
        SharedPreferences preferences = null;
        SharedPreferences.Editor preferenceEditor = null;

        for (Map.Entry<String, Object> entry : navContentValues.valueSet()) {
            String key = entry.getKey().toString();
            // Values are stringified, so a ContentValues entry is read as text whatever type it
            // was stored with.
            String value = entry.getValue().toString();

            if (key.equalsIgnoreCase("sort")) {
                navIntent.putExtra("product_sort_order", getSortingOption(value));

            } else if (key.equalsIgnoreCase("view")) {
                // Preferences are opened only when a view key appears, so links without one write
                // nothing.
                preferences = CustomApplication.INSTANCE.getApplicationContext().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
                preferenceEditor = preferences.edit();

                // "list" saves 1 and "grid" saves 2; any other value commits without changing the
                // stored layout.
                if ("list".equals(value)) {
                    preferenceEditor.putInt("catalog_layout", 1);
                } else if ("grid".equals(value)){
                    preferenceEditor.putInt("catalog_layout", 2); 
                }

                // commit writes synchronously before returning, so the layout is saved by the time
                // the intent is delivered.
                preferenceEditor.commit();
            }
        }
        if (!filters.isEmpty()) {
            navIntent.putParcelableArrayListExtra("filter", filters);
        }

    }
    
    /**
     * Returns the ordinal of the ProductsSortConstants whose description equals the given text, or
     * POPULARITY's ordinal when none matches.
     */
    private static int getSortingOption(String sortingDescription) {
        ProductsSortConstants currentSort = ProductsSortConstants.POPULARITY;
        // The loop does not break, so if several constants shared a description the last in
        // declaration order would win.
        for (ProductsSortConstants option : EnumSet.allOf(ProductsSortConstants.class)) {
            if (option.description.equals(sortingDescription)) {
                currentSort = option;
            }
        }
        return currentSort.ordinal();
    }
    
    private static String getCapaignString(String UTMString) {
        //strip the "push_" prefix from the campaign ID
        String result = UTMString;
        
        // Only the first occurrence is removed, e.g. "utm_campaign=push_summer" becomes "summer";
        // strings without the exact prefix come back unchanged.
        if (UTMString.contains("utm_campaign=push_")) {
            result = UTMString.replaceFirst("utm_campaign=push_", "");
        }
        
        return result;
    }
}
