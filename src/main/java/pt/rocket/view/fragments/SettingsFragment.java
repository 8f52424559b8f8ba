/*
 * Builds the settings dashboard, wiring each section row to one shared click listener that opens
 * the matching screen and sends signed-out users to login with their target stored as the next
 * registration step. onResume updates the country label, then either redraws from the cached about
 * blocks or, when the country differs from the one last fetched for, starts a
 * MainGetAboutBlocksRequest and blocks clicks until onSuccessEvent or onErrorEvent answers it. The
 * mCanClick flag is the state those callbacks share with the listener, and mBeginRequestMillis
 * from onCreate feeds the timing event sent on each draw.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.AvailableCountriesRequest;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.MainGetAboutBlocksRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.database.CountriesTableHelper;
import pt.rocket.view.objects.AboutStaticBlock;
import pt.rocket.view.objects.Country;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Settings dashboard: country, account, addresses, payment, shop,
 * newsletter and push notification sections.
 */
public class SettingsFragment extends BaseFragment {
	/**
	 * Shows the current country's name; it is assigned in onCreateView, so onResume relies on the
	 * view having been created first.
	 */
	private TextView mChangeCountryButton;

	/**
	 * About blocks from the last successful GET_ABOUT_BLOCKS response; null until one arrives.
	 */
	private ArrayList<AboutStaticBlock> mBlocks = null;

	/**
	 * Container that drawAboutBlocksLayout empties on every draw.
	 */
	private LinearLayout mSettingsContainer;

	/**
	 * Country ISO the about-blocks request was last sent for, compared case-insensitively in
	 * onResume to decide whether the cache still fits.
	 */
	private String mLastCountryIso = null;

	/**
	 * False while an about-blocks request is pending, so section taps are ignored until
	 * onSuccessEvent or onErrorEvent sets it back to true.
	 */
	private boolean mCanClick = true;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			// The network check comes before the mCanClick check, so offline taps show the message
			// even while a request is pending.
			if(!getBaseActivity().isNetworkAvailable()){
				getBaseActivity().displayInformationMessage(getBaseActivity().getString(R.string.STRING_NO_INTERNET_CONNECTION), true);
				return;
			}
			
			if (mCanClick){
				if(R.id.country_section == id){
					// Registers SETTINGS as the next step with no bundle before opening the
					// country chooser, which goes on the back stack.
					CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.SETTINGS);
					CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);							
					ScreenManager.newScreen(FragmentType.CHOOSE_COUNTRY).addToBackstack().show(getBaseActivity());
				}
				else if (R.id.account_section == id){
					checkForLoginAndSwitchFragment(FragmentType.MY_ACCOUNT_INFO);
				}
				else if (R.id.address_section == id){
					checkForLoginAndSwitchFragment(FragmentType.ADDRESSES);
				}
				else if (R.id.paymant_section == id){
					checkForLoginAndSwitchFragment(FragmentType.MY_BANK_ACCOUNT);
				}
				else if (R.id.shop_section == id){
					checkForLoginAndSwitchFragment(FragmentType.SHOP_INFO);
				}
				else if (R.id.newsletter_section == id){
					checkForLoginAndSwitchFragment(FragmentType.NEWSLETTER);
				}
				else if (R.id.push_notifications_section == id){
					
					checkForLoginAndSwitchFragment(FragmentType.PUSH_NOTIFICATIONS_FRAGMENT);
				}
			}
		}
	};

	public SettingsFragment() {
		super(R.string.STRING_NAV_SETTINGS_LABEL,null,false);
		
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.SETTINGS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasFABMenuEnabled(false);
		// Start time for the timing event in drawAboutBlocksLayout; set once per creation, so
		// later redraws report time since creation rather than since a request.
		mBeginRequestMillis = System.currentTimeMillis();
	}
	
	
    @Override
    public void onResume() {
    	Log.d(TAG, " ON RESUME -> ");
        super.onResume();
        // Reset before the branch below, which turns it off again when a new request starts.
        mCanClick = true;
		 
		if(null != CustomApplication.INSTANCE.getCountry() && null != CustomApplication.INSTANCE.getCountry().getName()){
			mChangeCountryButton.setText(CustomApplication.INSTANCE.getCountry().getName());
		}
		
		// Since && binds tighter than ||, this reads (blocks cached and ISO known and (no country
		// or same ISO)) or no country. Example: blocks cached for "PT" while the country is now
		// "NG" fails both parts, so a new request is sent; with no country at all it always
		// redraws, which also keeps the else branch from calling getCountryIso on a null country.
		if (null != mBlocks && null != mLastCountryIso
				&& (null == CustomApplication.INSTANCE.getCountry() || mLastCountryIso.equalsIgnoreCase(CustomApplication.INSTANCE.getCountry().getCountryIso()))
				|| null == CustomApplication.INSTANCE.getCountry()) {				
			drawAboutBlocksLayout();
		} else {
			Log.d(TAG, " ON RESUME -> GETABOUTSTATICBLOCKSHELPER ");
			getBaseActivity().showLoading(false);
			mCanClick = false;
			// Stored before the response arrives, so the next onResume treats this country as
			// already fetched.
			mLastCountryIso = CustomApplication.INSTANCE.getCountry().getCountryIso();
			RequestManager.newRequest(new MainGetAboutBlocksRequest()).setCallback(mResponseCallback).execute();
		}
		

		
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", "Settings Dashboard");
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.SETTINGS, bundle);
		
		
		// The country button is enabled only if the network is available at resume time.
		if(!getBaseActivity().isNetworkAvailable()){
			mChangeCountryButton.setEnabled(false);
		}else{
			mChangeCountryButton.setEnabled(true);
		}
		getBaseActivity().hideSoftKeyboard();
        
    }

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		// Only GET_ABOUT_BLOCKS is handled; other successes, such as the available-countries
		// request sent from onCreateView, are ignored here.
		switch(request.getEventType()){
		case GET_ABOUT_BLOCKS:
			mCanClick = true;
			this.mBlocks = ((MainGetAboutBlocksRequest)request).getResponse();
			drawAboutBlocksLayout();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// Errors arriving while detached or hidden are dropped without touching the UI, yet true
		// is still returned.
		if (!this.isDetached() && this.isVisible()) {
			switch(request.getEventType()){
			case GET_ABOUT_BLOCKS:
				mCanClick = true;
				// Redraws with whatever blocks were cached before, possibly null, so the loading
				// indicator is hidden and clicks resume.
				drawAboutBlocksLayout();
				break;
			default:
				getBaseActivity().handleErrorResponse(request.getResponseBundle());
				break;
			}
			getBaseActivity().hideLoading();
		}
		return true;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, " ON CREATE VIEW ");
        super.onCreateView(inflater, container, savedInstanceState); 
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        
		((RelativeLayout)view.findViewById(R.id.account_section)).setOnClickListener(mOnClickListener);
		((RelativeLayout)view.findViewById(R.id.address_section)).setOnClickListener(mOnClickListener);
		((RelativeLayout)view.findViewById(R.id.paymant_section)).setOnClickListener(mOnClickListener);
		((RelativeLayout)view.findViewById(R.id.push_notifications_section)).setOnClickListener(mOnClickListener);
		((RelativeLayout)view.findViewById(R.id.shop_section)).setOnClickListener(mOnClickListener);
		((RelativeLayout)view.findViewById(R.id.newsletter_section)).setOnClickListener(mOnClickListener);
        
        View change_country_container = view.findViewById(R.id.change_country_container);
        mChangeCountryButton = (TextView) view.findViewById(R.id.change_country_button);
        ((RelativeLayout)view.findViewById(R.id.country_section)).setOnClickListener(mOnClickListener);
        RoundedImageView flag = ((RoundedImageView)view.findViewById(R.id.choose_country_flag));
        flag.hasStroke(true);
        mSettingsContainer = (LinearLayout) view.findViewById(R.id.settings_kaymu_blocks_container);
        change_country_container.setVisibility(View.VISIBLE);
        
        // Countries are requested only when the stored list exists but is empty; a null list skips
        // the request.
        if(CountriesTableHelper.getCountries() != null && CountriesTableHelper.getCountries().isEmpty()){
			RequestManager.newRequest(new AvailableCountriesRequest()).setCallback(mResponseCallback).execute();
		 }
        Country currCountry = CustomApplication.INSTANCE.getCountry();
        if(currCountry != null) {
        	String url = currCountry.getFlag();
        	// The flag is loaded only for a non-null, non-empty URL; otherwise nothing is loaded
        	// into it.
        	if(url != null && !url.isEmpty()) {
        		RocketImageLoader.getInstance().loadImage(url, flag);
        	}
        }
        return view;
    }

	private void drawAboutBlocksLayout() {
		// Empties the container, sends the timing event and then hides the loading indicator shown
		// by onResume; the cached blocks are not read here.
		mSettingsContainer.removeAllViews();

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Settings");
        bundle.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.SETTINGS, bundle);


        getBaseActivity().hideLoading();
	}
	
	/**
	 * Logged-in users get the target pushed onto the back stack; others have it stored as the next
	 * registration step and are sent to LOGIN, which is shown without adding to the back stack.
	 */
	private void checkForLoginAndSwitchFragment(FragmentType targetType) {
		if(CustomApplication.INSTANCE.isLoggedIn()){
			ScreenManager.newScreen(targetType).addToBackstack().show(getBaseActivity());
		} else {
			CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(targetType);
			CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(null);	
			ScreenManager.newScreen(FragmentType.LOGIN).show(getBaseActivity());
		}
	}
}
