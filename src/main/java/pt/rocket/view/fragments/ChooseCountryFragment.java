/*
 * Lets the user pick a shop country from the stored country list, then runs a chain of
 * asynchronous requests that reconfigure the app for that country. A list click records the choice
 * in mCurrentCountry and mCurrentCountryPostion and enables the next-step button. nextStepClicked
 * then starts one of three paths: a logout, a full application init reported through
 * mInitializationHandler, or a direct Darwin initialize followed by an MD5 request. onSuccessEvent
 * handles each result by event type, ending in locale reconfiguration and a restart of the home
 * screen. mNextFragmentType, read once in onCreate, separates the settings flow from first-run
 * selection throughout, and onErrorEvent restores the previous selection when a step fails.
 */
package pt.rocket.view.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.Darwin;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerLogoutRequest;
import pt.rocket.framework.requests.FormsIndexRequest;
import pt.rocket.framework.requests.MainGetBobSettingsRequest;
import pt.rocket.framework.requests.MainImageResolutionsRequest;
import pt.rocket.framework.requests.MainMD5Request;
import pt.rocket.framework.requests.support.RestContract;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.ShopSelector;
import pt.rocket.view.R;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.adapters.CountriesAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.database.CountriesTableHelper;
import pt.rocket.view.database.LastViewedTableHelper;
import pt.rocket.view.objects.Country;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * 
 * This fragment is shown on two cases:
 * 1- When a new user installs the app. Then he's requested to choose a country
 * 2- When a user goes to settings and changes the country settings for current session.
 * 
 * This fragment is presenting a list of all available countries and lets the user choose country
 *
 */
public class ChooseCountryFragment extends BaseFragment {

	private static final String TAG = ChooseCountryFragment.class.getSimpleName();

	/**
	 * Adapter to show country list
	 */
	private CountriesAdapter mCountriesListAdapter;

	/**
	 * Data that holds state of current(selected) and previous(selected) Countries
	 * Positions keep values of index location on adapter selection
	 */
	private int mCurrentCountryPostion = -1;
	/**
	 * mLastCountryPostion is written only by the item click listener and read only by
	 * onErrorEvent, which uses it to put the highlight back after a failed switch.
	 */
	private int mLastCountryPostion = -1;

	/**
	 * Country objects that represent the current and previous selected country in this
	 * fragment
	 */
	private Country mCurrentCountry = null;
	/**
	 * In the settings flow both fields start as the application's current country, so saving
	 * without a new click counts as the same country. On first run mLastCountry stays null, which
	 * nextStepClicked treats as a first selection.
	 */
	private Country mLastCountry = null;

	/**
	 * Flag indicating if a country can be selected from the list
	 */
	private boolean mCanClick = true;

	/**
	 * Next fragment type to be displayed represent the result of applying next step of
	 * Registration on data 
	 */
	private FragmentType mNextFragmentType = null;

	/**
	 * Listener for different clicks performed on this fragment's components
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Only the save button id is handled; clicks on any other view do nothing.
			if (R.id.choose_country_fragment_save_button == v.getId()) {
				// On next button pressed
				nextStepClicked();
			}
		}
	};

	/**
	 * Runnable to trigger activation of next step button on previous state restoration at screen
	 * resume
	 */
	private final Runnable mActivateNextStepButtonStateTask = new Runnable() {

		@Override
		public void run() {
			// Posted from onResume after a 300 ms delay to re-enable the button for a selection
			// that was already set before resuming.
			getBaseActivity().activateNextStepButtonState();
		}
	};

	public ChooseCountryFragment() {

		super(R.string.STRING_SELECT_COUNTRY, null, false);
	}

	@Override
	public FragmentType getFragmentType() {

		return FragmentType.CHOOSE_COUNTRY;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This start time is reported later as begin_time in the APP_OPEN event and in the
		// CHOOSE_COUNTRY timing.
		mBeginRequestMillis = System.currentTimeMillis();
		// SETTINGS means the country is being changed from settings; any other value is treated as
		// first-run selection.
		mNextFragmentType = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType();
		
		if (FragmentType.SETTINGS == mNextFragmentType) {
			mCurrentCountry = CustomApplication.INSTANCE.getCountry();
			// Both fields point to the same object, so nextStepClicked sees no change until a
			// different row is clicked.
			mLastCountry = mCurrentCountry;
		}
	}

	/**
	 * This method is called on clicking save button(mark it next step). When the selected country
	 * differs from the previous one:
	 * 1- If requested by the arguments, or when coming from settings with a logged in user, executes
	 * a logout request
	 * 2- Tracks the country selection
	 * 3- On a first time selection initializes Darwin for the selected country and requests the MD5,
	 * when coming from settings re-initializes the application
	 * When the same country is selected again, goes back.
	 */
	public void nextStepClicked() {
		
		// A switch happens only when a country is chosen and either none was set before or the ISO
		// codes differ ignoring case. For example, last "ng" and current "NG" count as the same
		// country and fall through to the back-press branch.
		if (mCurrentCountry != null && (mLastCountry == null || !mLastCountry.getCountryIso().equalsIgnoreCase(mCurrentCountry.getCountryIso()))) {
			// Any "logout" key in the arguments triggers a logout whatever its value; the result
			// returns through mResponseCallback.
			if (getArguments() != null && getArguments().containsKey("logout")) {

				RequestManager.newRequest(new CustomerLogoutRequest()).setCallback(mResponseCallback).execute();
			}
			// Blocks further list clicks until onResume or the default branch of onErrorEvent sets
			// the flag back.
			mCanClick = false;
			Bundle bundle = new Bundle();

			// action
			bundle.putString("action", mCurrentCountry.getCountryIso());
			bundle.putString("shopCountry", mCurrentCountry.getCountryIso());
			
			// A null previous country marks first-run selection, which is tracked as
			// SELECT_COUNTRY, APP_OPEN and COUNTRY_SELECTION_FIRST; a change from an earlier
			// country is tracked as CHANGE_COUNTRY.
			if (mLastCountry == null) {
				
				// category
				getBaseActivity().getResources();
				bundle.putString("category", "SelectCountry");
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.SELECT_COUNTRY, bundle);

				String appVersion = null;
				// A NameNotFoundException only leaves appVersion null, and the key is then left
				// out of the open bundle.
				try {
					appVersion = getBaseActivity().getPackageManager().getPackageInfo(getBaseActivity().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				Bundle openBundle = new Bundle();
				openBundle.putLong("begin_time", mBeginRequestMillis);
				openBundle.putString("source", CustomApplication.INSTANCE.getLauncheMethod());
				openBundle.putString("campaign", CustomApplication.INSTANCE.getCampaignId());
				openBundle.putString("shopCountry", mCurrentCountry.getCountryIso());
				// app version
				if (appVersion != null) {
					openBundle.putString("appVersion", appVersion);
				}

				// Installed app data
				SharedPreferences settings = getBaseActivity().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE);
				// Install attribution values are added only when stored non-empty. They go into
				// the selection bundle, so they reach COUNTRY_SELECTION_FIRST and not APP_OPEN.
				String installValue = settings.getString("installNetwork", "");
				if (!installValue.isEmpty()) {
					bundle.putString("installNetwork", installValue);
				}
				installValue = settings.getString("installAdgroup", "");
				if (!installValue.isEmpty()) {
					bundle.putString("installAdgroup", installValue);
				}
				installValue = settings.getString("installCampaign", "");
				if (!installValue.isEmpty()) {
					bundle.putString("installCampaign", installValue);
				}
				installValue = settings.getString("installCreative", "");
				if (!installValue.isEmpty()) {
					bundle.putString("installCreative", installValue);
				}

				TrackingManager.trackEvent(TrackingManager.TrackingEvent.APP_OPEN, openBundle);
				
				bundle.putString("shopCountry", mCurrentCountry.getCountryIso());
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.COUNTRY_SELECTION_FIRST, bundle);
				
			} else {
				// category
				getResources();
				bundle.putString("category", "ChangeCountry");
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHANGE_COUNTRY, bundle);
			}
			// Both unread counters are reset on every switch, first-run or settings.
			CustomApplication.INSTANCE.setNumberOfUnreadMessages(0);
			CustomApplication.INSTANCE.setNumberOfUnreadNotifications(0);
			// The loading overlay stays up until a later handler calls hideLoading: the first-run
			// GET_BOB_SETTINGS_EVENT path, INIT_FORMS or an error.
			getBaseActivity().showLoading(false, false);
			// Three paths follow. Settings with a logged-in user logs out first, and LOGOUT_EVENT
			// then calls init; settings without a user calls init directly; first run clears
			// credentials, initializes Darwin for the new country and requests the MD5.
			if (FragmentType.SETTINGS == mNextFragmentType && CustomApplication.INSTANCE.isLoggedIn()) {
				Log.i("COUNTRY_ERROR", " CustomApplication.INSTANCE.isLoggedIn() ");
				RequestManager.newRequest(new CustomerLogoutRequest()).setCallback(mResponseCallback).execute();
			} else if(FragmentType.SETTINGS == mNextFragmentType){
				// init reports back through mInitializationHandler, whose message Bundle carries
				// the event type under "eventtype".
				CustomApplication.INSTANCE.init(mInitializationHandler);
			} else {
				CustomApplication.INSTANCE.getCustomerUtils().clearCredentials();
				Log.i(TAG, "code1shop initializing Darwin nextStepClicked: countryIso : " + mCurrentCountry.getCountryIso() + " countryUrl : "
						+ mCurrentCountry.getUrl());

				Darwin.initialize(getBaseActivity().getApplicationContext(), mCurrentCountry.getCountryIso(), mCurrentCountry.getName(),
						mCurrentCountry.getUrl());
				RequestManager.newRequest(new MainMD5Request()).setCallback(mResponseCallback).setRequestPriority(0)
						.execute();
			}
			// The ISO is recorded on every switch, before any of the requests started above have
			// finished.
			CustomApplication.INSTANCE.setCurrentCountryIso(mCurrentCountry.getCountryIso());
		} else if (mLastCountry != null && mCurrentCountry != null && mLastCountry.getCountryIso().equalsIgnoreCase(mCurrentCountry.getCountryIso())) {
			// Saving the same country again just leaves the screen.
			getBaseActivity().onBackPressed();
		}
	}

	private final Handler mInitializationHandler = new MyInitializationHandler(this);

	/**
	 * Holds the fragment only weakly, so a pending init message does not keep it alive; if the
	 * fragment has been collected, the message is dropped.
	 */
	private static class MyInitializationHandler extends Handler {

		private final WeakReference<Fragment> mFragmentWeakReference;

		MyInitializationHandler(Fragment fragment) {

			mFragmentWeakReference = new WeakReference<Fragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// msg.obj must be a Bundle with an EventType under "eventtype", because
			// onSuccessEvent(null, data) reads the type from there.
			Bundle data = (Bundle) msg.obj;
			ChooseCountryFragment fragment = (ChooseCountryFragment) mFragmentWeakReference.get();
			if (fragment != null) {
				fragment.onSuccessEvent(data);
			}
		}
	}

	/**
	 * Listener for item click under adapter
	 * Stores the clicked country as the current selection and highlights it
	 * 
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			if (mCanClick) {
				// The old position is saved before it is overwritten so onErrorEvent can restore
				// it.
				mLastCountryPostion = mCurrentCountryPostion;

				if (-1 != mCurrentCountryPostion) {
					mCurrentCountryPostion = -1;
				}

				// getItemAtPosition goes through the list's adapter, and the cast requires every
				// row to be a Country.
				mCurrentCountry = (Country) (parent.getItemAtPosition(position));
				mCurrentCountryPostion = position;

				getBaseActivity().activateNextStepButtonState();

				if (null != mCountriesListAdapter) {
					mCountriesListAdapter.setSelectedCountry(mCurrentCountryPostion);
				}
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.choose_country_fragment_layout, container, false);

		// Register listener for save button
		rootView.findViewById(R.id.choose_country_fragment_save_button).setOnClickListener(mOnClickListener);

		// Show countries list
		CustomExpandableListView countriesListView = (CustomExpandableListView) rootView.findViewById(R.id.choose_country_list_view);
		countriesListView.setExpanded(true);
		countriesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		countriesListView.setOnItemClickListener(mOnItemClickListener);

		// When the table is null or empty, no adapter is set and nothing is preselected.
		ArrayList<Country> countriesList = CountriesTableHelper.getCountries();
		if (countriesList != null && !countriesList.isEmpty()) {
			mCountriesListAdapter = new CountriesAdapter(getBaseActivity().getApplicationContext(), countriesList);
			countriesListView.setAdapter(mCountriesListAdapter);
			countriesListView.setVisibility(View.VISIBLE);

			/*
			 * Get global current locale and set selected country to that country
			 */
			String iso = getResources().getConfiguration().locale.getCountry();
			// First run preselects the country of the device locale; settings preselects the
			// current shop country instead. For example, a locale country "DE" selects the first
			// row whose ISO equals it ignoring case.
			if (FragmentType.SETTINGS == mNextFragmentType && mCurrentCountry != null) {
				iso = mCurrentCountry.getCountryIso();
			}
			Log.d(TAG, "DEVICE LOCALE -> " + iso);
			for (int i = 0; i < countriesList.size(); i++) {
				Country tempCountry = countriesList.get(i);
				Log.d(TAG, "LOCALE -> " + iso + " ; " + tempCountry.getCountryIso());
				// Rows with a null ISO are skipped. If nothing matches, the position stays as it
				// was and the next-step button is not enabled here.
				if (null != tempCountry.getCountryIso() && tempCountry.getCountryIso().equalsIgnoreCase(iso)) {

					mCurrentCountryPostion = i;
					mCurrentCountry = tempCountry;
					mCountriesListAdapter.setSelectedCountry(mCurrentCountryPostion);
					getBaseActivity().activateNextStepButtonState();
					break;
				}
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Re-enables list clicks that nextStepClicked disabled.
		mCanClick = true;

		// The settings flow allows going back and opening the drawer; first run keeps the drawer
		// locked closed so a country has to be chosen.
		if (FragmentType.SETTINGS == mNextFragmentType) {
			getBaseActivity().enableActionBarBackButton(true);
			getBaseActivity().unlockNavigationDrawer(Gravity.START);
		} else {
			Log.i(TAG, "code1lock locking screen : " + mNextFragmentType);
			getBaseActivity().lockNavigationDrawerClosed(Gravity.START);
		}

		// Set previously selected country
		if (-1 != mCurrentCountryPostion) {
			/*
			 * Post runnable after list is being loaded to apply state
			 */
			CustomApplication.HANDLER.postDelayed(mActivateNextStepButtonStateTask, 300);
		}
		
		// Country code and store brand are added only when the app already has a country with an
		// ISO. The same bundle, with begin_time added, is then reused for the timing event.
		Bundle mBundle = new Bundle();
		getResources();
		mBundle.putString("screen_name", "Settings Country Select");
		if(CustomApplication.INSTANCE.getCountry()!=null && CustomApplication.INSTANCE.getCountry().getCountryIso()!=null){
			mBundle.putString("country_code", CustomApplication.INSTANCE.getCountry().getCountryIso());
			mBundle.putString("store", Build.BRAND);
		}
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.CHOOSE_COUNTRY, mBundle);
		
		mBundle.putLong("begin_time", mBeginRequestMillis);
		TrackingManager.trackTiming(TrackingManager.TrackingScreen.CHOOSE_COUNTRY, mBundle);

	}

	private void onSuccessEvent(Bundle data) {

		// Entry point for init results from the handler: there is no request, so the event type
		// comes from the bundle.
		onSuccessEvent(null, data);

	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {

		// Entry point for request callbacks: the event type comes from the request and data is
		// null.
		onSuccessEvent(request, null);

	}

	@SuppressLint("NewApi")
	private void onSuccessEvent(BaseRequest baseRequest, Bundle data) {

		// Exactly one of baseRequest and data must be non-null. With both null,
		// data.getSerializable throws, and a null event type makes the enum switch throw.
		EventType eventType = null;
		if (baseRequest != null) {
			eventType = baseRequest.getEventType();
		} else {
			eventType = (EventType) data.getSerializable("eventtype");
		}

		switch (eventType) {
			case LOGOUT_EVENT:
				// After logout, stored credentials and cached data are cleared and init runs; its
				// result returns through mInitializationHandler.
				CustomApplication.INSTANCE.getCustomerUtils().clearCredentials();
				CustomApplication.INSTANCE.clearAllInfoAndData();
				CustomApplication.INSTANCE.init(mInitializationHandler);
				CustomApplication.setCustomer(null);
				CustomApplication.INSTANCE.setNewCustomer(false);
				CustomApplication.INSTANCE.setFirstListingCreatedState(false);
				break;

			case INITIALIZE:
				// Initializes Darwin with the chosen country and requests the MD5 against
				// RestContract.REQUEST_HOST, so mCurrentCountry must be set by this point.
				Log.i("COUNTRY_ERROR", "code1shop initializing Darwin INITIALIZE: countryIso : " + mCurrentCountry.getCountryIso() + " countryUrl : " + mCurrentCountry.getUrl());

				Darwin.initialize(getBaseActivity().getApplicationContext(), mCurrentCountry.getCountryIso(), mCurrentCountry.getName(),
						mCurrentCountry.getUrl());

				Bundle hostBundle = new Bundle();
				hostBundle.putString("host", RestContract.REQUEST_HOST);
				RequestManager.newRequest(new MainMD5Request()).setParameters(hostBundle)
						.setRequestPriority(0).setCallback(mResponseCallback).execute();
				break;
			case GET_API_INFO:
				Bundle bundle = new Bundle();
				// Clears cached data and the home fragment's categories, then issues the settings
				// and image-resolution requests together.
				CustomApplication.INSTANCE.clearAllInfoAndData();
				final HomeFragment fragment = (HomeFragment) getFragmentManager().findFragmentByTag(FragmentType.HOME.toString());
				if (fragment != null) {
					fragment.clearCategories();
				}
				bundle.putString("country_iso", mCurrentCountry.getCountryIso());
				RequestManager.newRequest(new MainGetBobSettingsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
				RequestManager.newRequest(new MainImageResolutionsRequest()).setCallback(mResponseCallback).execute();
				break;
			case GET_BOB_SETTINGS_EVENT:
				// Results that arrive after the fragment has left its activity are dropped.
				if (getBaseActivity() == null || isDetached()) {
					return;
				}
				
				// The settings response replaces the selected country, so every step below uses
				// the server's data and locale for it.
				mCurrentCountry = ((MainGetBobSettingsRequest) baseRequest).getResponse();
				CustomApplication.INSTANCE.setCountry(mCurrentCountry);
				
				Bundle countryBundle = new Bundle();
				countryBundle.putString("country_code", mCurrentCountry.getCountryIso());
				TrackingManager.trackScreen(TrackingManager.TrackingScreen.CHOOSE_COUNTRY, countryBundle);
				// store is added after trackScreen has already run, so that screen event does not
				// carry it.
				countryBundle.putString("store", Build.BRAND);
				
				// Locale, currency and shop configuration are all updated before the main layout
				// and drawer are redrawn.
				Darwin.updateConfiguration(getBaseActivity().getApplicationContext(), mCurrentCountry.getLocale());
				CurrencyFormatter.initialize(getBaseActivity().getApplicationContext(), mCurrentCountry);

				ShopSelector.resetConfiguration(getBaseActivity(), mCurrentCountry.getLocale());

				// apply the application font fix
				CustomApplication.INSTANCE.fontFix();

				// reloads drawerlayout and activity menus
				getBaseActivity().redrawMainLayoutAndNavDrawer();

				// The settings flow resets the form registry and the last-viewed table, then loads
				// forms and continues in INIT_FORMS. First run goes straight to home.
				if (FragmentType.SETTINGS == mNextFragmentType) {
					CustomApplication.INSTANCE.setFormDataRegistry(new HashMap<>());
					LastViewedTableHelper.clear();
					RequestManager.newRequest(new FormsIndexRequest()).setCallback(mResponseCallback).execute();
				} else {
					// For an RTL locale, or when the app is already flagged RTL, the activity is
					// recreated and the flag toggled: flag false with an RTL locale becomes true,
					// and flag true becomes false. Below API 11 nothing changes.
					if(ViewUtils.isRTL(ShopSelector.sLocale) || CustomApplication.INSTANCE.isRTL()){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
							getBaseActivity().recreate();
							if(!CustomApplication.INSTANCE.isRTL()){
								CustomApplication.INSTANCE.setRTL(true);
							} else{
								CustomApplication.INSTANCE.setRTL(false);
							}
						}
					}
					getBaseActivity().hideLoading();
					// show home fragment now since everything is set
					Intent intent = new Intent(getBaseActivity().getApplicationContext(), MainFragmentActivity.class);
					// CLEAR_TOP removes activities above an existing MainFragmentActivity, and the
					// extra asks it to open HOME.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("pt.rocket.view.FragmentType", FragmentType.HOME);
					startActivity(intent);
				}
				break;

			case INIT_FORMS:
				if (getBaseActivity() == null || isDetached()) {
					return;
				}
				getBaseActivity().updateNavigationDrawerInfo();
				getBaseActivity().displayInformationMessage(
						getResources().getString(R.string.STRING_SETTINGS_CHANGE_COUNTRY_SUCCESSFULY), false);
				getBaseActivity().hideLoading();
				
				Intent intent = new Intent(getBaseActivity().getApplicationContext(), MainFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("pt.rocket.view.FragmentType", FragmentType.HOME);
				// The RTL flag is reset before the check below, so only the new locale decides it.
				// An RTL locale sets the flag true and recreates the activity; any other locale
				// leaves it false.
				CustomApplication.INSTANCE.setRTL(false);
				startActivity(intent);
				
				if(ViewUtils.isRTL(ShopSelector.sLocale) || CustomApplication.INSTANCE.isRTL()){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
						if(!CustomApplication.INSTANCE.isRTL()){
							CustomApplication.INSTANCE.setRTL(true);
						} else{
							CustomApplication.INSTANCE.setRTL(false);
						}
						getBaseActivity().recreate();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {

		// Returns true in every case.
		switch (request.getEventType()) {
			case LOGOUT_EVENT:
				// A failed logout still clears local credentials and runs init, so the country
				// switch goes on.
				CustomApplication.INSTANCE.getCustomerUtils().clearCredentials();
				CustomApplication.INSTANCE.init(mInitializationHandler);
				break;
			// A forms failure ends like a success: the change-country message is shown and home is
			// opened, but without the RTL recreate done on success.
			case INIT_FORMS:
				getBaseActivity().updateNavigationDrawerInfo();
				getBaseActivity().displayInformationMessage(
						getResources().getString(R.string.STRING_SETTINGS_CHANGE_COUNTRY_SUCCESSFULY), false);
				getBaseActivity().hideLoading();

				Intent intent = new Intent(getBaseActivity().getApplicationContext(), MainFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("pt.rocket.view.FragmentType", FragmentType.HOME);
				CustomApplication.INSTANCE.setRTL(false);
				startActivity(intent);
				break;
			default:
				// Any other failure undoes the switch. Clicks are re-enabled, an error is shown,
				// the highlight moves back to mLastCountryPostion, and Darwin and the app country
				// are reset to mLastCountry.
				mCanClick = true;
				getBaseActivity().displayInformationMessage(getResources().getString(R.string.STRING_GENERIC_ERROR_TEXT), true);

				// mLastCountryPostion may be -1, which passes the bound check and clears the
				// highlight. Only a position at or beyond the count reaches the explicit -1
				// branch.
				if (mCountriesListAdapter != null && mLastCountryPostion < mCountriesListAdapter.getCount()) {
					mCountriesListAdapter.setSelectedCountry(mLastCountryPostion);
					mCurrentCountryPostion = mLastCountryPostion;
					mCountriesListAdapter.notifyDataSetChanged();
				} else if (mCountriesListAdapter != null) {
					mCountriesListAdapter.setSelectedCountry(-1);
				}
				// On first run mLastCountry is null, so no earlier country is restored.
				if (mLastCountry != null) {

					Darwin.initialize(getBaseActivity().getApplicationContext(), mLastCountry.getCountryIso(), mLastCountry.getName(), mLastCountry.getUrl());
					CustomApplication.INSTANCE.setCountry(mLastCountry);
				}

				if (FragmentType.SETTINGS == mNextFragmentType) {												
					getBaseActivity().enableActionBarBackButton(true);
					getBaseActivity().unlockNavigationDrawer(Gravity.START);
				}

				// The button stays disabled until another row is clicked.
				getBaseActivity().disableNextStepButtonState();
				getBaseActivity().hideLoading();
				break;
		}

		return true;
	}
}
