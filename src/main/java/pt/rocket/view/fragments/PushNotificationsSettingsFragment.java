/*
 * Shows the push notification preferences as a server-defined form with a master on/off switch,
 * and saves them back to the server. onCreate requests the form. The first form returned is
 * rendered into the layout, and the switch is set from the customer's stored status and the push
 * SDK state. Tapping the switch row flips every checkbox and the SDK state at once. The save
 * button posts the form's current values to the form's action URL and goes back when the post
 * succeeds.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.FormsPushNotificationsSettingsRequest;
import pt.rocket.framework.requests.SendFormDataRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.utils.tracking.Ad4PushTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

public class PushNotificationsSettingsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * First form of the server response. It stays null when the list is empty, and then no form is
	 * rendered.
	 */
	private Form mCreatePushNotificationsForm = null;
	private LinearLayout mPushNotificationsLayoutForm;
	private DynamicForm mPushNotificationsDynamicForm;
	private SwitchCompat mStatusButton;
	

	public PushNotificationsSettingsFragment() {
		super(R.string.STRING_SETTINGS_PUSH_NOTIFICATIONS, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.PUSH_NOTIFICATIONS_FRAGMENT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The request is sent before the view exists. Its answer drives loadForm, which needs the
		// form container and switch bound in onCreateView and onViewCreated.
		this.getBaseActivity().showLoading(true);
		RequestManager.newRequest(new FormsPushNotificationsSettingsRequest()).setCallback(this.mResponseCallback)
				.execute();


		Bundle screenBundle = new Bundle();
		screenBundle.putString("screen_name",
				getString(R.string.gtm_screen_push_notifications_settings));
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.PUSH_NOTIFICATIONS_SETTINGS, screenBundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.push_notifications_settings_layout, container, false);
		
		RelativeLayout statusChangeButown = (RelativeLayout) v.findViewById(R.id.status_container);
		statusChangeButown.setOnClickListener(this);
		
		mStatusButton = (SwitchCompat) v.findViewById(R.id.switch_item);
		
		View mSaveButton = v.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPushNotificationsLayoutForm = (LinearLayout) view.findViewById(R.id.push_notifications_form);
	}


	@Override
	protected void onSuccessEvent(final BaseRequest request) {
		switch (request.getEventType()) {
		case GET_PUSH_NOTIFICATIONS_FORM:
			// Assumes the response is a non-null list. Only index 0 is used and any further forms
			// are ignored.
			final ArrayList<Form> formList = ((FormsPushNotificationsSettingsRequest) request)
					.getResponse();
			if (!formList.isEmpty()) {
				mCreatePushNotificationsForm = formList.get(0);
			}

			// if form is not empty load the forms
			if (this.mCreatePushNotificationsForm != null) {
				loadForm();
			}

			this.getBaseActivity().hideLoading();
			break;

		case SEND_FORM_EVENT:
			this.getBaseActivity().hideLoading();
			// A successful save leaves the screen through the fragment controller's back handling.
			FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
			break;

		default:
			break;
		}
	}

	private void loadForm() {

		// 15 is the push notifications form type
		mPushNotificationsDynamicForm = FormFactory.getSingleton().createForm(15,
				this.getActivity(), this.mCreatePushNotificationsForm);

		// IllegalArgumentException from clearing the container is only logged, and the new form is
		// still added.
		try {
			this.mPushNotificationsLayoutForm.removeAllViews();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		this.mPushNotificationsLayoutForm.addView(this.mPushNotificationsDynamicForm.getContainer());
		
		// The switch is on only when both the customer's stored status and the push SDK agree.
		// Otherwise every checkbox is cleared to match. CustomApplication.CUSTOMER is dereferenced
		// directly, so a customer must be set.
		if(CustomApplication.CUSTOMER.getPushNotiStatus() && Ad4PushTracker.getPushesEnabled()){
			mStatusButton.setChecked(true);
		} else {
			this.mStatusButton.setChecked(false);
			mPushNotificationsDynamicForm.setCheckboxesState(false, 0);
		}
		
	}
	
	/**
	 * Overwrites every key the form reports with the same value, 0 or 1, then sets the checkboxes,
	 * switch and push SDK to match. Nothing is sent here, and the save button later posts what the
	 * form reports at that time.
	 */
	private ContentValues setAllValues(int value) {
		ContentValues contentValues = new ContentValues();
		if (mPushNotificationsDynamicForm != null) {
			contentValues = mPushNotificationsDynamicForm.save();
			
			// Replacing values for existing keys does not add entries, so the set being iterated
			// keeps its size.
			for ( Map.Entry<String, Object> entry :    
				contentValues.valueSet()) {
				contentValues.put(entry.getKey(), value);
			}
			
			if(value == 0){
				mPushNotificationsDynamicForm.setCheckboxesState(false, 0);
				mStatusButton.setChecked(false);
				Ad4PushTracker.setPushNotificationsState(false);
			} else {
				mStatusButton.setChecked(true);
				mPushNotificationsDynamicForm.setCheckboxesState(true, 1);
				Ad4PushTracker.setPushNotificationsState(true);
			}
		}
		return contentValues;
	}

	private void executeSave() {
		if (mPushNotificationsDynamicForm == null) {
			return;
		}
		this.getBaseActivity().showLoading();
		final String url = mPushNotificationsDynamicForm.getForm().action;
		final ContentValues formData = mPushNotificationsDynamicForm.save();
		Bundle parameters = new Bundle();
		parameters.putString("url", url);
		parameters.putParcelable("form_data", formData);
		RequestManager.newRequest(new SendFormDataRequest()).setParameters(parameters).setCallback(mResponseCallback)
				.execute();
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {

		Bundle bundle = request.getResponseBundle();

		if (!getBaseActivity().handleErrorResponse(bundle)) {
			// Only plain request errors carry field messages. For example, a "validate" list of
			// ["a", "b"] is shown as "a, b". Every other error shows the no-connection text.
			if (!request.getErrorCode().isNetworkError() && ErrorCode.REQUEST_ERROR == request.getErrorCode()) {
				this.getBaseActivity().hideGenericErrorView();
				HashMap<String, List<String>> errorMessageMap = (HashMap<String, List<String>>) bundle
						.getSerializable("responseerrormessage");
				StringBuilder errorMessageBuilder = new StringBuilder();
				String errorMessage = null;
				boolean isFirst = true;

				if (errorMessageMap != null && !errorMessageMap.isEmpty()) {
					if (errorMessageMap.get("validate") != null) {
						for (String value : errorMessageMap.get("validate")) {

							if (!isFirst) {
								errorMessageBuilder.append(", ");
							}
							isFirst = false;
							errorMessageBuilder.append(value);
						}
					}
				}
				errorMessage = errorMessageBuilder.toString();
				// Falls back to the generic text when the map is missing, has no "validate" entry,
				// or holds an empty list.
				if (errorMessage.isEmpty()) {
					errorMessage = getString(R.string.STRING_GENERIC_ERROR_TEXT);
				}
				this.getBaseActivity().displayInformationMessage(errorMessage, true);
			} else {
				String errorMessage = getString(R.string.STRING_NO_INTERNET_CONNECTION);
				this.getBaseActivity().displayInformationMessage(errorMessage, true);
			}
		}
		// Runs even when the activity handled the error itself, so the loading indicator is always
		// removed.
		this.getBaseActivity().hideLoading();
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.status_container) {

			
			// Uses the switch's current state, so each tap turns everything off when it is on and
			// on when it is off.
			if (mStatusButton.isChecked()) {
				setAllValues(0);
			} else {
				setAllValues(1);
			}

		} else if (id == R.id.save_button) {
			this.executeSave();
		}
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

}
