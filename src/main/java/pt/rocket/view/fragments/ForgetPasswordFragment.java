/*
 * Hosts the password-reset screen, where the user enters an email and a reset request is sent for
 * that address. Typing drives email suggestions through the text watcher, while the reset button
 * and the key listener both funnel into actionGo. actionGo validates the field and then starts a
 * CustomerForgotPasswordRequest. The request outcome comes back through onSuccessEvent or
 * onErrorEvent. Both leaving paths, a successful reset and going back, open the login screen;
 * going back forwards any next_step options from this fragment's arguments.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerForgotPasswordRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.EmailSuggestionsEditText;
import pt.rocket.view.objects.SimpleDatasetObject;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

public class ForgetPasswordFragment extends BaseFragment {

	/**
	 * Set in onCreateView and read by the listeners, the request builder and the result callbacks,
	 * so those must not run before the view exists.
	 */
	private EmailSuggestionsEditText mEmailText;

	public ForgetPasswordFragment() {
		super(R.string.STRING_FORGOTPASSWORD_TITLE, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.FORGOT_PASSWORD;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "ON CREATE");
		super.onCreate(savedInstanceState);
		// Recorded once per creation, not per resume, so every later resume reports its timing
		// from this same instant.
		mBeginRequestMillis = System.currentTimeMillis();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "ON CREATE VIEW");
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.forgot_password_fragment_layout, container, false);

		mEmailText = (EmailSuggestionsEditText) rootView.findViewById(R.id.forgotpassword_email);
		mEmailText.addTextChangedListener(mUserTextWatcher);
		mEmailText.setOnClickListener(mOnClickListener);
		mEmailText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean consume = false;
				Log.i(TAG, "code1click : clicked " + keyCode);
				// actionGo runs for any action other than ACTION_UP, and the key is consumed for
				// both down and up so no other handler sees it.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() != KeyEvent.ACTION_UP) {
						actionGo();
					}
					consume = true;
				}
				return consume;

			}
		});

		Bundle prefilledInfo = getArguments();
		// A caller that already has an address in the arguments under attempted_email gets it
		// prefilled; with no arguments the field starts empty.
		if (prefilledInfo != null && prefilledInfo.containsKey("attempted_email")) {
			mEmailText.setText(prefilledInfo.getString("attempted_email"));
		}

		View btnResetEmail = rootView.findViewById(R.id.forgotpassword_resetbutton);
		btnResetEmail.setOnClickListener(mOnClickListener);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		{
			// One bundle is reused across the three tracking calls, so trackTiming also receives
			// screen_name, and trackEvent receives all five keys.
			Bundle params = new Bundle();

			final TrackingManager.TrackingScreen screen = TrackingManager.TrackingScreen.FORGET_PASSWORD;

			getResources();
			params.putString("screen_name", "ForgetPassword");
			TrackingManager.trackScreen(screen, params);

			params.putLong("begin_time", mBeginRequestMillis);
			TrackingManager.trackTiming(screen, params);

			/**
			 * TRACKING - Related to the category, we should indicate where the
			 * event took place.
			 */
			getResources();
			params.putString("category", "Login");
			getResources();
			params.putString("action", "ForgotPassword_view");
			getResources();
			params.putString("label", "Standard");
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_VIEW, params);

		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is always reported as handled; when the base class does not handle it, the user is
		// sent to the login screen instead of simply popping this one.
		if (!super.onBackPressed()) {
			closeForgotPassword();
		}
		return true;
	}

	/**
	 * Shared by the email field and the reset button, but only the button's id triggers a submit;
	 * clicks on the field fall to the default branch and do nothing.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.forgotpassword_resetbutton:
				actionGo();
				break;
			default:
				break;
			}

		}
	};

	private final TextWatcher mUserTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			// Clears the selected state that actionGo and onErrorEvent put on the field after an
			// error, as soon as the user edits the text.
			View view = getBaseActivity().getCurrentFocus();
			if (null != view) {
				view.setSelected(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			final SimpleDatasetObject emailSuggestion = mEmailText.getEmailSelected();
			final String emailTyped = mEmailText.getText().toString();
			Log.i("SimpleDatasetText", " emailSuggestion.getValue() " + emailSuggestion.getValue());
			// A search runs only when the typed text has an @ and differs from the currently
			// selected suggestion, so choosing a suggestion does not start another search for the
			// same value.
			if (emailTyped.contains("@") && !emailTyped.isEmpty() && !emailSuggestion.getValue().equals(s.toString())) {
				android.util.Log.d(TAG, " EMAIL ----> SEARCH EXECUTED!!!!!");
				mEmailText.executeSearch(emailTyped);
			}
		}

	};

	/**
	 * Close forgot password flow
	 */
	private void closeForgotPassword() {
		final Bundle fragmentOptions = getArguments();

		/**
		 * If forgot password is closed due the go back action without
		 * submitting login information, the forgot password must extract from
		 * fragment arguments the next step intentions. Those intentions must be
		 * used to create a new login form
		 */
		final Bundle loginOptions = new Bundle();
		// Without next_step the login screen opens with an empty bundle; if next_step is present
		// but next_step_args is not, getBundle returns null and null is stored.
		if (fragmentOptions != null && fragmentOptions.containsKey("next_step")) {
			loginOptions.putInt("next_step", fragmentOptions.getInt("next_step"));
			loginOptions.putBundle("next_step_args",
					fragmentOptions.getBundle("next_step_args"));
		}
		// Skipped when the fragment is no longer attached, in which case no screen is opened.
		if (null != getBaseActivity()) {
			ScreenManager.newScreen(FragmentType.LOGIN).setParameters(loginOptions).show(getBaseActivity());
		}
	}

	/**
	 * Show a error tooltip if the user do not complete the form correctly or
	 * test the email against the backend if the form is correctly filled
	 */
	private void actionGo() {
		/**
		 * TRACKING - Related to the category, we should indicate where the
		 * event took place.
		 */
		Bundle params = new Bundle();
		getResources();
		params.putString("category", "Login");
		getResources();
		params.putString("action", "ForgotPassword_Submit");
		getResources();
		params.putString("label", "Standard");
		// Sent before validation, so an invalid attempt logs both a submit event and an error
		// event.
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_SUBMIT, params);

		if (TextUtils.validateEmailField(mEmailText)) {

			// The loading indicator is cleared later, by hideLoading in onSuccessEvent or
			// onErrorEvent.
			getBaseActivity().showLoading(false);

			final Bundle arguments = generateArgumentsBundle();
			RequestManager.newRequest(new CustomerForgotPasswordRequest()).setParameters(arguments)
					.setCallback(mResponseCallback).execute();

			getBaseActivity().hideSoftKeyboard();
		} else {
			final Bundle errorParams = new Bundle();

			getResources();
			errorParams.putString("category", "Login");
			getResources();
			errorParams.putString("action", "ForgotPassword_Error");
			getResources();
			errorParams.putString("label", "Standard");
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_ERROR, errorParams);

			getBaseActivity().displayInformationMessage(getString(R.string.STRING_FORGOTPASSWORD_EMAIL_ERROR), true);

			mEmailText.setSelected(true);
			// The hint text is set only when the field is empty; a non-empty but invalid address
			// gets an empty error text.
			mEmailText.setError((mEmailText.getText().toString().isEmpty()) ? getString(R.string.STRING_FORGOTPASSWORD_EMAIL_ERROR_HINT) : "");
			mEmailText.selectAll();
		}
	}

	/**
	 * Generate arguments bundle based on email field
	 */
	private Bundle generateArgumentsBundle() {
		final Bundle arguments = new Bundle();
		final ContentValues formData = new ContentValues();
		// The entered text goes into ContentValues under this key and is wrapped as form_data, the
		// key the request's parameters are read under.
		formData.put("ForgotPasswordForm[email]", mEmailText.getText().toString());
		arguments.putParcelable("form_data", formData);
		return arguments;
	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		switch (request.getEventType()) {
		// Only the forgot-password event is handled; any other event type is ignored.
		case FORGET_PASSWORD_EVENT:
			final Bundle params = new Bundle();
			getResources();
			params.putString("category", "Login");
			getResources();
			params.putString("action", "ForgotPassword_Success");
			getResources();
			params.putString("label", "Standard");
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_SUCCESS, params);

			getBaseActivity().hideLoading();
			getBaseActivity().displayInformationMessage(
					getString(R.string.STRING_FORGOTPASSWORD_SENT, mEmailText.getText().toString()), false);
			/**
			 * If the response is correctly received, call the user to login
			 * page
			 */
			ScreenManager.newScreen(FragmentType.LOGIN).setParameters(request.getResponseBundle())
					.show(getBaseActivity());
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		final Bundle bundle = request.getResponseBundle();
		ErrorCode error = request.getErrorCode();

		final Bundle params = new Bundle();
		getResources();
		params.putString("category", "Login");
		getResources();
		params.putString("action", "ForgotPassword_Error");
		getResources();
		params.putString("label", "Standard");
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.FORGOT_PASSWORD_ERROR, params);

		// Only a non-network REQUEST_ERROR is shown inline on the field. Every other error goes to
		// the activity's handler, and showGenericError is the fallback when that handler returns
		// false.
		if (!error.isNetworkError() && ErrorCode.REQUEST_ERROR == error) {

			getBaseActivity().hideGenericErrorView();
			getBaseActivity().displayInformationMessage(
					getString(R.string.STRING_FORGOTPASSWORD_UNKNOWN_ERROR), true);

			mEmailText.setSelected(true);
			mEmailText.setError((mEmailText.getText().toString().isEmpty()) ? getString(R.string.STRING_FORGOTPASSWORD_EMAIL_ERROR_HINT) : "");
			mEmailText.selectAll();
			getBaseActivity().toggleSoftInput(0);
		} else {
			if (!getBaseActivity().handleErrorResponse(bundle)) {
				getBaseActivity().showGenericError(bundle);
			}
		}

		// Runs on both branches so the loading indicator started in actionGo is always cleared;
		// returning true reports the error as handled.
		getBaseActivity().hideLoading();

		return true;
	}

}
