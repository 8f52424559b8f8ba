/*
 * Shows payment "more info" HTML passed in the arguments as styled text in a single view. When a
 * title argument is present, it records a screen view named from a resource string plus that
 * title.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MoreInfoPaymentFragment extends BaseFragment {

	private Bundle mArgs = new Bundle();
	private String mMoreInfoContent = null;
	
	public MoreInfoPaymentFragment() {
		super(R.string.STRING_MORE_INFO, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.MORE_INFO_PAYMENT;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both the content and the title are read from the arguments; content stays null when
		// "html_content" is absent.
		mArgs = getArguments();
		if(mArgs != null && mArgs.containsKey("html_content")){
			mMoreInfoContent = mArgs.getString("html_content");
		}
		
		// Stores the creation time in the request-timing field shared with the base fragment.
		mBeginRequestMillis = System.currentTimeMillis();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.more_info_payment_fragment_layout, container,false);
		
		CustomTextView moreInfoTextView = (CustomTextView) rootView.findViewById(R.id.more_info_content) ;

		// Html.fromHtml turns the markup into styled text for the view.
		moreInfoTextView.setText(Html.fromHtml(mMoreInfoContent));
		if(mArgs != null && mArgs.containsKey("title")){
			// The tracked screen name is the resource string followed directly by the title, with
			// no separator added.
			String tracking_screen_name = getString(R.string.STRING_PAYMENT_MORE_INFO_TITLE) + mArgs.getString("title");
			Bundle screenViewData = new Bundle();
			screenViewData.putString("screen_name",
					tracking_screen_name);
			TrackingManager.trackScreen(TrackingManager.TrackingScreen.MORE_INFO_PAYMENT, screenViewData);
		}
		return rootView;
	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {

	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// Returning false means this fragment does not mark request errors as handled.
		return false;
	}
}
