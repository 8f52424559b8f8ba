/*
 * Shows the signed-in customer's saved addresses in a grid. The list is fetched again on every
 * resume and sorted so that addresses with a default flag come first. Tapping an address opens the
 * edit screen. When the fragment is opened with the "from_checkout" argument, a tap instead marks
 * that address, passes its id to the host activity and goes back. The mAddNewAddress flag ties
 * this screen to the add-address screen: an empty list opens that screen automatically, and coming
 * back while the list is still empty leaves this screen. mAddresses is set by the list response
 * and later read by the item click listener.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddressDeleteRequest;
import pt.rocket.framework.requests.CustomerAddressListRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.MyAccountAddressesAdapter;
import pt.rocket.view.components.CustomExpandableGridView;
import pt.rocket.view.objects.Address;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MyAccountAddressesFragment extends BaseFragment {
	
    /**
     * Sorted list from the last successful list response; null until then, and indexed by grid
     * position when an address is chosen in selection mode.
     */
    private ArrayList<Address> mAddresses;
    
	private CustomExpandableGridView mAddressesGridView;
	
	private View mLoading;
	
	/**
	 * True while the add-address screen has been opened from here, either by the button or
	 * automatically on an empty list; onResume and fillInAddresses read it to decide whether to
	 * leave instead of showing an empty grid.
	 */
	private boolean mAddNewAddress = false;
	
	/**
	 * Set only from the "from_checkout" argument; it switches taps from editing to choosing and is
	 * passed to the adapter when it is created.
	 */
	private boolean mAddressSelectionActive = false;
	
	private int mSelectedId;
	
	private OnAddressChosenListener mChosenAdressListener;
	
	public interface OnAddressChosenListener {
		public void onChosenAddress(int id);
	}
	
	public MyAccountAddressesFragment() {
		super(R.string.STRING_ADDRESSES_ACCOUNT_LABEL, null, true);
	}
	
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.ADDRESSES;
	}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The host activity must implement OnAddressChosenListener, otherwise this cast throws
    	// ClassCastException on attach.
    	mChosenAdressListener = (OnAddressChosenListener) activity;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasFABMenuEnabled(false);
	    
	    Bundle arguments = getArguments();
	    // The address id is read only when "from_checkout" is present, so mSelectedId stays 0
	    // outside checkout.
	    if(arguments != null && arguments.containsKey("from_checkout")){
	    	mAddressSelectionActive = true;
	    	mSelectedId = arguments.getInt("address_id");
	    }
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View body = inflater.inflate(R.layout.my_account_addresses_layout, container, false);
		
		mAddressesGridView = (CustomExpandableGridView) body.findViewById(R.id.addresses_grid);
		mAddressesGridView.setOnItemClickListener(mOnItemClickListener);
		
		return body;
	}
	
	@Override
    public void onResume() {
        super.onResume();

        if (!isDetached()) {
        	// Returning from the add screen while the last known list is null or empty leaves this
        	// screen; the back press is posted so it runs after onResume has returned.
        	if (mAddNewAddress && (mAddresses == null || mAddresses.isEmpty())) {
        		new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						getBaseActivity().onBackPressed();
					}
				});
        	} else {
        		getBaseActivity().hideSoftKeyboard();
        		showLoading();
                
                // Reloading on each resume lets additions and edits made on other screens show up;
                // the loading overlay stays visible until a list response or an error arrives.
                getAddresses();
                
        		// Resolves the theme's colorPrimary attribute to a color resource id, and that
        		// color is then used for both color arguments of the single add button.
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
        	    				onClickNewAddress();
        	    			}
        	    		}, 
        	    		null);
        	    
				getBaseActivity().showFabSingleAnimation();
        	}
            
            Bundle screenData = new Bundle();
            screenData.putString("screen_name", "Settings Address");
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.MY_ADDRESSES, screenData);
        }
    }
	
	@Override
	protected void onSuccessEvent(final BaseRequest request) {
		switch (request.getEventType()) {
		case GET_CUSTOMER_ADDRESSES_EVENT:
			mAddresses = ((CustomerAddressListRequest) request).getResponse();
            // A null response leaves the grid and the flags as they are, but the overlay is still
            // hidden below.
            if(mAddresses != null){
            	// Addresses are sorted in place before being shown, so grid positions match the
            	// order in mAddresses.
            	Collections.sort(mAddresses, new AddressTypeComparator());
            	fillInAddresses(mAddresses);
            }
			hideLoading();
			break;
		case DELETE_ADDRESS_EVENT:
			getBaseActivity().displayInformationMessage(getString(R.string.STRING_ADDRESS_DELETED), false);
			trackingDeleteAddress();
			// The overlay shown by onDelete stays visible until the reloaded list hides it.
			getAddresses();
			break;
		}
	}
	
	@Override
	protected boolean onErrorEvent(final BaseRequest request) {
		// Event-specific handling only runs when the activity did not already handle the error;
		// either way the overlay is hidden and true is returned.
		if (!getBaseActivity().handleErrorResponse(request.getResponseBundle())) {
			switch (request.getEventType()) {
			case GET_CUSTOMER_ADDRESSES_EVENT:
				break;
			case DELETE_ADDRESS_EVENT:
				getBaseActivity().displayInformationMessage(getString(R.string.STRING_MY_ACCOUNT_ERROR_REMOVING_ADDRESSES), true);
				break;
			}
		}
		hideLoading();
		return true;
	}
	
	private void getAddresses() {
		if (!isDetached()) {
			RequestManager.newRequest(new CustomerAddressListRequest())
			.setCallback(mResponseCallback)
			.execute();
		}
	}
	
	/**
	 * Three cases: a non-empty list fills the grid and clears mAddNewAddress; the first empty
	 * result hides the add buttons and opens the add screen; a second empty result in a row clears
	 * the flag and goes back.
	 */
	private void fillInAddresses(final ArrayList<Address> mAddresses) {
		if (mAddresses != null && !mAddresses.isEmpty()) {
			final MyAccountAddressesAdapter adapter = ((MyAccountAddressesAdapter) mAddressesGridView.getAdapter());
			// The first fill creates the adapter, preselects the checkout address and registers
			// the edit and delete listener; later fills reuse that adapter and only replace its
			// contents.
			if (adapter == null) {
				MyAccountAddressesAdapter newAdapter = new MyAccountAddressesAdapter(getBaseActivity(), mAddresses, mAddressSelectionActive);
				if(mAddressSelectionActive){
					newAdapter.setSelectedById(mSelectedId);
					newAdapter.notifyDataSetChanged();
				}
				mAddressesGridView.setAdapter(newAdapter);
				mAddressesGridView.setVisibility(View.VISIBLE);
				newAdapter.setAddressMaintnanceClickListener(mAddressMaintnanceCliclListener);
			} else {
				adapter.clear();
				adapter.addAll(mAddresses);
				adapter.notifyDataSetChanged();
			}
			mAddNewAddress  = false;
		} else if (!mAddNewAddress) {
			mAddNewAddress = true;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					setHasFABMenuEnabled(false);
					getBaseActivity().hideFABMenuAnimation();
					getBaseActivity().hideFABMenu();
					getBaseActivity().hideSingleFab();
				}
			});
			
			// The add screen is opened 250 ms later, after the posted runnable above has hidden
			// the menu and the single button.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
					.setParent(FragmentType.ADDRESSES)
					.setParameters(bundle)
					.show(getBaseActivity());
				}
			}, 250);
		} else {
        	mAddNewAddress = false;
        	getBaseActivity().onBackPressed();
		}
	}
	
	private void showLoading() {
    	// The overlay view is looked up lazily because getView() is null until the layout has been
    	// created.
    	if (mLoading == null) {
    		View view = getView();
    		if (view != null) {
    			mLoading = view.findViewById(R.id.addresses_loading_overlay);
    		}
    	}
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}
    }

    private void hideLoading() {
    	if (mLoading == null) {
    		View view = getView();
    		if (view != null) {
    			mLoading = view.findViewById(R.id.addresses_loading_overlay);
    		}
    	}
    	getBaseActivity().hideLoading();
    	mLoading.setVisibility(View.GONE);
    }
	
	private void onClickNewAddress() {
		mAddNewAddress = true;
		
		Bundle bundle = new Bundle();
		
		MyAccountAddressesAdapter adapter = (MyAccountAddressesAdapter) mAddressesGridView.getAdapter();
		
		if(adapter != null){
			// "has_address" is only put in the bundle when the grid already shows at least one
			// address.
			if(adapter.getCount() > 0){
				bundle.putBoolean("has_address", true);
			}
			
		}
		trackingAddNewAddress();
		ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
		.setParent(FragmentType.ADDRESSES)
		.setParameters(bundle)
		.show(getBaseActivity());
	}
	
	private static void trackingAddNewAddress() {
		Bundle data = new Bundle();
        TrackingManager.trackEvent(
        		TrackingManager.TrackingEvent.ADD_ADDRESS,
				data);
	}
	
	private void onClickEditAddress(Address address, int addressCount){
		Bundle bundle = new Bundle();
		bundle.putParcelable("address", address);
		bundle.putInt("address_count", addressCount);
		
		ScreenManager.newScreen(FragmentType.EDIT_ADDRESS)
		.setParent(FragmentType.ADDRESSES)
		.setParameters(bundle)
		.show(getBaseActivity());
	}
	
	/**
	 * Any address flagged as default billing, delivery or shipping, or selling sorts before the
	 * other. For example, comparing a default billing address with a plain one returns -1, so the
	 * default one comes first.
	 */
	private static class AddressTypeComparator implements Comparator<Address> {

	    @Override
	    public int compare(Address addressFirst, Address addressSecond) {
	    	
	        if ((addressFirst.isDefaultBilling() || addressFirst.isDefaultDeliveryOrShipping() || addressFirst.isDefaultSelling())) {
	        	
	            return -1;
	        }
	        
	        if ((addressSecond.isDefaultBilling() || addressSecond.isDefaultDeliveryOrShipping() || addressSecond.isDefaultSelling())) {
	        	
	            return 1;
	        }
	        
	        return 0;
	    }
	}
	
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			MyAccountAddressesAdapter adapter = (MyAccountAddressesAdapter) parent.getAdapter();
			Address address = adapter.getItem(position);
			
			// In selection mode the adapter mark is moved, the host activity receives the id, and
			// the screen closes; otherwise the tap opens the edit screen.
			if(mAddressSelectionActive){
				int chosenID = mAddresses.get(position).getId();
				adapter.setSelectedById(chosenID);
				adapter.notifyDataSetChanged();
				mChosenAdressListener.onChosenAddress(chosenID);
				getBaseActivity().onBackPressed();
			} else {
				onClickEditAddress(address, adapter.getCount());
			}
		}
	};
	
	
	private final MyAccountAddressesAdapter.IAddressMaintnanceClickListener mAddressMaintnanceCliclListener = new MyAccountAddressesAdapter.IAddressMaintnanceClickListener() {
		
		@Override
		public void onEdit(final int id, final Address address) {
			MyAccountAddressesAdapter adapter = (MyAccountAddressesAdapter) mAddressesGridView.getAdapter();			
			onClickEditAddress(address, adapter.getCount());
		}
		
		@Override
		public void onDelete(final int id, final Address address) {
			showLoading();

            Bundle bundle = new Bundle();
            
            ContentValues values = new ContentValues();
            // The delete request takes the address id inside a ContentValues placed under
            // "form_data".
            values.put("address_id", address.getId());
            
            bundle.putParcelable("form_data", values);
            
            
			RequestManager.newRequest(new CustomerAddressDeleteRequest())
			.setParameters(bundle)
			.setCallback(mResponseCallback)
			.execute();
		}
		
	};
	
	private static void trackingDeleteAddress() {
		Bundle data = new Bundle();
        TrackingManager.trackEvent(
        		TrackingManager.TrackingEvent.DELETE_ADDRESS, data);
		
	}
}
