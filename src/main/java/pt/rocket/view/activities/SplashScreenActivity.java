/*
 * Shows a splash screen while the app starts up, then launches the next activity. onCreate calls
 * selectActivity, which picks the next Intent (the main activity or a deep-link target) and then
 * either starts application init, whose results come back through MyInitializationHandler, or
 * requests the available countries. Handler messages and RequestManager callbacks both go to
 * handleSuccessResponse, which switches on EventType and starts the next request in the chain
 * until the forms response launches mNextActivity. Failures go to handleErrorResponse, which shows
 * a no-connection or generic error view whose retry buttons rerun init. The mIsInitializing flag
 * is shared across these methods so that initializeDarwin runs only once at a time.
 */
package pt.rocket.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.ad4screen.sdk.Tag;

import de.akquinet.android.androlog.Log;

import java.lang.ref.WeakReference;

import pt.rocket.framework.Darwin;
import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.AvailableCountriesRequest;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAutoLoginRequest;
import pt.rocket.framework.requests.FormsIndexRequest;
import pt.rocket.framework.requests.MainGetBobSettingsRequest;
import pt.rocket.framework.requests.MainMD5Request;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.ShopSelector;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.database.CountriesTableHelper;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.Country;
import pt.rocket.view.objects.NavigationRequest;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.Ad4PushTracker;
import pt.rocket.view.utils.tracking.DeepLinkManager;
import pt.rocket.view.utils.tracking.TrackingManager;

@Tag(name = "SplashScreenActivity")
public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Passed to CustomApplication.INSTANCE.init; each message it receives is expected to carry a
     * Bundle with an "eventtype" entry and is routed to handleSuccessResponse.
     */
    private final Handler mInitializationHandler = new MyInitializationHandler(this);

    private View mLoadingOverlayView;

    private View mConnectionLostView;

    private View mGenericErrorView;

    /**
     * Delay in milliseconds between a retry click and the new init call, so the loading overlay is
     * on screen first.
     */
    private final int DELAY_MILLIS = 400;

    private Toolbar mToolBar;

    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * activity in memory; if the activity is already gone the message is only logged.
     */
    private static class MyInitializationHandler extends Handler {
        private final WeakReference<Activity> mActivityWeakReference;

        MyInitializationHandler(SplashScreenActivity activity) {
            mActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a Bundle; any other object type fails the cast before the activity
            // is checked.
            Bundle bundle = ((Bundle) msg.obj);

            SplashScreenActivity splashScreenActivity = (SplashScreenActivity) mActivityWeakReference.get();
            if (splashScreenActivity != null) {
                splashScreenActivity.handleSuccessResponse(bundle);
            } else {
                Log.e(TAG, "SplashScreenActivity not set in MyInitializationhandler");
            }
        }
    }

    /**
     * Shared by the no-connection and generic-error retry buttons, so both retry paths behave the
     * same way.
     */
    private final View.OnClickListener mOnReconnectClickListener = new View.OnClickListener() {
        private int numberOfRetries = 0;

        @Override
        public void onClick(View v) {
            showLoading();
            // The overlay is hidden as soon as the init call returns, not when its result arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomApplication.INSTANCE.init(mInitializationHandler);
                    hideLoading();
                }
            }, DELAY_MILLIS);
            numberOfRetries++;
        }
    };

    /**
     * Callback for every request started in this activity; both outcomes go to the same handlers
     * used for handler messages.
     */
    private final IResponseCallback mResponseCallback = new IResponseCallback() {

        @Override
        public void onRequestError(BaseRequest baseRequest) {
            handleErrorResponse(baseRequest);
        }

        @Override
        public void onRequestComplete(BaseRequest baseRequest) {
            handleSuccessResponse(baseRequest);
        }
    };

    /**
     * Intent launched at the end of the init chain or when the country chooser is needed;
     * selectActivity sets it, and processAvailableCountries creates a main-activity intent if it
     * is still null.
     */
    private Intent mNextActivity;

    /**
     * Holds the launching intent for selectActivity; the organic path clears it to null.
     */
    private Intent mIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated layout uses the country
        // theme.
        setupCountryTheme();

        mIntent = getIntent();

        Log.i("TAG", " LAUNCHING SPLASH SCREEN ONCREATE");

        ViewUtils.setOrientationForHandsetDevices(this);


        //print payload log
        Bundle extras = mIntent.getExtras();
        // Logs every key and value of the push payload bundle, if the launch intent has one.
        if(null!=extras){
            Bundle bundle = mIntent.getExtras();
            Log.d(TAG, "DEEP LINK [splash] - " + "com.ad4screen.sdk.extra.GCM_PAYLOAD" + " ---> " + bundle.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD"));
            if(bundle.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD")!= null){
                Bundle extraPayload = bundle.getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD");
                for (String key : extraPayload.keySet()) {
                    Log.d(TAG, "DEEP LINK [splash] - " + "com.ad4screen.sdk.extra.GCM_PAYLOAD" + " ---> key[" + key + "] " + "value =" + extraPayload.get(key));
                }
            }
        }
        Log.i(TAG, "code1kaymu : onCreate");
        setContentView(R.layout.splash_screen_layout);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolBar);

        // The campaign source is reset to empty on each splash launch.
        CustomApplication.INSTANCE.setCampaignSource("");

        // Deep linking start
        selectActivity();

        // Views are looked up after selectActivity has already started requests; showLoading,
        // hideLoading and the error-view methods call findViewById themselves when a field is
        // still null.
        mLoadingOverlayView = findViewById(R.id.loading_overlay);

        mConnectionLostView = findViewById(R.id.connection_lost_view);
        Button reconnectButton = (Button) findViewById(R.id.no_connection_tryagain);
        reconnectButton.setOnClickListener(mOnReconnectClickListener);

        mGenericErrorView = findViewById(R.id.generic_error_view);

        // setup generic error view
        Button genericErrorViewButton = (Button) (findViewById(R.id.generic_error_view_layout_try_again_button));
        genericErrorViewButton.setOnClickListener(mOnReconnectClickListener);

        // The title is set on the action bar while it is hidden; showNoConnectionInfo later clears
        // it.
        final String toolbarTitle = String.format(getString(R.string.STRING_HOME), getString(R.string.shopname));

        // Hide the tool bar
        if (null != mToolBar && getSupportActionBar() != null) {
            mToolBar.setVisibility(View.GONE);
            getSupportActionBar().setTitle(toolbarTitle);
            getSupportActionBar().hide();
        }

        // The mere presence of the "app_install" key marks the install event as sent; its stored
        // value of false is never read, since only contains() is checked. commit writes
        // synchronously.
        SharedPreferences preferences = getApplication().getSharedPreferences("kaymu_prefs", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (!preferences.contains("app_install")) {
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_INSTALL, null);
            editor.putBoolean("app_install", false);
            editor.commit();
        }

        Log.i(TAG, "code1adjust is APP_LAUNCH ");
        // Tracked on every onCreate, unlike the one-time install event above.
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_LAUNCH, null);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, " ON PAUSE");
        super.onPause();
        // Paired with the startActivity call in onResume.
        Ad4PushTracker.stopActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "Ad4PSUH" + " -> " + "ON NEW INTENT" + " : " + intent);
        // Only replaces the intent returned by getIntent(); selectActivity is not run again, and
        // mIntent still holds the original intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TAG", " LAUNCHING SPLASH SCREEN ONRESUME");

        // Paired with the stopActivity call in onPause.
        Ad4PushTracker.startActivity(this);
    }

    /**
     * Chooses the next activity and starts initialisation. With a pending deep link, the target
     * comes from DeepLinkManager and the launch method is "Push". A stored country then goes
     * straight to init; without one, the available countries are requested. With no deep link, the
     * launch method is "Organic", the main activity is the target and init starts directly.
     */
    void selectActivity() {

        if (mIntent != null) {
            Uri uri = mIntent.getData();
            if (uri != null) {

                NavigationRequest parsedDeepLink;
                // Only a scheme of "http" (in any case) goes to the website URL parser; every
                // other scheme, including "https", goes to parseScheme.
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("http")) {
                    parsedDeepLink = DeepLinkManager.parseKaymuDotComUrl(uri.toString());
                } else {
                    parsedDeepLink = DeepLinkManager.parseScheme(uri.toString());
                }

                if (parsedDeepLink != null && parsedDeepLink.requestType != null) {
                    getResources();
                }
            }
        }

        String mLaunchMethod;

        if (DeepLinkManager.hasDeepLinkPending(getIntent())) {
            SharedPreferences preferences = getApplication().getSharedPreferences("kaymu_prefs", android.content.Context.MODE_PRIVATE);
            String countryIso = preferences.getString("country_iso", null);
            String countryUrl = preferences.getString("country_url", null);

            mNavigationRequest = CustomApplication.INSTANCE.getDeepLinkRequest();

            mNextActivity = DeepLinkManager.getDeepLinkIntent(this);

            getResources();
            mLaunchMethod = "Push";

            // Both stored values must be non-null and non-empty; for example, an iso of "xx" with
            // an empty url falls to the countries request.
            if (countryIso != null && 0 < countryIso.length() && countryUrl != null && 0 < countryUrl.length()) {
                CustomApplication.INSTANCE.init(mInitializationHandler);
            } else {
                // Marks external-URI deep links so the countries response selects the country
                // named in the link instead of using the stored one.
                if (mNavigationRequest != null && mNavigationRequest.getDeepLinkType().equals(DeepLinkManager.DeepLinkType.EXTERNAL_URI)) {
                    mInitCountryFromExternalURI = true;
                }
                BaseRequest request = new AvailableCountriesRequest();
                RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
            }

            // Removes the push payload from the launching intent once the deep link has been
            // handled.
            getIntent().removeExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD");
        } else {
            // This is not deep linking
            getResources();
            mLaunchMethod = "Organic";

            mNextActivity = new Intent(getApplicationContext(), MainFragmentActivity.class);

            // Cleared only on the organic path; the deep-link path leaves mIntent set.
            this.mIntent = null;

            CustomApplication.INSTANCE.init(mInitializationHandler);
        }

        // Recorded for both paths, after the branch has chosen the value.
        CustomApplication.INSTANCE.setLaunchMethod(mLaunchMethod);
    }

    /**
     * Set in selectActivity for deep links, then consumed and cleared by the
     * GET_AVAILABLE_COUNTRIES response together with mInitCountryFromExternalURI.
     */
    private NavigationRequest mNavigationRequest;
    private boolean mInitCountryFromExternalURI = false;

    /**
     * Shows the connection-lost view and brings back the toolbar with its title cleared.
     */
    void showNoConnectionInfo() {
        if(mConnectionLostView == null){
            mConnectionLostView = findViewById(R.id.connection_lost_view);
        }
        mConnectionLostView.setVisibility(View.VISIBLE);

        if (null != mToolBar && getSupportActionBar() != null) {
            mToolBar.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(null);
            getSupportActionBar().show();
        }
    }

    /**
     * Unlike showNoConnectionInfo, this leaves the toolbar title as it was.
     */
    void showGenericErrorView() {
        if(mGenericErrorView == null){
            mGenericErrorView = findViewById(R.id.generic_error_view);
        }
        mGenericErrorView.setVisibility(View.VISIBLE);
        if (null != mToolBar && getSupportActionBar() != null) {
            mToolBar.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    /**
     * Entry point for handler messages, which carry only a result Bundle.
     */
    private void handleSuccessResponse(Bundle result) {
        handleSuccessResponse(null, result);
    }

    /**
     * Entry point for request callbacks, which carry the request itself.
     */
    private void handleSuccessResponse(BaseRequest baseRequest) {
        handleSuccessResponse(baseRequest, null);
    }

    /**
     * Takes the response bundle and event type from the request when one is given; otherwise reads
     * the event type from the bundle's "eventtype" entry, so at least one argument must be
     * non-null.
     */
    private void handleSuccessResponse(BaseRequest baseRequest, Bundle result) {
        Log.i(TAG, "on handleSuccessResponse");
        EventType eventType;
        Bundle countries = null;
        Country country;

        SharedPreferences preferences = getApplication().getSharedPreferences("kaymu_prefs", android.content.Context.MODE_PRIVATE);
        String countryIso = preferences.getString("country_iso", null);
        String countryUrl = preferences.getString("country_url", null);

        if (baseRequest != null) {
            result = baseRequest.getResponseBundle();
            eventType = baseRequest.getEventType();
        } else {
            eventType = (EventType) result.getSerializable("eventtype");
        }


        switch (eventType) {

            case INITIALIZE:
                // The bundle's "response" parcelable is only tested for null: if it is missing,
                // the countries are fetched with the same bundle as parameters; otherwise the
                // stored country decides the next step.
                countries = result.getParcelable("response");
                if (null == countries) {
                    AvailableCountriesRequest request = new AvailableCountriesRequest();
                    RequestManager.newRequest(request).setParameters(result).setCallback(mResponseCallback).execute();
                } else {
                    processAvailableCountries(countryIso, countryUrl);
                }
                break;
            case GET_AVAILABLE_COUNTRIES:
                // A deep link from an external URI picks its country from the link; the flag and
                // request are then cleared so later country responses take the normal path.
                if (mInitCountryFromExternalURI && mNavigationRequest != null) {
                    executeCountrySelectionForDeeplinking(mNavigationRequest);
                    mInitCountryFromExternalURI = false;
                    mNavigationRequest = null;
                } else {
                    processAvailableCountries(countryIso, countryUrl);
                }
                break;
            case GET_API_INFO:
                Log.i("REDIRECT", "GET_API_INFO "+ countryIso);
                // The settings request is keyed by the country iso read from preferences at the
                // start of this method.
                Bundle bundle = new Bundle();
                bundle.putString("country_iso", countryIso);
                RequestManager.newRequest(new MainGetBobSettingsRequest())
                        .setParameters(bundle).setCallback(mResponseCallback).execute();
                break;
            case GET_BOB_SETTINGS_EVENT:

                // Requests expose the parsed Country directly, while handler bundles carry it
                // under "response".
                if (baseRequest != null) {
                    country = (Country) baseRequest.getResponse();
                } else {
                    country = (Country) result.getParcelable("response");
                }
                processBobSettings(country);
                break;
            case INIT_FORMS:
                processInitForms();
                break;
            case AUTO_LOGIN_EVENT:
                processAutoLogin();
                break;
            default:
                break;
        }
    }

    /**
     * A stored country with a non-empty iso and url goes to initializeDarwin; otherwise the main
     * activity opens with the "open_choose_country" flag so the user picks a country.
     */
    private void processAvailableCountries(String countryIso, String countryUrl) {
        if (countryIso != null && 0 < countryIso.length() && countryUrl != null && 0 < countryUrl.length()) {
            initializeDarwin(countryIso, countryUrl);
        } else {
            if (mNextActivity == null) {
                mNextActivity = new Intent(getApplicationContext(), MainFragmentActivity.class);
            }
            mNextActivity.putExtra("open_choose_country", true);
            startActivity(mNextActivity);
        }
    }

    /**
     * With a country, it is stored on the application and used to set up currency formatting and
     * the locale configuration before the forms request starts. A null country sends the user to
     * the country chooser, which relies on mNextActivity having been set by selectActivity.
     */
    private void processBobSettings(Country country) {
        if (country != null) {
            CustomApplication.INSTANCE.setCountry(country);

            CurrencyFormatter.initialize(getApplicationContext(), country);
            // And now we go ahead with Init Forms
            Darwin.updateConfiguration(getApplicationContext(), country.getLocale());
            BaseRequest request = new FormsIndexRequest();
            RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
        }
        else{
            mNextActivity.putExtra("open_choose_country", true);

            startActivity(mNextActivity);
        }
    }

    private void processInitForms() {
        // Cleared here and on init request errors, so initializeDarwin is blocked from running again
        // until forms finish loading or a request fails.
        mIsInitializing = false;
        // Final step of the init chain: launches whichever intent selectActivity or a later step
        // prepared.
        startActivity(mNextActivity);
    }

    /**
     * Marks the customer as logged in and sends an auto-login launch event with the customer's id,
     * name, order count and gender; it does not advance the init chain.
     */
    private void processAutoLogin() {
        Bundle values = new Bundle();

        CustomApplication.INSTANCE.setLoggedIn(true);

        getResources();
        values.putString("category", "MyAccount");
        getResources();
        values.putString("action", "AutoLoginSuccess");
        values.putString("label", CustomApplication.CUSTOMER.getIdAsString());
        values.putString("user_id", CustomApplication.CUSTOMER.getIdAsString());
        values.putString("screen_name", CustomApplication.CUSTOMER.getScreenName());
        values.putInt("number_of_purchases", CustomApplication.CUSTOMER.getTotalOrders());
        values.putString("gender", CustomApplication.CUSTOMER.getGender().name());

        TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_LAUNCH_WITH_AUTOLOGIN, values);
    }

    /**
     * Fetches the right countries configuration from DB with deep linking info.
     */
    public void executeCountrySelectionForDeeplinking(final NavigationRequest navigationRequest) {
        // Looks up the deep link's country code in the local countries table. The values are
        // passed to initializeDarwin directly, because the preference edits are only committed
        // after that call returns.
        final Country country = CountriesTableHelper.getCountry(navigationRequest.getCountryCode(), true);

        if (country != null) {
            String countryIso = country.getCountryIso();
            String countryUrl = country.getUrl();
            SharedPreferences preferences = getApplication().getSharedPreferences("kaymu_prefs", android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("country_iso", countryIso);
            editor.putString("country_url", countryUrl);
            initializeDarwin(countryIso, countryUrl);

            // Switching country through a deep link resets these five tip flags to false.
            editor.putBoolean("home_tips_key_2", false);
            editor.putBoolean("catalog_tips_key_3", false);
            editor.putBoolean("product_tips_key_3", false);
            editor.putBoolean("messages_tips_key_2", false);
            editor.putBoolean("listing_creation_tips_key_2", false);

            editor.commit();

        } else {
            // An unknown country code falls back to the country chooser.
            processAvailableCountries(null, null);
        }
    }

    private boolean mIsInitializing = false;

    public void initializeDarwin(String countryIso, String countryUrl) {
        // Guards against starting init twice, for example when both the handler and a country
        // response arrive; the guard is released in processInitForms or on an init request error.
        if (!mIsInitializing) {
            mIsInitializing = true;
            // Runs only when no init is in progress.
            Darwin.initialize(getApplicationContext(), countryIso, "", countryUrl);

            // Tracks the choose-country screen with the country code and the device brand as
            // "store".
            Bundle bundle = new Bundle();
            bundle.putString("country_code", countryIso);
            bundle.putString("store", Build.BRAND);
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.CHOOSE_COUNTRY, bundle);

            // Only ever sets the RTL flag to true; a locale that is not RTL leaves the previous
            // value in place.
            if (null != ShopSelector.sLocale && ViewUtils.isRTL(ShopSelector.sLocale)) {
                CustomApplication.INSTANCE.setRTL(true);
            }
            BaseRequest request = new MainMD5Request();
            RequestManager.newRequest(request).setRequestPriority(0)
                    .setCallback(mResponseCallback).execute();

            //only autologin if not logged in and token exists
            if (!CustomApplication.INSTANCE.isLoggedIn()
                    && CustomApplication.INSTANCE.getCustomerUtils() != null && CustomApplication.INSTANCE.getCustomerUtils().getToken() != null) {
                request = new CustomerAutoLoginRequest();
                RequestManager.newRequest(request).setCallback(mResponseCallback).execute();
            }
        }
    }

    private void handleErrorResponse(BaseRequest baseRequest) {
        handleErrorResponse(baseRequest, null);
    }

    /**
     * Clears the init guard for every failure except auto-login, then sends network errors to
     * processNetworkError. A failed forms request still launches the next activity; any other
     * failure shows the generic error view. The loading overlay is hidden first in every case.
     */
    private void handleErrorResponse(BaseRequest baseRequest, Bundle result) {
        hideLoading();
        Log.i(TAG, "codeerror");
        EventType eventType;
        ErrorCode errorCode;

        if (baseRequest != null) {
            result = baseRequest.getResponseBundle();
            eventType = baseRequest.getEventType();
        } else {
            eventType = (EventType) result.getSerializable("eventtype");
        }
        // Auto-login runs beside the init chain and does not end it.
        if (eventType != EventType.AUTO_LOGIN_EVENT) {
            mIsInitializing = false;
        }

        // The error code is read from the same bundle as the event type, under "error".
        errorCode = (ErrorCode) result.getSerializable("error");
        Log.i("COUNTRY_COM", "SPLASH SCREEN errorCode " + errorCode);


        if (errorCode.isNetworkError()) {
            processNetworkError(baseRequest, result);
            return;
        }

        switch (eventType) {
            case INIT_FORMS:
                startActivity(mNextActivity);
                Log.i(TAG, "---- FINISH SPLASH 6 !!!!! ");
                break;
            default:
                showGenericErrorView();
                break;
        }
    }

    /**
     * Maps network error codes to screens. No network or a failed connection shows the
     * connection-lost view. Maintenance shows the generic error unless the forms request failed,
     * in which case the next activity still opens. No selected country either reinitialises from
     * the stored country or requests the country list.
     */
    private void processNetworkError(BaseRequest baseRequest, Bundle result) {
        EventType eventType;
        if (baseRequest != null) {
            result = baseRequest.getResponseBundle();
            eventType = baseRequest.getEventType();
        } else {
            eventType = (EventType) result.getSerializable("eventtype");
        }
        ErrorCode errorCode = (ErrorCode) result.getSerializable("error");

        switch (errorCode) {
            case NO_NETWORK:
            case CONNECT_ERROR:
                showNoConnectionInfo();
                break;
            case SERVER_IN_MAINTENANCE:
                switch (eventType) {
                    case INIT_FORMS:
                        startActivity(mNextActivity);
                        Log.i(TAG, "---- FINISH SPLASH 5 !!!!! ");
                        break;
                    default:
                        showGenericErrorView();
                        break;
                }
                break;
            case NO_COUNTRY_SELECTED:
                if (!CustomApplication.INSTANCE.getCountryIsoFromPrefs().equals("")) {
                    Log.i("COUNTRY_COM", "SPLASH SCREEN resetCountryFromPrefs " + CustomApplication.INSTANCE.getCountryIsoFromPrefs());
                    CustomApplication.INSTANCE.resetCountryFromPrefs();
                    // The caller has already cleared mIsInitializing for this event type, so this
                    // initializeDarwin call is not blocked by the guard.
                    initializeDarwin(CustomApplication.INSTANCE.getCountry().getCountryIso(), CustomApplication.INSTANCE.getCountry().getUrl());
                } else {
                    Log.i("COUNTRY_COM", "SPLASH SCREEN sendRequest for countries ");
                    AvailableCountriesRequest request = new AvailableCountriesRequest();
                    // Passes the failing response bundle on as the countries request's parameters.
                    RequestManager.newRequest(request).setParameters(result).setCallback(mResponseCallback).execute();
                }
                break;
            case REQUEST_ERROR:
                showGenericErrorView();
                break;
            default:
                showGenericErrorView();
        }
    }

    /**
     * Gives the overlay a translucent white background and brings it to the front so it covers any
     * error view that is showing.
     */
    void showLoading() {
        if(mLoadingOverlayView == null){
            mLoadingOverlayView = findViewById(R.id.loading_overlay);
        }
        mLoadingOverlayView.setBackgroundResource(R.color.white_85ffffff);
        mLoadingOverlayView.setVisibility(View.VISIBLE);
        mLoadingOverlayView.bringToFront();
    }

    void hideLoading() {
        if (mLoadingOverlayView == null) {
            mLoadingOverlayView = findViewById(R.id.loading_overlay);
        }
        mLoadingOverlayView.setVisibility(View.GONE);
    }

    /**
     * Theme 0 selects green, 1 selects orange and any other value the default theme; with no
     * country set, setTheme is not called and the manifest theme stays.
     */
    private void setupCountryTheme() {
        if (CustomApplication.INSTANCE.getCountry() != null) {

            switch (CustomApplication.INSTANCE.getCountry().getCountryTheme()) {

                case 0:
                    setTheme(R.style.AppGreenTheme);
                    break;

                case 1:
                    setTheme(R.style.AppOrangeTheme);
                    break;

                default:
                    setTheme(R.style.AppTheme);
                    break;

            }
        }
    }

}
