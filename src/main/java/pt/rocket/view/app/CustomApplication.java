/*
 * Application object that starts the app's process-wide services and holds state shared across
 * screens. onApplicationCreate copies any build-preset country into the preferences file and loads
 * the country ISO and language from it. It then sets the locale and fonts, binds the remote
 * service, registers trackers, SDKs and activity callbacks, and finally points REST requests at
 * the stored country's URL. init(Handler) runs a one-time data cleanup and reports through
 * handleEvent, which holds a successful initialization back until mConnection reports the service
 * connected. Country, login, registration, form and campaign state live in instance fields, often
 * mirrored in the same preferences file, while static fields and INSTANCE serve callers that have
 * no Context.
 */
package pt.rocket.view.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;

import com.ad4screen.sdk.A4SApplication;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.MetricCategory;
import com.newrelic.agent.android.instrumentation.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

import de.akquinet.android.androlog.Log;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TimeZone;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.requests.CreateProductCategoriesRequest;
import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.responses.VersionInfo;
import pt.rocket.framework.service.IRemoteService;
import pt.rocket.framework.service.IRemoteServiceCallback;
import pt.rocket.framework.service.RemoteService;
import pt.rocket.framework.utils.AppInfo;
import pt.rocket.framework.utils.CustomerUtils;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.ShopSelector;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.createproduct.utils.DraftProductItemHelper;
import pt.rocket.view.database.BrandsSectionsTableHelper;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.database.CountriesTableHelper;
import pt.rocket.view.database.CreateProductCategoriesTableHelper;
import pt.rocket.view.database.DarwinDatabaseHelper;
import pt.rocket.view.database.DealsTableHelper;
import pt.rocket.view.database.LanguagesTableHelper;
import pt.rocket.view.database.LastViewedTableHelper;
import pt.rocket.view.database.PromoSectionsTableHelper;
import pt.rocket.view.database.SearchSuggestionsTableHelper;
import pt.rocket.view.database.SectionsTablesHelper;
import pt.rocket.view.database.TeasersTableHelper;
import pt.rocket.view.forms.FormData;
import pt.rocket.view.fragments.facebook.FacebookUtils;
import pt.rocket.view.objects.Country;
import pt.rocket.view.objects.Customer;
import pt.rocket.view.objects.NavigationRequest;
import pt.rocket.view.objects.RegistrationStepSupport;
import pt.rocket.view.utils.BitmapLruCache;
import pt.rocket.view.utils.CheckVersion;
import pt.rocket.view.utils.FontLoader;
import pt.rocket.view.utils.LocationUtils;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ServiceSingleton;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.Ad4PushTracker;
import pt.rocket.view.utils.tracking.AdjustTracker;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Android app level class. Will hold all the variables and have all of the methods the app will
 * need.
 */
public class CustomApplication extends A4SApplication {

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
     * posts it.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Assigned in onApplicationCreate through setInstance and null before that. Static helpers
     * that dereference it, such as isUserLoggedInByFacebook, therefore need the application to
     * have been created first.
     */
    public static CustomApplication INSTANCE = null;
    /**
     * Created once in onApplicationCreate; getBitmapCache returns null if it is called before
     * that.
     */
    private static BitmapLruCache sBitmapLruCache = null;
    private static final String TAG = CustomApplication.class.getSimpleName();

    /**
     * Cache for getDeviceModel, where the empty string means the model has not been computed yet.
     */
    private static String sDeviceModel = "";

    /**
     * Starts at -1 until a position is stored, either through setCurrentSelectedAddressPosition or
     * by writing this public field directly.
     */
    public static int sCurrentAddressPosition = -1;

    public static boolean sAddressAdded = false;

    /**
     * Starts at -1 until setCurrentSelectedPaymentPosition stores a position.
     */
    private static int sCurrentSelectePaymentPosition = -1;
    public static Customer CUSTOMER = null;
    private static String sGpsLocationValue;
    private GoogleSignInAccount mTempGoogleAccount;
    private static boolean mFromRotation = false;

    /**
     * Static, so one value is shared by every caller even though it is read and written through
     * instance methods.
     */
    private static long mLastBobExecution = 0;

    private RegistrationStepSupport mRegistrationStepSupport;

    private static String sCurrentProductUrl = "";

    private static int mCurrentTeaserHeight = 0;

    // two weeks in milliseconds
    private static long sTwoWeeksMillis = 14 * 24 * 60 * 60 * 1000L;

    // keep instance variables so we don't read shared prefs every time
    private String mCurrentCountryIso;
    /**
     * Lazy cache of the "country_language" preference. A null value makes
     * getCurrentCountryLanguage read the preference again, while an empty string is returned as it
     * is.
     */
    private String mCurrentCountryLanguage;

    private VersionInfo mVersionInfo;
    /**
     * Loaded lazily by getCountry and replaced by setCountry or clearCountry; isCartEnabled reads
     * it directly, without loading.
     */
    private Country mCurrentCountry;
    /**
     * Built lazily by getCustomerUtils and dropped by clearCountry, so the next call creates a
     * fresh instance.
     */
    private CustomerUtils mCustomerUtils;

    boolean mIsExecutingExternalComponent = false;
    boolean mIsRtl = false;

    private boolean mLoggedIn = false;

    private String mMabayaToken = "";

    private boolean mFunctionalTests = false;

    private BaseActivity mCurrentActivity = null;

    public static String getCurrentProductUrl() {
        return sCurrentProductUrl;
    }

    public static void setCurrentProductUrl(String productUrl) {
        sCurrentProductUrl = productUrl;
    }

    public static int getCurrentTeaserHeight() {
        return mCurrentTeaserHeight;
    }

    public static void setCurrentTeaserHeight(int teaserHeight) {
        mCurrentTeaserHeight = teaserHeight;
    }

    public boolean isFunctionalTests() {
        return mFunctionalTests;
    }

    private Context mThemeContext;

    public Context getThemeContext() {
        return mThemeContext;
    }

    public void setThemeContext(Context themeContext) {
        this.mThemeContext = themeContext;
    }

    public String getMabayaToken() {
        // Reads the preference again on every call and overwrites the cached field, so the field
        // only mirrors the last stored value; the result is the empty string when nothing was ever
        // stored.
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        mMabayaToken = prefs.getString("mabaya_token", "");
        return mMabayaToken;
    }

    public void setMabayaToken(String token) {
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        // A missing date reads as 0, so the first token ever passed is stored, since the current
        // time is far more than two weeks past the epoch.
        long tokenDate = prefs.getLong("mabaya_date", 0);
        long currentTime = System.currentTimeMillis();
        // Stores a new token only when more than two weeks (14*24*60*60*1000 = 1,209,600,000 ms)
        // have passed since the last one. For example, a call one day after the last store is
        // ignored and the previously hashed value stays in place.
        if ((currentTime - tokenDate) > sTwoWeeksMillis) {
            SharedPreferences.Editor editor = prefs.edit();
            // What is kept and later returned by the getter is Utils.uniqueMD5 of the argument,
            // not the argument itself.
            mMabayaToken = Utils.uniqueMD5(token);
            editor.putString("mabaya_token", mMabayaToken);
            editor.putLong("mabaya_date", currentTime);
            // commit writes synchronously on the calling thread, so the value and its date are on
            // disk before the method returns.
            editor.commit();
        }

    }

    public boolean isRefreshPage() {
        return mRefreshPagin;
    }

    public void setRefreshPage(boolean mRefreshPage) {
        mRefreshPagin = mRefreshPage;
    }

    /**
     * Backing field for isRefreshPage and setRefreshPage.
     */
    private boolean mRefreshPagin = false;


    public static boolean isAddressAdded() {
        return sAddressAdded;
    }

    /**
     * Set whether an address was added.
     */
    public static void setAddressAdded(boolean isAdded) {
        sAddressAdded = isAdded;
    }

    public static void setCustomer(Customer customer) {
        CUSTOMER = customer;
    }

    /**
     * Set the application instance.
     */
    private static void setInstance(CustomApplication app) {
        INSTANCE = app;
    }

    /**
     * Set the current set customer gps location and update the tracker geolocation.
     */
    public static void setGpsLocation(String location, Location locationObj) {
        sGpsLocationValue = location;
        // Besides caching the text form, this forwards the Location object to the push tracker
        // from TrackingManager, which must already be registered (initTrackers does this during
        // onApplicationCreate).
        TrackingManager.getAd4PushTracker().updateGeolocation(locationObj);
    }

    public static String getGpsLocation() {
        return sGpsLocationValue;
    }

    /**
     * Reference to the bitmap cache.
     *
     * @return bitmap cache.
     */
    public static BitmapLruCache getBitmapCache() {
        return sBitmapLruCache;
    }

    /**
     * Get the current selected address position in the customer address list.
     */
    public static int getCurrentSelectedAddressPosition() {
        return sCurrentAddressPosition;
    }

    /**
     * Set the current selected address position.
     */
    public static void setCurrentSelectedAddressPosition(int position) {
        sCurrentAddressPosition = position;
    }

    /**
     * Get the current selected payment position.
     */
    public static int getCurrentSelectedPaymentPosition() {
        return sCurrentSelectePaymentPosition;
    }

    /**
     * Set current payment method selected id;
     */
    public static void setCurrentSelectedPaymentPosition(int position) {
        sCurrentSelectePaymentPosition = position;
    }

    private static String sCurrentProfileName;

    public static void setCurrentlyVisitedProfileName(String sellerName) {
        sCurrentProfileName = sellerName;
    }

    public static String getCurrentlyVisitedProfileName() {
        return sCurrentProfileName;
    }

    @Trace(category = MetricCategory.NETWORK)
    @Override
    public void onApplicationCreate() {

        Log.i(TAG, "code1mCallback onApplicationCreate");

        // The preferences file opened here is the same one that the country getters and getCountry
        // read later in this method.
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        // saving the build's preset country iso and language, if any
        if (!getResources().getString(R.string.country_iso).isEmpty() && !getResources().getString(R.string.country_language).isEmpty()) {
            editor.putString("country_iso", getResources().getString(R.string.country_iso));
            editor.putString("country_language", getResources().getString(R.string.country_language));
            editor.putString("country_url", getResources().getString(R.string.country_server));
            editor.commit();
        }

        Log.i(TAG, "code1kaymu : onCreate");
        // These values may be null when no country has been chosen yet; the getters then fall back
        // to reading the same preference keys again.
        setCurrentCountryIso(prefs.getString("country_iso", null));

        setCurrentCountryLanguage(prefs.getString("country_language", null));
        // Locale and fonts are changed only when a language is known; otherwise the device
        // configuration stays as it is.
        if (getCurrentCountryLanguage() != null) {
            ShopSelector.updateConfiguration("CustomApplication", getApplicationContext(), getCurrentCountryLanguage());
            fontFix();
        }
        // Runs even when the language is null, so ShopSelector receives whatever value the getter
        // produced.
        ShopSelector.resetConfiguration(this, getCurrentCountryLanguage());

        // Binding starts here, but the connection arrives later on mConnection, which is why a
        // successful init result may have to wait in handleEvent.
        doBindService();
        // Preinstall first-run bookkeeping happens before the rest of the setup and relies only on
        // preferences, the package manager and telephony.
        handleLaunch();
        Log.init(this.getApplicationContext());
        Log.d(TAG, "onCreate");
        // INSTANCE must be set before RocketImageLoader.init receives it and before the country
        // lookup below dereferences it.
        setInstance(this);
        CheckVersion.init(getApplicationContext());
        DarwinDatabaseHelper.init(getApplicationContext());
        RocketImageLoader.init(INSTANCE);
        sBitmapLruCache = new BitmapLruCache();

        Log.i(TAG, "code1kaymu initializing trackers...");
        initTrackers();
        // Replaces the map from the field initializer with a fresh, empty registry.
        setFormDataRegistry(new HashMap<String, FormData>());
        initNewRelic();
        Fabric.with(this, new Crashlytics());
        registerActivityCallbacks();
        initLocationUtils();

        setupAdjust();
        setupFacebook();


        // Requests are pointed at the stored country only when getCountry can load a country from
        // the stored ISO and that country's URL is non-empty; otherwise the host is left unchanged
        // here.
        if (INSTANCE.getCountry() != null && !INSTANCE.getCountry().getUrl().isEmpty()) {
            RestContract.setRequestHost(INSTANCE.getCountry().getUrl());
        }


        // The base class's onApplicationCreate runs last, after all of the setup above.
        super.onApplicationCreate();


    }


    @Override
    public void onApplicationTerminate() {
        super.onApplicationTerminate();
        Log.i(TAG, "code1kaymu onApplicationTerminate");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install has to run right after the base context is attached, before classes
        // from secondary dex files are loaded.
        super.attachBaseContext(base);
        try {
            MultiDex.install(this);
        } catch (RuntimeException exception) {
            boolean robolectric;
            try {
                // Multidex.install also throws RuntimeException if running unit test using Robolectric.
                // To handle this case, we check if it is being run using Robolectric. If it is the case, we do nothing and continue.
                robolectric = Class.forName("org.robolectric.Robolectric") != null;
            } catch (ClassNotFoundException notFoundException) {
                robolectric = false;
            }

            if (!robolectric) {
                // Robolectric not detected. Rethrow exception
                throw exception;
            }
        }
    }

    @SuppressLint("NewApi")
    private void registerActivityCallbacks() {
        // The callbacks are registered on the application, so they observe every activity in this
        // process.
        registerActivityLifecycleCallbacks(new CustomActivityLifeCycleCallbacks());
    }

    /**
     * Initialize any necessary component.<p>
     * Return the response using the Handler.
     *
     * @param _handler to notify about the result of this initialization.
     */
    public synchronized void init(Handler _handler) {
        Log.d(TAG, "Starting initialisation phase");
        Log.i(TAG, "code1kaymu : on init");


        // AppInfo is initialized before anything else in the initialization phase.
        AppInfo.init(this);


        // One-time cleanup of data left by an older app version:
        // clear the preferences, reset the database and remove the drafts.
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        // The cleanup runs once: it needs the flag to be unset and CheckVersion.compareVersion to
        // return 0 for the given package and version "3.1".
        boolean jumiaMarketCleaned = prefs.getBoolean("jumia_market_cleaned", false);

        if (!jumiaMarketCleaned && 0 == CheckVersion.compareVersion(getApplicationContext(), "com.kaymu.android", "3.1")) {
            SharedPreferences.Editor editPreferences = prefs.edit();

            // SharedPreferences.Editor applies clear() before the puts when it commits, whatever
            // the call order, so the flag written next survives the wipe and blocks any repeat.
            editPreferences.clear();
            editPreferences.putBoolean("jumia_market_cleaned", true);

            editPreferences.commit();

            // reset is handed the helper's own database, obtained through getReadableDatabase.
            SQLiteDatabase darwinDB = DarwinDatabaseHelper.getInstance().getReadableDatabase();

            DarwinDatabaseHelper.getInstance().reset(darwinDB);

            DraftProductItemHelper.deleteAllDrafts();
        }

        // This path only ever reports NO_ERROR, so handleEvent parks the result whenever the
        // service is not yet available.
        final ErrorCode result = ErrorCode.NO_ERROR;
        handleEvent(result, EventType.INITIALIZE, _handler);

    }

    /**
     * Set if the system has been change to RTL.
     */
    public void setRTL(Boolean value) {
        // The boxed argument is unboxed into the field, so passing null throws a
        // NullPointerException.
        mIsRtl = value;
    }

    /**
     * Get the information if the system is in RTL.
     */
    public Boolean isRTL() {
        return mIsRtl;
    }

    /**
     * Register the automatic trackers.
     */
    private void initTrackers() {

        // Two trackers are registered at start; the Adjust tracker is added later through
        // startAdjustTracker because it needs an Activity.
        TrackingManager.registerTracker(GTMTracker.getInstance());
        TrackingManager.registerTracker(new Ad4PushTracker(this));
    }

    /**
     * Registers the adjust tracker if it is not registered yet.
     *
     * @param actvivity the activity used by the tracker.
     */
    public static void startAdjustTracker(Activity actvivity) {
        // The registration check keeps repeated calls, one from each activity, from adding a
        // second Adjust tracker.
        if (!TrackingManager.isAdjustTrackerRegistered()) {
            TrackingManager.registerTracker(new AdjustTracker(actvivity));
        }
    }

    /**
     * Returns the BaseActivity currently on top of the stack
     */
    public BaseActivity getCurrentActivity() {
        return mCurrentActivity;
    }


    /**
     * Set the current activity attach to this app.<p/>
     * The current activity can be NULL if the activity is not controlled by the application.
     *
     * @param currentActivity the activity on top of the application stack of activities.
     */
    public void setCurrentActivity(BaseActivity currentActivity) {

        mCurrentActivity = currentActivity;

    }

    /**
     * Process the event and send the result to the given handler.
     * A successful initialization is held back until the service is bound.
     *
     * @param event         the error code of the event.
     * @param type          the type of the event.
     * @param resendHandler the handler receiving the result.
     */
    public synchronized void handleEvent(ErrorCode event, EventType type, Handler resendHandler) {

        // The result travels as a Bundle in msg.obj under the keys "error" and "eventtype", not in
        // the Message's data, so receivers must cast obj.
        Bundle bundle = new Bundle();
        bundle.putSerializable("error", event);
        bundle.putSerializable("eventtype", type);

        Log.d(TAG, "Handle initialization result: " + event);

        Message msg = new Message();
        msg.obj = bundle;
        // A successful INITIALIZE event is parked while ServiceSingleton has no service: the
        // handler and message are kept and binding is requested, and onServiceConnected delivers
        // them later. Only one parked message is held, so a second parked call replaces the first.
        // Errors and other event types are sent at once.
        if (type == EventType.INITIALIZE && event == ErrorCode.NO_ERROR
                && ServiceSingleton.getInstance().getService() == null) {
            mResendInitializationSignal = true;
            mResendHandler = resendHandler;
            mResendMsg = msg;
            if (ServiceSingleton.getInstance().getService() == null) {
                doBindService();
            }
        } else {
            // sendMessage queues the message on the handler's own looper, so the receiver runs on
            // that handler's thread.
            resendHandler.sendMessage(msg);
        }
    }


    private void registerCallBackIsWaiting() {
        try {
            // Registers a callback that was held back until the service existed and clears it only
            // after success. A RemoteException leaves the field set, so the next connection tries
            // again.
            if (mCallBackWaitingService != null) {
                ServiceSingleton.getInstance().getService().registerCallback(mCallBackWaitingService);
                mCallBackWaitingService = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns previously stored shop
     *
     * @return a Country object containing all the shop data locally stored
     */
    public Country getCountry() {
        // Loads the country only on the first call, using the stored ISO; after that the cached
        // object is returned.
        if (mCurrentCountry == null) {
            String iso = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE).getString("country_iso", "");
            // An empty stored ISO leaves the field null, so the method returns null and the next
            // call tries again.
            if (!iso.isEmpty()) {
                mCurrentCountry = CountriesTableHelper.getCountry(iso, true);
            }
        }

        return mCurrentCountry;
    }


    public void storeTempGoogleAccount(GoogleSignInAccount account) {
        mTempGoogleAccount = account;
    }

    public GoogleSignInAccount getTempGoogleAccount() {
        return mTempGoogleAccount;
    }

    /**
     * Stores country in the app's mCurrentCountry variable and also in app's local preferences
     *
     * @param shop the country to store.
     */
    public void setCountry(Country shop) {

        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Only a shop with both URL and ISO is written to preferences and to the cached ISO and
        // language. The field below is set in every case, though, so after setCountry(null),
        // getCountry reloads from the ISO that is still stored.
        if (shop != null && null != shop.getUrl() && null != shop.getCountryIso()) {
            Log.d(TAG, "--- CHANGE COUNTRY FROM [" + (mCurrentCountry != null ? mCurrentCountry.getCountryIso() : "null") + "] TO [" + shop.getCountryIso() + "]");

            Log.i(TAG, "code1nav setting caountry : " + shop.getLocale());

            editor.putString("country_iso", shop.getCountryIso());
            editor.putString("country_language", shop.getLocale());
            editor.putString("country_url", shop.getUrl());
            editor.commit();
            setCurrentCountryIso(shop.getCountryIso());
            setCurrentCountryLanguage(shop.getLocale());
        }

        mCurrentCountry = shop;
    }

    public boolean isCartEnabled() {
        // Reads the field without loading it, so this is false until getCountry or setCountry has
        // put a country there.
        return mCurrentCountry != null ? mCurrentCountry.isCartEnabled() : false;
    }

    public void resetCountryFromPrefs() {
        String iso = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE).getString("country_iso", "");
        if (!iso.isEmpty()) {
            // Goes through setCountry, so the preferences are rewritten from the database row; if
            // that row lacks a URL or ISO, only the in-memory field changes.
            setCountry(CountriesTableHelper.getCountry(iso, true));
        }
    }

    public String getCountryIsoFromPrefs() {
        return getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE).getString("country_iso", "");
    }

    public VersionInfo getVersionInfo() {
        return mVersionInfo;
    }

    public void setVersionInfo(VersionInfo mVersionInfo) {
        this.mVersionInfo = mVersionInfo;
    }

    public CustomerUtils getCustomerUtils() {
        // Built on first use with the application context and reused until clearCountry drops it.
        if (mCustomerUtils == null) {
            mCustomerUtils = new CustomerUtils(getApplicationContext());
        }
        return mCustomerUtils;
    }

    /**
     * Callback waiting to be registered once the service is connected.
     */
    private IRemoteServiceCallback mCallBackWaitingService;

    /**
     * Flag indicating whether we have called bind on the service.
     */
    protected boolean mIsBound = false;

    /**
     * Class for interacting with the main interface of the service.
     */
    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public synchronized void onServiceConnected(ComponentName className, IBinder service) {

            mIsBound = true;

            // The service is stored before anything is delivered, so handlers woken below see a
            // non-null service in ServiceSingleton.
            ServiceSingleton.getInstance().setService(IRemoteService.Stub.asInterface(service));

            // Delivers the initialization result that handleEvent parked, then clears the flag so
            // it is not sent twice.
            if (mResendInitializationSignal) {
                // Deliver the initialization result that was waiting for the service
                mResendHandler.sendMessage(mResendMsg);
                mResendInitializationSignal = false;
            }
            // A waiting menu handler receives one empty message and is then forgotten.
            if (mResendMenuHandler != null) {
                mResendMenuHandler.sendEmptyMessage(0);
                mResendMenuHandler = null;
            }

            /************************
             * Register callback
             ***********************/
            registerCallBackIsWaiting();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            // Unbinding resets mIsBound, so a later doBindService call can bind again.
            doUnbindService();
        }

    };


    /**
     * Bind to the remote service if it is not bound yet.
     */
    public void doBindService() {

        // mIsBound turns true only in onServiceConnected, so calls made before the connection
        // arrives each issue bindService with the same connection object.
        if (!mIsBound) {
            bindService(new Intent(CustomApplication.this, RemoteService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Disconnect the service from the application.
     */
    public void doUnbindService() {
        // The guard lets unbindService run only once for each successful connection.
        if (mIsBound) {
            // Detach our existing connection.
            mIsBound = false;
            Log.i(TAG, "code1kaymu : odoUnbindService");
            unbindService(mConnection);
        }
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    /**
     * Gets loaned object for saving information between phases
     */
    public RegistrationStepSupport getRegistrationStepSupport() {
        // Created on first access, so callers never receive null unless null was explicitly set.
        if (mRegistrationStepSupport == null) {
            mRegistrationStepSupport = new RegistrationStepSupport();
        }
        return mRegistrationStepSupport;
    }

    /**
     * Sets loaned object for passing things between steps
     */
    public void setRegistrationStepSupport(RegistrationStepSupport regSupport) {
        mRegistrationStepSupport = regSupport;
    }

    /**
     * This initial map is replaced by a fresh one in onApplicationCreate.
     */
    private HashMap<String, FormData> mFormDataHashMap = new HashMap<>();

    public HashMap<String, FormData> getFormDataRegistry() {
        return mFormDataHashMap;
    }

    public void setFormDataRegistry(HashMap<String, FormData> dataHashMap) {
        mFormDataHashMap = dataHashMap;
    }


    /**
     * Logs the user out and wipes the cached content tables, but leaves the country, the
     * preferences, CUSTOMER and the form registry untouched.
     */
    public void clearAllInfoAndData() {
        setLoggedIn(false);

        // log out of facebook and google
        FacebookUtils.facebookLogout();
        clearGoogleCredentials();
        mTempGoogleAccount = null;


        // The static teaser height goes back to its starting value together with the cached teaser
        // data.
        mCurrentTeaserHeight = 0;
        DealsTableHelper.clear();
        CategoriesTableHelper.clear();
        CreateProductCategoriesTableHelper.clear();
        // The request's in-memory categories are cleared as well as their table, so neither source
        // still has them.
        CreateProductCategoriesRequest.cleanCurrentCategories();
        LanguagesTableHelper.clear();
        LastViewedTableHelper.clear();
        SearchSuggestionsTableHelper.clear();
        SectionsTablesHelper.clear();
        PromoSectionsTableHelper.clear();
        TeasersTableHelper.clear();
        CartTableHelper.clear();
        BrandsSectionsTableHelper.clear();

    }


    public void clearCountry() {
        mCustomerUtils = null;
        // An empty Country, not null, so getCountry keeps returning it instead of reloading from
        // preferences, and isCartEnabled reflects that empty object.
        mCurrentCountry = new Country();
        // The language becomes null here but its preference becomes "" below, so the next
        // getCurrentCountryLanguage call returns "" and fontFix then picks the default font.
        mCurrentCountryLanguage = null;
        // An empty string, not null, so getCurrentCountryIso returns it without reading the
        // preferences again.
        mCurrentCountryIso = "";
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The locale is forced to "en_EN" until a new country is chosen.
        ShopSelector.updateConfiguration("", getApplicationContext(), "en_EN");

        editor.putString("country_iso", "");
        editor.putString("country_language", "");
        editor.putString("country_url", "");
        editor.commit();

        setLoggedIn(false);
        FacebookUtils.facebookLogout();
        clearGoogleCredentials();
    }

    public void clearGoogleCredentials() {
        // Nothing happens unless a client was stored and is connected; signing out comes before
        // revoking access.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient);
        }
    }

    private void initNewRelic() {
        NewRelic.withApplicationToken(
                getString(R.string.new_relic_key)
        ).withLoggingEnabled(true);


        // The agent is started with the key from string resources before Crashlytics is set up in
        // onApplicationCreate.
        NewRelic.withApplicationToken(
                getString(R.string.new_relic_key)
        ).start(this);
        TraceMachine.getTraceMachine();
    }

    static LocationUtils sLocationUtils;

    private void initLocationUtils() {
        // The singleton is kept in a static field and its location manager is set up with the
        // application context.
        sLocationUtils = LocationUtils.getInstance();
        sLocationUtils.initializeLocationManager(getApplicationContext());
    }

    private NavigationRequest mNavRequest;

    public NavigationRequest getDeepLinkRequest() {
        return mNavRequest;
    }

    public void setDeepLinkRequest(NavigationRequest data) {
        mNavRequest = data;
    }

    private String mCurrentOfferTypeSelection;
    private String mLaunchMethod = "";
    private String mCampaignID = "";
    private String mCampaignSource = "";

    /**
     * Set the current ordered property.
     *
     * @param offerType the product listing order type.
     */
    public void setCurrentOfferType(String offerType) {
        mCurrentOfferTypeSelection = offerType;
    }

    /**
     * Getter to launch method.
     *
     * @return the string which identified the launcher method.
     */
    public String getLauncheMethod() {
        return mLaunchMethod;

    }

    /**
     * Set the Launch Method.
     *
     * @param launchMethod the way the user entered into the app.
     */
    public void setLaunchMethod(String launchMethod) {
        mLaunchMethod = launchMethod;
    }

    /**
     * Get the campaign id.
     *
     * @return campaign Id.
     */
    public String getCampaignId() {
        return mCampaignID;
    }

    /**
     * Set Campaign ID
     */
    public void setCampaignId(String campaignID) {
        mCampaignID = campaignID;
    }

    /**
     * Get the source of campaignId.
     *
     * @return the source of campaign Id.
     */
    public String getCampaignSource() {
        return mCampaignSource;
    }

    /**
     * Set the source of campaign Id.
     */
    public void setCampaignSource(String campaignSource) {
        mCampaignSource = campaignSource;
    }

    /**
     * Method to indicate if the app is executing the payment component.
     *
     * @return TRUE if the payment component is executing FALSE otherwise.
     */
    public boolean isExecutingExternalComponent() {
        return mIsExecutingExternalComponent;
    }

    /**
     * Method to indicate if the app is executing the payment component.
     */
    public void setIsExecutingExternalComponent(boolean isExecutingExternalComponent) {
        mIsExecutingExternalComponent = isExecutingExternalComponent;
    }

    private void handleLaunch() {
        // Only preinstalled copies do anything here, and only on their first run.
        if (isAppPreInstalled()) {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyAppTrackingPrefrences", Context.MODE_PRIVATE);
            boolean appDidRunOnce = prefs.getBoolean("MyAppDidRunOnceKey", false);

            // The run-once flag lives in its own preferences file, which init's one-time cleanup
            // (it clears only the main file) and clearCountry do not touch; it is written only
            // after both steps.
            if (!appDidRunOnce) {
                setPreinstallNetwork();
                prepADXTrackSettingForPreinstApp();


                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("MyAppDidRunOnceKey", true);
                editor.commit();

            }
        }
    }

    private void prepADXTrackSettingForPreinstApp() {

        // For an operator named "Foo Mobile", Uri.encode turns this into
        // "referrer=utm_source%3DFoo%20Mobile%26utm_medium%3Dcpc%26utm_campaign%3DPREINSTALL",
        // because '=', '&' and spaces are all percent-encoded.
        String buildReferrer = "utm_source=" + getCarrier() + "&utm_medium=cpc&utm_campaign=PREINSTALL";

        buildReferrer = "referrer=" + Uri.encode(buildReferrer);

        // The referrer goes into a separate preferences file, along with a "receiver_done" marker.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AdXPrefrences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("referral_url", buildReferrer);
        editor.putString("receiver_done", "done");
        editor.commit();

    }

    private void setPreinstallNetwork() {
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        String storedNetwork = prefs.getString("pre_install_network", null);
        // Only the first carrier recorded is kept; later calls leave the stored value alone.
        if (storedNetwork == null) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("pre_install_network", getCarrier());
            editor.commit();
        }
    }

    public boolean isAppPreInstalled() {
        boolean preInstalled = false;
        try {
            PackageManager pm = getPackageManager();
            String appPackageName = getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(appPackageName, 0);
            // The check is made on the app's data directory, not on the APK location.
            String sourceDir = packageInfo.applicationInfo.dataDir;
            // The app counts as preinstalled when its data directory matches none of these paths,
            // with case ignored.
            String allowedInternalSourceDir = "/data/data/" + appPackageName;
            String allowedExternalSourceDir = Environment.getExternalStorageDirectory() + appPackageName;

            // The app counts as preinstalled when its data directory matches none of the expected
            // paths; for example "/data/user/0/" followed by the package name matches the
            // quoted-name pattern and counts as a normal install.
            if (!sourceDir.equalsIgnoreCase(allowedInternalSourceDir)
                    && !sourceDir.equalsIgnoreCase(allowedExternalSourceDir)
                    && !sourceDir.matches("/data/user/\\d+/" + java.util.regex.Pattern.quote(appPackageName))) {
                preInstalled = true;
            }

            Log.d(TAG, " --> INSTALL DIR --> " + sourceDir + "; preInstalled --> " + preInstalled);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the result stays false.
            e.printStackTrace();
        }
        return preInstalled;
    }

    private String getCarrier() {
        // Returns the name of the current network operator as reported by TelephonyManager.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkOperatorName();
    }

    public String getPreInstallNetwork() {
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        // Returns null until setPreinstallNetwork has stored a carrier, that is, for any install
        // that was not detected as preinstalled on its first run.
        return prefs.getString("pre_install_network", null);
    }

    /**
     * Chooses font flags from the language by substring, checked in the order shown, so the first
     * match wins; for example "ka_GE" reaches the fourth flag. Arabic and Persian get their flag
     * only below Jelly Bean (API 16); any other language, including "", gets all flags false.
     */
    public void fontFix() {
        if (getCurrentCountryLanguage() != null) {
            if (getCurrentCountryLanguage().contains("my")) {
                FontLoader.initFont(true, false, false, false);
            } else if (getCurrentCountryLanguage().contains("km")) {
                FontLoader.initFont(false, true, false, false);
            } else if (getCurrentCountryLanguage().contains("ka")) {
                FontLoader.initFont(false, false, false, true);
            } else if ((getCurrentCountryLanguage().contains("ar") || getCurrentCountryLanguage().contains("fa")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Log.i("SA", " ACTIVATED ");
                FontLoader.initFont(false, false, true, false);
            } else {
                FontLoader.initFont(false, false, false, false);
            }
        }

    }


    public String getCurrentCountryIso() {
        // A null cache is reloaded from preferences, and that can be null again when no ISO was
        // ever stored.
        if (mCurrentCountryIso == null) {
            SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
            mCurrentCountryIso = prefs.getString("country_iso", null);
        }
        return mCurrentCountryIso;
    }

    public void setCurrentCountryIso(String currentCountryIso) {
        mCurrentCountryIso = currentCountryIso;
    }

    public String getCurrentCountryLanguage() {
        if (mCurrentCountryLanguage == null) {
            SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
            mCurrentCountryLanguage = prefs.getString("country_language", null);
        }

        return mCurrentCountryLanguage;
    }

    public void setCurrentCountryLanguage(String currentCountryLanguage) {
        mCurrentCountryLanguage = currentCountryLanguage;

    }

    private GoogleApiClient mGoogleApiClient;

    /**
     * Get the instance of googleAPIClient for google stuff.
     */
    public GoogleApiClient getGoogleApiClient() {

        if (mGoogleApiClient == null) {
            setGoogleApiClient(null);
        }

        return mGoogleApiClient;
    }

    /**
     * Set the google APi client;
     * A null client is ignored.
     *
     * @param googleApiClient the client previously created.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        // A null argument is ignored, so the stored client can only be replaced, never cleared,
        // through this method.
        if (googleApiClient != null) {
            mGoogleApiClient = googleApiClient;

        }
    }

    /**
     * Number of unread messages
     */
    private int mNumberOfUnreadMessages = 0;

    private int mNumberOfUnreadNotifications = 0;


    public int getNumberOfUnreadMessagesInt() {
        return mNumberOfUnreadMessages;
    }

    public int getNumberOfUnreadNotifications() {
        return mNumberOfUnreadNotifications;
    }

    public void setNumberOfUnreadNotifications(int count) {
        // Negative counts are clamped, so -3 is stored as 0.
        if (count < 0) {
            count = 0;
        }
        mNumberOfUnreadNotifications = count;
    }

    /**
     * Sets the new number of unread messages
     */
    public void setNumberOfUnreadMessages(int val) {
        // Negative values are clamped, so -5 becomes 0.
        if (val < 0) {
            val = 0;
        }
        mNumberOfUnreadMessages = val;

    }

    /**
     * Handler and message parked by handleEvent until onServiceConnected delivers them.
     */
    private Handler mResendHandler;
    private Message mResendMsg;
    private Handler mResendMenuHandler;
    /**
     * True only between parking in handleEvent and delivery in onServiceConnected.
     */
    private boolean mResendInitializationSignal = false;

    /**
     * The argument is used as a time zone ID, and null falls back to "Europe/London"; the result
     * is the offset in milliseconds at the instant 15 ms after the epoch.
     */
    public int getTimeZoneOffset(String countryIso) {
        TimeZone tz;
        if (countryIso != null) {
            tz = TimeZone.getTimeZone(countryIso);
        } else {
            tz = TimeZone.getTimeZone("Europe/London");
        }
        return tz.getOffset(15);
    }

    public String getDeviceModel() {
        // Computed once per process and cached in a static field; later calls only log and return
        // it.
        if (sDeviceModel.isEmpty()) {
            sDeviceModel = TextUtils.capitalizeString(Build.MANUFACTURER) +
                    " " + Build.MODEL + " " +
                    getDeviceName(Build.DEVICE + "|" + Build.MODEL);
        }
        Log.i("Device_Model", " " + sDeviceModel);

        return sDeviceModel;
    }

    private String getDeviceName(String device) {

        // Looks up a marketing name in the "Devices" asset, returning "" when there is no match or
        // any failure.
        String deviceName = "";
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line = "";
        try {
            is = getApplicationContext().getResources().getAssets().open("Devices");
            if (is != null) {
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                // Reading stops at end of file or at the first empty line, so entries after a
                // blank line are never searched.
                while (((line = br.readLine()) != null) && !line.isEmpty()) {
                    if (line.endsWith(device)) {
                        // A line such as "Name X|dev|MOD", checked against the argument "dev|MOD",
                        // ends with it and yields "Name X", the text before the first '|'.
                        deviceName = line.split("\\|")[0];
                        Log.i("Device_Model", "1 devices list " + deviceName);
                        return deviceName;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, is swallowed, and the method returns the empty
            // name.
            e.printStackTrace();
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("Device_Model", "2 devices list " + deviceName);
        return deviceName;
    }

    public boolean getFirstListingCreatedState() {
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        // Reads false when the flag was never written.
        boolean firstListingCreated = prefs.getBoolean("first_listing_created", false);

        return firstListingCreated;

    }

    public void setFirstListingCreatedState(boolean status) {

        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("first_listing_created", status);
        editor.commit();
    }

    public boolean getNewCustomer() {
        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        // Defaults to true, so a user counts as a new customer until setNewCustomer(false) is
        // called.
        boolean isNewCustomer = prefs.getBoolean("new_customer", true);
        return isNewCustomer;
    }

    /**
     * Sets the new customer in app's shared preferences
     */
    public void setNewCustomer(boolean status) {

        SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("new_customer", status);
        editor.commit();
    }

    private void setupAdjust() {

        String appToken = getString(R.string.adjust_key);

        // The tracker is configured for the production environment with the token from string
        // resources.
        AdjustConfig config = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);


        config.setLogLevel(LogLevel.INFO);

        // Attribution values are saved into the main preferences file whenever the SDK reports a
        // change.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {

                SharedPreferences prefs = getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

// Attribution information available directly in AdjustAttribution object.
                if (attribution.network != null) {
                    // Only non-null fields are written, so a field reported as null keeps its
                    // earlier stored value.
                    editor.putString("installNetwork", attribution.network);
                }

                if (attribution.adgroup != null) {
                    editor.putString("installAdgroup", attribution.adgroup);

                }

                if (attribution.campaign != null) {
                    editor.putString("installCampaign", attribution.campaign);

                }

                if (attribution.creative != null) {
                    editor.putString("installCreative", attribution.creative);
                }

                // apply writes asynchronously, unlike the commit calls used elsewhere in this
                // class.
                editor.apply();
            }
        });

        // Adjust.onCreate hands the configuration, including the listener above, to the SDK.
        Adjust.onCreate(config);
    }


    private void setupFacebook() {
        // The SDK is initialized with the application context during onApplicationCreate.
        FacebookSdk.sdkInitialize(getApplicationContext());


    }

    public static boolean isUserLoggedInByFacebook() {
        // Both the app's own login flag and an active Facebook session are required; INSTANCE must
        // already be set.
        return INSTANCE.isLoggedIn() && FacebookUtils.isUserLoggedIn();
    }


    /**
     * Set if it has passed screen rotation
     */
    public static void setFromRotation(boolean fromRotation) {
        mFromRotation = fromRotation;
    }

    /**
     * Get if it has passed screen rotation
     */
    public static boolean getFromRotation() {
        return mFromRotation;
    }

    public void setLastBobExecution(long currentTimeMillis) {
        mLastBobExecution = currentTimeMillis;
    }

    public long getLastBobExecution() {
        return mLastBobExecution;
    }

}
