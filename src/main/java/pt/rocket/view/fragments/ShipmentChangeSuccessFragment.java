/*
 * Shows the confirmation after a shipment method change, filling order number, tracking number and
 * next-step text from the ShipmentChange parcelable under "response" and the provider name from
 * the separate "shipping_method" argument. Missing arguments or a null parcelable return the view
 * early, leaving the layout's own texts in place. The preview button simply goes back, and request
 * callbacks do nothing here.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.objects.ShipmentChange;

/**
 * Fragment responsible for Shipment Method change confirmation
 */
public class ShipmentChangeSuccessFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Constructor
	 */
	public ShipmentChangeSuccessFragment() {
		super(R.string.STRING_SHIPPING_CONFIRMATION, null, true);
	}
	
	/**
	 * Get fragment type
	 */
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.SHIPMENT_CHANGE_SUCCESS_FRAGMENT;
	}
	
	/**
	 * On create view
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        
		// Get main view
		View mainView = inflater.inflate(R.layout.shipping_change_success_layout, container, false);
        
		// Set button
		Button previewButton = (Button) mainView.findViewById(R.id.preview_button);
        previewButton.setOnClickListener(this);
        
		// Get arguments
		Bundle arguments = getArguments();
		
		// Validate arguments
		if(arguments == null || !arguments.containsKey("response")) return mainView;
		
		// Get shipment
		ShipmentChange shipment = arguments.getParcelable("response");
		
		// Validate shipment
		if(shipment == null) return mainView;
		
		// Get text views
		TextView orderNumberView = (TextView) mainView.findViewById(R.id.order_number);
		// These views are looked up only once a non-null shipment is present, which the early
		// returns above ensure.
		TextView shippingProviderView = (TextView) mainView.findViewById(R.id.shipping_provider);
		TextView trackingNumberView = (TextView) mainView.findViewById(R.id.tracking_number);
		TextView dropTextView = (TextView) mainView.findViewById(R.id.shippment_drop_text);
		
		// Set texts
		orderNumberView.setText(shipment.getOrderNumber());
		// The provider comes from the arguments rather than from the ShipmentChange; a missing key
		// gives null text.
		shippingProviderView.setText(arguments.getString("shipping_method"));
		trackingNumberView.setText(shipment.getTrackingNumber());
		dropTextView.setText(shipment.getNextSteps());
		
		return mainView;
	}
	
	/**
	 * On click
	 */
	@Override
	public void onClick(View v) {
		// Going back is the only action; clicks on any other view are ignored.
		if(v.getId() == R.id.preview_button ) getBaseActivity().onBackPressed();
	}

	/**
	 * No requests are sent from here, so success events are ignored.
	 */
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// Returns false without acting on the failed request.
		return false;
	}

}
