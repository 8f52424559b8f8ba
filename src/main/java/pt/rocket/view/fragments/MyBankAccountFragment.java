/*
 * Shows the customer's buyer and seller bank accounts, using account settings fetched on every
 * resume. Edit buttons and the add button open the BANK_ACCOUNT_INFO screen with the accounts in a
 * bundle: the account being edited goes under "bank_account" and the other under
 * "other_bank_account". When the settings carry no bank info at all, that screen is opened once
 * automatically. mUserAccountSettings is filled only by the settings response, and the click
 * handlers and addBankAccount dereference it, so they expect that response to have arrived. The
 * global customer is saved in the instance state and restored from it.
 */
package pt.rocket.view.fragments;

import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAccountSettingsRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.BankAccount;
import pt.rocket.view.objects.Customer;
import pt.rocket.view.objects.CustomerAccountInfo;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MyBankAccountFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Set only by a GET_CUSTOMER_ACCOUNT_SETTINGS success and replaced on every resume.
	 */
	private CustomerAccountInfo mUserAccountSettings;
	private CustomTextView mBankAccountTitle;
	private LinearLayout mBankAccountEditButton;
	private View mBankAccountDetails;
	private View mOtherBankAccountContainer;
	private View mOtherBankAccountDetails;
	/**
	 * Makes sure the automatic jump to the add screen happens at most once per fragment instance,
	 * so returning without adding does not reopen it.
	 */
	private boolean mAddScreenShown = false;
	
	public MyBankAccountFragment() {
		super(R.string.STRING_BANK_ACCOUNT_LABEL, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.MY_BANK_ACCOUNT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Puts the customer saved in onSaveInstanceState back into CustomApplication before the
		// views are built.
		if(savedInstanceState != null){
			CustomApplication.setCustomer((Customer) savedInstanceState.getParcelable("customer"));
		}
		
		final View body = inflater.inflate(R.layout.my_bank_account_fragment_layout, container,false);
		
		mBankAccountTitle = (CustomTextView) body.findViewById(R.id.bank_account_information_title);
		
		mBankAccountEditButton = (LinearLayout) body.findViewById(R.id.bank_account_information_edit);
		mBankAccountEditButton.setOnClickListener(this);
		
		mBankAccountDetails = body.findViewById(R.id.bank_account_details);
		
		mOtherBankAccountContainer = body.findViewById(R.id.other_bank_account_container);
		
		LinearLayout otherBankAccountEditButton = (LinearLayout) body.findViewById(R.id.other_bank_account_information_edit);
		otherBankAccountEditButton.setOnClickListener(this);
		
		mOtherBankAccountDetails = body.findViewById(R.id.other_bank_account_details);
		
		return body;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
		// Loading is shown before the detached check, and the settings request below is also sent
		// outside that check; hideLoading runs when updateBankAccountInfo finishes or when an
		// error arrives.
		getBaseActivity().showLoading(false);
	    
	    if ( !( isDetached() ) ) {
    		getBaseActivity().hideSoftKeyboard();
    		
    		
    		TypedValue typedValue = new TypedValue();
    		Theme theme = getBaseActivity().getTheme();
    		theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
    		int colorRes = typedValue.resourceId;
    	    super.setSingleFabInsteadOfMenu(
    	    		0, 
    	    		R.drawable.ic_plus,
    	    		getResources().getColor(colorRes),
    	    		getResources().getColor(colorRes),
    	    		true, 
    	    		new View.OnClickListener() {
    	    			
    	    			@Override
    	    			public void onClick(final View v) {
    	    				addBankAccount();
    	    			}
    	    		}, 
    	    		null, false);
	    }
	    
        Bundle screenData = new Bundle();
        screenData.putString("screen_name", "Settings Payment");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.EDIT_BANK_ACCOUNT, screenData);

	    // Settings are reloaded on each resume so changes saved on the bank account screen show up
	    // here.
	    RequestManager.newRequest(new CustomerAccountSettingsRequest())
		.setCallback(mResponseCallback)
		.execute();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the global CustomApplication.CUSTOMER under the key that onCreateView reads back.
		outState.putParcelable("customer", CustomApplication.CUSTOMER);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i("BACKGROUND_ISSUE", " ON DESTROY ");
	}
	
	
	private void updateBankAccountInfo(){
		// Null bank info means no account exists yet: the add button is hidden and the add screen
		// opens, at most once.
		if(null !=  mUserAccountSettings.getBankInfo()){
			// With both accounts present the second section is shown and the add button is hidden;
			// with only one account, that one fills the first section under a buyer or seller
			// title and the add button stays available.
			if(null != mUserAccountSettings.getBankInfo().getBuyerAccount() && null != mUserAccountSettings.getBankInfo().getSellerAccount()){
				mBankAccountTitle.setText(getResources().getString(R.string.STRING_MY_ACCOUNT_BUYER_BANK_INFO_STRING));
				mBankAccountEditButton.setVisibility(View.VISIBLE);
				fillBankAccountInformation(mBankAccountDetails, mUserAccountSettings.getBankInfo().getBuyerAccount());
				mOtherBankAccountContainer.setVisibility(View.VISIBLE);
				fillBankAccountInformation(mOtherBankAccountDetails, mUserAccountSettings.getBankInfo().getSellerAccount());	
				getBaseActivity().hideSingleFab();
			}else if(null != mUserAccountSettings.getBankInfo().getBuyerAccount()){
				mBankAccountTitle.setText(getResources().getString(R.string.STRING_MY_ACCOUNT_BUYER_BANK_INFO_STRING));
				mBankAccountEditButton.setVisibility(View.VISIBLE);
				fillBankAccountInformation(mBankAccountDetails, mUserAccountSettings.getBankInfo().getBuyerAccount());
				getBaseActivity().showFabSingleAnimation();
			}else if(null != mUserAccountSettings.getBankInfo().getSellerAccount()){
				mBankAccountTitle.setText(getResources().getString(R.string.STRING_MY_ACCOUNT_SELLER_BANK_INFO_STRING));
				mBankAccountEditButton.setVisibility(View.VISIBLE);
				fillBankAccountInformation(mBankAccountDetails, mUserAccountSettings.getBankInfo().getSellerAccount());
				getBaseActivity().showFabSingleAnimation();
			}
			
		}else{
			getBaseActivity().hideSingleFab();
			if(!mAddScreenShown){
				mAddScreenShown = true;
				addBankAccount();
			}

		}
		
		getBaseActivity().hideLoading();
	}
	
	/**
	 * Only the account name is filled in; its container is made visible only for a non-null,
	 * non-empty name and is otherwise left in its layout state.
	 */
	private static void fillBankAccountInformation(View mainView, BankAccount account){
		/* Account Name */
		View accountNameContainer = mainView.findViewById(R.id.bank_account_name_container);
		if(null != account.getBankAccountName() && !account.getBankAccountName().isEmpty()){
			accountNameContainer.setVisibility(View.VISIBLE);
			CustomTextView accountNameInfo = (CustomTextView) accountNameContainer.findViewById(R.id.bank_account_name_value);
			accountNameInfo.setText(account.getBankAccountName());
		}
		
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		if(viewId == R.id.bank_account_information_edit){
			// The main edit button edits the buyer account when there is one, otherwise the seller
			// account; the other account is passed alongside and may be null.
			if(null !=  mUserAccountSettings.getBankInfo()){
				if(null != mUserAccountSettings.getBankInfo().getBuyerAccount()){
					Bundle arguments = new Bundle();
					arguments.putParcelable("other_bank_account", mUserAccountSettings.getBankInfo().getSellerAccount());
					arguments.putParcelable("bank_account", mUserAccountSettings.getBankInfo().getBuyerAccount());
					ScreenManager
					.newScreen(FragmentType.BANK_ACCOUNT_INFO)
					.setParent(FragmentType.MY_ACCOUNT_INFO)
					.setParameters(arguments)
					.show(getBaseActivity());
				}else if(null != mUserAccountSettings.getBankInfo().getSellerAccount()){
					Bundle arguments = new Bundle();
					arguments.putParcelable("other_bank_account", mUserAccountSettings.getBankInfo().getBuyerAccount());
					arguments.putParcelable("bank_account", mUserAccountSettings.getBankInfo().getSellerAccount());
					ScreenManager
					.newScreen(FragmentType.BANK_ACCOUNT_INFO)
					.setParent(FragmentType.MY_ACCOUNT_INFO)
					.setParameters(arguments)
					.show(getBaseActivity());
				}
	  
			}
		}else if (viewId == R.id.other_bank_account_information_edit){
			// The second edit button always edits the seller account, which is only shown when
			// both accounts exist.
			if(null != mUserAccountSettings.getBankInfo() && null != mUserAccountSettings.getBankInfo().getSellerAccount()){
				Bundle arguments = new Bundle();
				arguments.putParcelable("other_bank_account", mUserAccountSettings.getBankInfo().getBuyerAccount());
				arguments.putParcelable("bank_account", mUserAccountSettings.getBankInfo().getSellerAccount());
				ScreenManager
				.newScreen(FragmentType.BANK_ACCOUNT_INFO)
				.setParent(FragmentType.MY_ACCOUNT_INFO)
				.setParameters(arguments)
				.show(getBaseActivity());				
			}
		}
		
	}
	
	private void addBankAccount(){
		Bundle tracking = new Bundle();
		Bundle arguments = new Bundle();
      	
      	tracking.putString("category", "MyAccount");
      	tracking.putString("action", "BankAccount");
      	
	    // With one existing account, the form opens with that account as "other_bank_account" and
	    // no "bank_account", and this is tracked as an "Edit" of the bank account.
	    if(null !=  mUserAccountSettings.getBankInfo()){
			if(null != mUserAccountSettings.getBankInfo().getBuyerAccount()){
				arguments.putParcelable("other_bank_account", mUserAccountSettings.getBankInfo().getBuyerAccount());
				tracking.putString("label", "Edit");
				TrackingManager.trackEvent(
		        		TrackingManager.TrackingEvent.EDIT_BANK_ACCOUNT,
						tracking);
				
				ScreenManager
				.newScreen(FragmentType.BANK_ACCOUNT_INFO)
				.setParent(FragmentType.MY_BANK_ACCOUNT)
				.setParameters(arguments)
				.addToBackstack()
				.show(getBaseActivity());	
			}else if(null != mUserAccountSettings.getBankInfo().getSellerAccount()){
				arguments.putParcelable("other_bank_account", mUserAccountSettings.getBankInfo().getSellerAccount());
				tracking.putString("label", "Edit");
				TrackingManager.trackEvent(
		        		TrackingManager.TrackingEvent.EDIT_BANK_ACCOUNT,
						tracking);
				
				ScreenManager
				.newScreen(FragmentType.BANK_ACCOUNT_INFO)
				.setParent(FragmentType.MY_BANK_ACCOUNT)
				.setParameters(arguments)
				.addToBackstack()
				.show(getBaseActivity());	
			}
			
			
		}else{
			
			// Without any bank info the form opens empty under MY_ACCOUNT_INFO and the tracking
			// label is "Add".
			tracking.putString("label", "Add");
			TrackingManager.trackEvent(
	        		TrackingManager.TrackingEvent.ADD_BANK_ACCOUNT,
					tracking);
			
			ScreenManager
			.newScreen(FragmentType.BANK_ACCOUNT_INFO)
			.setParent(FragmentType.MY_ACCOUNT_INFO)
			.setParameters(arguments)
			.addToBackstack()
			.show(getBaseActivity());			
		}
	}
	
	@Override
	protected void onSuccessEvent(final BaseRequest request) {
		
		
		switch (request.getEventType()) {
		
        
        case GET_CUSTOMER_ACCOUNT_SETTINGS:
        	// The response is stored before updateBankAccountInfo runs, because that method and
        	// the click handlers read it.
        	mUserAccountSettings = ((CustomerAccountSettingsRequest) request).getResponse();
        	updateBankAccountInfo();
        	getBaseActivity().hideLoading();
        	break;
			
		default:
			break;
		}
	}
	
	@Override
	protected boolean onErrorEvent(final BaseRequest request) {
		
		if (!getBaseActivity().handleErrorResponse(request.getResponseBundle())) {
			
			getBaseActivity().hideLoading();
			
			switch (request.getEventType()) {
			
			case GET_CUSTOMER_ACCOUNT_SETTINGS:
				break;
			case GET_BANK_ACCOUNT:
				break;
			default:
				break;
			}
			
			// This returns mHasCache when the activity did not handle the error itself; an error
			// the activity did handle returns true.
			if (!mHasCache) {
				return false;
			} else {
				return mHasCache;
			}
			
		}
		
		return true;
	}

}
