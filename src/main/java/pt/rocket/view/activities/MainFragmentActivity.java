/*
 * Hosts the app's screens as fragments in one activity. On a fresh start it picks the first screen
 * from intent extras, the stored country or the home default. After recreation it restores the
 * current fragment type, the registration step state and the fragment back stack from the saved
 * bundle. onResume forces country selection when the stored country preferences are missing, opens
 * pending deep links, reports an app-open event and refreshes settings when enough time has
 * passed; onPause reports the screen being left. Back presses go first to the active fragment and
 * then pop the back stack; on home, two presses within one second finish the activity.
 * mCurrentFragment and mCurrentFragmentType are shared by these paths and saved in
 * onSaveInstanceState.
 */
package pt.rocket.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ad4screen.sdk.Tag;
import com.adjust.sdk.Adjust;
import com.livechatinc.inappchat.ChatWindowSupportFragment;

import de.akquinet.android.androlog.Log;

import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import pt.rocket.framework.Darwin;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.CustomerAutoLoginRequest;
import pt.rocket.framework.requests.MainGetBobSettingsRequest;
import pt.rocket.framework.requests.MainImageResolutionsRequest;
import pt.rocket.framework.utils.Constants;
import pt.rocket.framework.utils.ShopSelector;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomActivityLifeCycleCallbacks;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.CategoriesFragment;
import pt.rocket.view.fragments.ChooseCountryFragment;
import pt.rocket.view.fragments.FragmentController;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.fragments.HomeFragment;
import pt.rocket.view.fragments.LoginFragment;
import pt.rocket.view.fragments.MyAccountAddressesFragment;
import pt.rocket.view.fragments.SearchCategoriesFragment;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.Country;
import pt.rocket.view.objects.RegistrationStepSupport;
import pt.rocket.view.services.UserValidationService;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.Ad4PushTracker;
import pt.rocket.view.utils.tracking.DeepLinkManager;
import pt.rocket.view.utils.tracking.TrackingManager;

@Tag(name = "MainActivity")
public class MainFragmentActivity extends BaseActivity implements MyAccountAddressesFragment.OnAddressChosenListener {

    private static final String TAG = MainFragmentActivity.class.getSimpleName();
    /**
     * Set on every onCreate, including after rotation, and sent as "begin_time" in the app-open
     * event built in onResume.
     */
    private long mBeginRequestMillis;

    public static boolean isDevEnvironment(Context context) {
        context.getResources();
        return false;
    }

    /**
     * Set by the first back press on home and cleared by a handler one second later; a second
     * press while it is still true finishes the activity.
     */
    public boolean mBackPressedOnce = false;

    private boolean mWasReceivedNotification = false;
    /**
     * Kept across recreation under "clickedglogin". On its own it shows loading in onCreate and
     * blocks update registration; together with mIntentInProgress it makes setCurrentLoginFragment
     * show loading.
     */
    public boolean mSignInClicked = false;
    public boolean mIntentInProgress = false;

    public MainFragmentActivity() {
        super(R.layout.main_layout, R.string.STRING_ACTION_SEARCH, R.layout.main_fragment_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "code1kaymu : onCreate");

        // Restored before anything else, so the loading check below and the later checkForUpdates
        // and setCurrentLoginFragment calls see the saved values rather than the false defaults.
        if (savedInstanceState != null) {
            mSignInClicked = savedInstanceState.getBoolean("clickedglogin");
            mIntentInProgress = savedInstanceState.getBoolean("intentinprogress");
        }

        Log.i(TAG, "code1socialsetCurrentLoginFragment : " + mSignInClicked + " : " + mIntentInProgress);

        if (mSignInClicked) {
            showLoading(true);
        }
        mBeginRequestMillis = System.currentTimeMillis();

        if (savedInstanceState == null) {
            Log.i(TAG, "code1kaymu : onCreate savedInstanceState == null " + Darwin.isInitialized());
            // Fresh start only: the fragment controller is initialised before any screen is shown,
            // whereas the recreation branch restores it from the attached fragments instead.
            FragmentController.getInstance().init();
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            if (null != extras) {
                // An explicit fragment type in the extras wins unless the country must be chosen
                // first; it is removed from the intent so it is not opened a second time.
                if (extras.containsKey("pt.rocket.view.FragmentType") && !intent.getBooleanExtra("open_choose_country", false)) {
                    Log.i(TAG, "BUNDLE -> Main fragment screen 1 " + extras);

                    FragmentType type = (FragmentType) extras.getSerializable("pt.rocket.view.FragmentType");
                    getIntent().removeExtra("pt.rocket.view.FragmentType");
                    ScreenManager.newScreen(type).setParameters(extras).addToBackstack().show(getActivity());

                } else {
                    // Both launches reached here are recorded as "Organic"; onResume overrides
                    // this with "Push" when a deep link is handled.
                    boolean openChooseCountry = intent.getBooleanExtra("open_choose_country", false);
                    CustomApplication.INSTANCE.setLaunchMethod("Organic");
                    if (openChooseCountry) {
                        // The next registration step is set to CHOOSE_COUNTRY with a null bundle
                        // before the screen is shown; the no-country branch below repeats the same
                        // pair. The country screen is not added to the back stack.
                        CustomApplication.INSTANCE.getRegistrationStepSupport()
                                .setNextStepType(FragmentType.CHOOSE_COUNTRY);
                        CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);
                        ScreenManager.newScreen(FragmentType.CHOOSE_COUNTRY).show(MainFragmentActivity.this);
                    } else {

                        if (CustomApplication.INSTANCE.getCountry() != null) {
                            // With a stored country, image resolutions are requested with the
                            // shared response callback, and home is shown as a single-instance
                            // back stack entry.
                            RequestManager.newRequest(new MainImageResolutionsRequest()).setCallback(
                                    mResponseCallback).execute();
                            ScreenManager.newScreen(FragmentType.HOME).addToBackstack()
                                    .setIsSingleInstance(true).show(MainFragmentActivity.this);
                        } else {
                            CustomApplication.INSTANCE.getRegistrationStepSupport()
                                    .setNextStepType(FragmentType.CHOOSE_COUNTRY);
                            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);
                            ScreenManager.newScreen(FragmentType.CHOOSE_COUNTRY).show(MainFragmentActivity.this);
                        }
                    }
                }
            } else {
                // start home fragment as default
                CustomApplication.INSTANCE.setLaunchMethod("Organic");
                RequestManager.newRequest(new MainImageResolutionsRequest()).setCallback(mResponseCallback).execute();
                ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true)
                        .show(MainFragmentActivity.this);
            }

        } else {
            // Marks the launch as coming from rotation, so the next onResume skips the settings
            // refresh once and clears this flag.
            CustomApplication.setFromRotation(true);
            Log.i(TAG, "code1kaymu : onCreate savedInstanceState != null " + Darwin.isInitialized());
            // restore activity
            // Darwin should be initialized in order to restore current fragment
            if (!Darwin.isInitialized() && CustomApplication.INSTANCE.getCountry() != null) {
                Log.i(TAG, "code1kaymu initializing Darwin savedInstanceState != null: countryIso : "+CustomApplication.INSTANCE.getCountry().getCountryIso() + " countryUrl : "+CustomApplication.INSTANCE.getCountry().getUrl());
                Darwin.initialize(CustomApplication.INSTANCE, CustomApplication.INSTANCE.getCountry().getCountryIso(),
                        CustomApplication.INSTANCE.getCountry().getName(), CustomApplication.INSTANCE.getCountry()
                                .getUrl());

                ShopSelector.updateConfiguration("onCreate mainfragmentactivity", getApplicationContext(),
                        CustomApplication.INSTANCE.getCountry().getLocale());
                CurrencyFormatter.initialize(MainFragmentActivity.this.getApplicationContext(),
                        CustomApplication.INSTANCE.getCountry());
            }

            // Read under the same key that onSaveInstanceState writes; it is null if nothing was
            // stored.
            mCurrentFragmentType = (FragmentType) savedInstanceState
                    .getSerializable("pt.rocket.view.FragmentType");

            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            // The country screen is shown without addToBackstack, so it cannot be found from the
            // back stack top. It is looked up by class among all attached fragments instead, and
            // mCurrentFragment stays unchanged if no match is found.
            if (mCurrentFragmentType == FragmentType.CHOOSE_COUNTRY) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ChooseCountryFragment) {
                        mCurrentFragment = (BaseFragment) fragment;
                        break;
                    }
                }
            } else {
                mCurrentFragment = getActiveFragment();
            }

            setDrawerSelectedFragment(mCurrentFragmentType);

            if (null != mCurrentFragment) {
                // The restored fragment is pointed at this new activity instance, because the
                // instance it had before recreation is gone.
                mCurrentFragment.setActivity(this);
            }

            // Replaces the application's registration step state with the copy saved in
            // onSaveInstanceState, so a registration flow resumes where it was.
            CustomApplication.INSTANCE.setRegistrationStepSupport((RegistrationStepSupport) savedInstanceState
                    .getParcelable("pt.rocket.view.RegistrationStepSupport"));

            FragmentController.getInstance().restoreBackstack(this, fragments);
        }
        // Runs after both branches. A login fragment as current screen goes through
        // setCurrentLoginFragment, which may show loading; every other screen triggers the update
        // check instead.
        if (mCurrentFragment instanceof LoginFragment) {
            setCurrentLoginFragment(mCurrentFragment);
        } else {
            checkForUpdates();
        }
        Log.i(TAG, "BUNDLE -> Main fragment final intent " + getIntent());
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "ON RESUME");
        super.onResume();
        // The Adjust tracker is started and resumed on every resume; this pairs with
        // Adjust.onPause in onPause.
        CustomApplication.startAdjustTracker(this);
        CustomApplication.INSTANCE.setCurrentActivity(this);
        Adjust.onResume();
        checkForCrashes();

        Ad4PushTracker.startActivity(this);
        CustomApplication.INSTANCE.doBindService();
        // Both the country ISO and the country URL must be present and non-empty. Otherwise the
        // country screen replaces the whole back stack, and any pending deep link is left for a
        // later resume.
        SharedPreferences prefs = getApplication().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
        String countryIso = prefs.getString("country_iso", null);
        String countryUrl = prefs.getString("country_url", null);
        if (countryIso == null || countryIso.isEmpty() || countryUrl == null || countryUrl.isEmpty()) {
            ScreenManager.newScreen(FragmentType.CHOOSE_COUNTRY).clearBackstack().show(MainFragmentActivity.this);

        } else {
            if (null != getIntent() && DeepLinkManager.hasDeepLinkPending(getIntent())) {
                // A user who is not logged in but has a stored token gets an auto-login request
                // sent before the deep-linked screen opens; its result arrives through
                // mResponseCallback.
                if (!CustomApplication.INSTANCE.isLoggedIn() && null != CustomApplication.INSTANCE.getCustomerUtils()
                        && null != CustomApplication.INSTANCE.getCustomerUtils().getToken()) {
                    Log.i(TAG, "code1autologin sending request...");

                    RequestManager.newRequest(new CustomerAutoLoginRequest()).setCallback(mResponseCallback)
                            .execute();
                }
                // The target screen comes from the intent that DeepLinkManager builds, not from
                // the activity's own intent.
                Intent intent = DeepLinkManager.getDeepLinkIntent(this);
                FragmentType initialFragment = (FragmentType) intent
                        .getSerializableExtra("pt.rocket.view.FragmentType");
                CustomApplication.INSTANCE.setLaunchMethod("Push");
                // Login and registration open without a back stack entry. setIntent(null) makes
                // the null check at the top of this branch skip deep-link handling on the next
                // resume; that null intent also skips the payload removal below.
                if (initialFragment == FragmentType.LOGIN || initialFragment == FragmentType.REGISTRATION) {
                    setIntent(null);
                    ScreenManager.newScreen(initialFragment).setParameters(intent.getExtras()).show(getActivity());
                } else {
                    ScreenManager.newScreen(initialFragment).setParameters(intent.getExtras()).addToBackstack()
                            .show(getActivity());
                }
                if(null != getIntent() && getIntent().hasExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD")) {
                    getIntent().removeExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD");
                }
            }
        }

        // If the package lookup fails, versionName stays null and "appVersion" is left out of the
        // event.
        String versionName = null;
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // The app-open event is sent only when the app is not returning from an external component
        // and a country with an ISO code is set. The external-component flag is cleared further
        // down either way.
        if (!CustomApplication.INSTANCE.isExecutingExternalComponent()) {
            Country country = CustomApplication.INSTANCE.getCountry();
            if (null != country && null != country.getCountryIso()) {
                Bundle info = new Bundle();
                info.putLong("begin_time", mBeginRequestMillis);
                info.putString("source", CustomApplication.INSTANCE.getLauncheMethod());
                info.putString("campaign", CustomApplication.INSTANCE.getCampaignId());
                // "medium" is added only when the launch method equals the gtm_push string,
                // ignoring case.
                if (CustomApplication.INSTANCE.getLauncheMethod()
                        .equalsIgnoreCase(getString(R.string.gtm_push))) {
                    info.putString("medium", getString(R.string.gtm_referrer));
                }
                info.putString("shopCountry", country.getCountryIso());
                if (null != versionName) {
                    info.putString("appVersion", versionName);
                }
                // Each install attribution value defaults to an empty string, so a missing
                // preference leaves its key out of the event.
                String installValue = prefs.getString("installNetwork","");
                if (!installValue.isEmpty()) {
                    info.putString("installNetwork", installValue);
                }
                installValue = prefs.getString("installAdgroup", "");
                if (!installValue.isEmpty()) {
                    info.putString("installAdgroup", installValue);
                }
                installValue = prefs.getString("installCampaign", "");
                if (!installValue.isEmpty()) {
                    info.putString("installCampaign", installValue);
                }
                installValue = prefs.getString("installCreative", "");
                if (!installValue.isEmpty()) {
                    info.putString("installCreative", installValue);
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_OPEN, info);
            }
        }

        enforceLanguageSelection();
        CustomApplication.INSTANCE.setIsExecutingExternalComponent(false);
        // The refresh needs three things: the time since the last settings run is at least
        // THIRTY_SECONDS_MILISECONDS, the app is in the foreground, and the launch was not a
        // rotation. When any of them fails, the rotation flag is cleared, so a rotation skips
        // exactly one refresh.
        long diff = System.currentTimeMillis() - CustomApplication.INSTANCE.getLastBobExecution();

        if( diff >= Constants.THIRTY_SECONDS_MILISECONDS && CustomActivityLifeCycleCallbacks.inForeground() && !CustomApplication.getFromRotation()){
            refreshBobSettings();
        }else{
            CustomApplication.setFromRotation(false);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "Ad4PSUH -> ON NEW INTENT : " + intent);
        // Only stores the intent; the following onResume reads it for a pending deep link.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Adjust.onPause();
        // Clearing the current activity pairs with setCurrentActivity(this) in onResume.
        CustomApplication.INSTANCE.setCurrentActivity(null);
        // Stop the user validation service
        Intent intent = new Intent(this, UserValidationService.class);
        stopService(intent);
        Ad4PushTracker.stopActivity(this);

        if(!CustomApplication.INSTANCE.isExecutingExternalComponent()) {
            Bundle bundle = new Bundle();
            try{
                // The screen name is the name of the top back stack entry, or HOME when the stack
                // is empty. For example, a count of 3 reads the entry at index 2. Any exception is
                // printed and swallowed, so pausing goes on.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                String name = count == 0 ? FragmentType.HOME.toString() : getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
                bundle.putString("screen_name", name);
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.CLOSE_APP, bundle);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent data) {

        Log.i(TAG, "code1social onActivityResult "+requestCode+" "+data+" "+responseCode);

        if (requestCode == 1) {
            Log.i("SHARE_RESULT", " DATA " + data + " requestCode " + requestCode + " responseCode " + responseCode);
        }
        // Request code 3000 retries pending requests. Every result, this one included, is then
        // passed to the superclass.
        if (requestCode == 3000) {
            RequestManager.retryPendingRequests();
        }

        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.i(TAG, "code1kaymu onStop");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "code1kaymu onDestroy");
        Log.d(TAG, " MAIN ACTIVITY - ON DESTROY");
        if (mWasReceivedNotification) {
            mWasReceivedNotification = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i(TAG, "code1socialsetCurrentLoginFragment onSaveInstanceState: " + mSignInClicked + " : "
                + mIntentInProgress);
        // These keys must match the ones onCreate reads back after recreation.
        savedInstanceState.putBoolean("clickedglogin", mSignInClicked);
        savedInstanceState.putBoolean("intentinprogress", mIntentInProgress);
        savedInstanceState.putSerializable("pt.rocket.view.FragmentType", mCurrentFragmentType);
        savedInstanceState.putParcelable("pt.rocket.view.RegistrationStepSupport", CustomApplication.INSTANCE.getRegistrationStepSupport());
    }

    @Override
    public void onBackPressed() {
        FragmentType previousType = mCurrentFragmentType;
        FragmentType tabSelected = null;
        // Loading is hidden and any running request is cancelled before the back press is routed
        // anywhere.
        hideLoading();
        if (null != mCurrentRequest && mCurrentRequest.getIsExecuting()){
            Log.i(TAG, "ON BACK PRESSED: Cancel Request -> " + mCurrentRequest.getEventType());

            mCurrentRequest.cancelRequest();
        }

        mCurrentFragment = getActiveFragment();

        Log.i("CALLER",
                "ON BACK PRESSED: currentFragment " + mCurrentFragment + "; mCurrentFragmentType "
                        + mCurrentFragmentType);

        // The fragment consumes the press, or its UI is not active. The method then returns at
        // once, and the floating-menu collapse at the end is skipped too.
        if(null != mCurrentFragment && (mCurrentFragment.onBackPressed() || !mCurrentFragment.isFragmentUIActive())){
            return;
        }

        // Any screen except home, including none at all, pops the back stack. The new top fragment
        // then decides mCurrentFragmentType.
        if (mCurrentFragment == null || !(mCurrentFragment instanceof HomeFragment)) {
            fragmentManagerBackPressed();

            mCurrentFragment = getActiveFragment();

            // After the pop, getActiveFragment may return null when the stack is empty; the
            // current type is then kept.
            if (null == mCurrentFragment) {
                Log.i(TAG, "ON BACK PRESSED: back stack is empty");
            } else if (mCurrentFragment.getClass().equals(CategoriesFragment.class)) {
                mCurrentFragmentType = FragmentType.CATEGORIES;
            } else if (mCurrentFragment.getClass().equals(UserProfileFragment.class)) {
                mCurrentFragmentType = FragmentType.USER_PROFILE;
            } else if (mCurrentFragment.getClass().equals(SearchCategoriesFragment.class)) {
                mCurrentFragmentType = FragmentType.SEARCH_CATEGORIES;
            } else {
                // Other fragments must have a tag equal to a FragmentType constant name, since
                // valueOf throws for any other tag. An optional "NavDrawerFragment" argument picks
                // the drawer tab to highlight.
                mCurrentFragmentType = FragmentType.valueOf(mCurrentFragment.getTag());
                Bundle args = mCurrentFragment.getArguments();
                if (null != args) {
                    tabSelected = (FragmentType) args.getSerializable("NavDrawerFragment");
                }
            }

            // Going back from CREATE_PRODUCT to CATEGORIES highlights CREATE_PRODUCT_CATEGORIES in
            // the drawer rather than plain CATEGORIES.
            if (previousType == FragmentType.CREATE_PRODUCT && mCurrentFragmentType == FragmentType.CATEGORIES) {
                setDrawerSelectedFragment(FragmentType.CREATE_PRODUCT_CATEGORIES);
            } else {
                setDrawerSelectedFragment(mCurrentFragmentType, tabSelected);
            }

            if (isSingleAction() && isFABMenuVisible()) {
                hideFABMenuAnimation();
            }
        } else {
            // Here mCurrentFragment is always a HomeFragment, so only an ongoing refresh blocks
            // the exit sequence.
            if (!(mCurrentFragment instanceof HomeFragment) || !((HomeFragment) mCurrentFragment).mIsRefreshing) {

                doubleBackPressToExit();
            }
        }

        // Collapses the floating menu after every back press that was not handled by the fragment
        // itself.
        if (isFloatingMenuExpanded()) {
            collapseFloatingMenu();
        }

    }

    public void doubleBackPressToExit() {
        Log.d(TAG, "DOUBLE BACK PRESSED TO EXIT: " + mBackPressedOnce);
        // A second press within the one-second window pops the back stack and finishes the
        // activity.
        if (mBackPressedOnce) {
            fragmentManagerBackPressed();
            finish();
        } else {
            mBackPressedOnce = true;
            Log.i("TOAST_ISSUE", "backPopUpState  " + mBackPopUpState);
            // The very first exit attempt only sets mBackPopUpState, with no toast. Each later
            // first press shows the leave-app toast.
            if (mBackPopUpState) {
                showLeaveAppToast();
            } else {
                mBackPopUpState = true;
            }

            // The handler is tied to the calling thread's looper. After 1000 ms it reopens the
            // window, so two presses 1.5 s apart do not exit.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mBackPressedOnce = false;
                }
            }, 1000);
        }
    }

    private void showLeaveAppToast() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // root_layout supplies layout parameters only; the view is not attached to it because
        // attachToRoot is false.
        View layout = inflater.inflate(R.layout.supertoast, (ViewGroup) findViewById(R.id.root_layout), false);

        CustomTextView textView = (CustomTextView) layout.findViewById(R.id.message_textview);

        textView.setText(getResources().getString(R.string.STRING_LEAVE_APP));

        Toast toast = new Toast(this);
        toast.setView(layout);
        // Shown at the bottom, raised by 100 pixels, for the short duration.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();

    }

    public BaseFragment getActiveFragment() {
        // Returns null when the fragment manager is missing or the back stack is empty.
        if (getSupportFragmentManager() == null || getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        // Relies on each fragment being added with a tag equal to its back stack entry name.
        String tagFragment = getSupportFragmentManager()
                .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagFragment);

        // A chat window fragment on top is popped immediately, and then the same tag is looked up
        // again for the result.
        if (fragment instanceof ChatWindowSupportFragment && null != fragment) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        // The cast assumes the fragment found under that tag is a BaseFragment.
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
    }

    @Override
    public void onChosenAddress(int id) {
    }

    /**
     * Check for crashes and register if there are any
     */
    private void checkForCrashes() {

        // Crash reporting is not registered when the app runs functional tests.
        if (!CustomApplication.INSTANCE.isFunctionalTests()) {
            CrashManager.register(this, getString(R.string.hockey_appid));
        }
    }

    /**
     * Check for updates and register if there are any
     */
    private void checkForUpdates() {
        // Update registration needs all four conditions: a real device, the dev-environment check,
        // no functional tests, and no Google sign-in in progress.
        if (!isEmulator() && isDevEnvironment(getApplicationContext())
                && !CustomApplication.INSTANCE.isFunctionalTests() && !mSignInClicked) {
            UpdateManager.register(this, getString(R.string.hockey_appid));
        }
    }

    private static boolean isEmulator() {
        // Treats the device as an emulator only when Build.PRODUCT is one of these four names.
        return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)
                || "sdk_x86".equals(Build.PRODUCT) || "vbox86p".equals(Build.PRODUCT);
    }

    private void enforceLanguageSelection() {
        // Called on every resume; with no current country language set, the configuration is left
        // as it is.
        if(CustomApplication.INSTANCE.getCurrentCountryLanguage() != null) {
            Log.i(TAG, "setLocale enforceLanguageSelection : " +
                    CustomApplication.INSTANCE.getCurrentCountryLanguage());
            ShopSelector.updateConfiguration("enforceLanguageSelection", getApplicationContext(),
                    CustomApplication.INSTANCE.getCurrentCountryLanguage());
        }
    }

    public void clearGoogleUser() {
        CustomApplication.INSTANCE.clearGoogleCredentials();
    }

    public void setCurrentLoginFragment(BaseFragment currentFragment) {
        mCurrentFragment = currentFragment;
        Log.i(TAG, "code1socialsetCurrentLoginFragment : " + mSignInClicked + " : " + mIntentInProgress);
        // Loading is shown only when sign-in was clicked and its intent is still in progress, for
        // example after recreation in the middle of the sign-in flow.
        if (mSignInClicked && mIntentInProgress) {
            showLoading(true);
        }
    }

    public void refreshBobSettings() {
        Country country = CustomApplication.INSTANCE.getCountry();
        // Without a country, no settings request is sent. Otherwise the country ISO is the only
        // parameter, and the response goes to mResponseCallback.
        if (null != country) {
            Bundle params = new Bundle();
            params.putString("country_iso", CustomApplication.INSTANCE.getCountry().getCountryIso());
            RequestManager.newRequest(new MainGetBobSettingsRequest()).setParameters(params)
                    .setCallback(mResponseCallback).execute();
        }
    }
}
