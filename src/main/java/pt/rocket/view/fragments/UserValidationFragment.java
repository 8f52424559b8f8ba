/*
 * Drives the phone-number verification screen reached after registration or from the user profile.
 * On creation it rebinds the shared SMSValitionsHelper singleton to this fragment's event
 * callbacks and, unless a code arrived in the arguments, starts automatic validation one second
 * later. Button clicks move the screen between showing the number, editing it, requesting or
 * resending a code, and typing a code by hand, mostly through showAutomaticValidationUI. Helper
 * callbacks advance the progress bar, open manual code entry on timeout, and show the success or
 * error state. "Validate later" routes to the profile, the next registration step, or back. The
 * editing state survives recreation through the saved "edit_mode" flag.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.services.UserValidationService;
import pt.rocket.view.services.helpers.SMSValitionsHelper;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

public class UserValidationFragment extends BaseFragment {

    private EditText mDialCodeEdit;
    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private View mValidManualCode;
    private View mMainContainer;
    private TextView mMessageText;
    private TextView mPhoneText;
    private View mPhoneEditContainer;
    private View mCodeEditContainer;
    private View mResendValidateLaterContainer;
    private View mEditPhoneButton;
    /**
     * Read on CONFIRM_USER_EVENT to decide whether the code field is locked on success or selected
     * for retyping on error; cleared whenever a new code request starts.
     */
    private boolean mManualValidation = false;
    private View mSuccessContainer;
    private View mPhoneViewContainer;
    /**
     * Becomes true once "validate later" starts UserValidationService; onDestroy then leaves the
     * helper running instead of terminating it.
     */
    private boolean mServiceRunning = false;
    /**
     * Restored from the saved "edit_mode" flag; when true, onResume reopens the phone editor
     * instead of calling initialize().
     */
    private boolean mIsEditMode = false;
    private View mResendCode;
    private View mValidateLater;
    private View mValidateButton;
    /**
     * Taken from the "came_from_user_profile" argument; it makes "validate later" return to the
     * profile ahead of any registration next step.
     */
    private boolean mCameFromUserProfile = false;
    private View mPhoneContainer2;
    private ProgressBar mProgressBar;

    /**
     * Click listener for the buttons of this screen
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (R.id.uservalidation_editphone == v.getId()) {
                // Stops the helper's current run before the editor opens, so it no longer drives
                // the screen while the number is being changed.
                SMSValitionsHelper.INSTANCE().cancel();
                showAutomaticValidationUI(true, false, false, "", "");
            } else if (R.id.uservalidation_resendcode == v.getId()) {
                // Resends with an empty phone text, so no ChangePhoneForm fields are added and
                // only the customer id (plus send_email without a SIM) goes to the helper.
                showAutomaticValidationUI(false, true, true, "", "");
            } else if (R.id.uservalidation_resend_code_button == v.getId()) {
                // With these flags the code field is cleared, mManualValidation reset, and the
                // request handed to the helper.
                showAutomaticValidationUI(false, true, true, "", "");
            } else if (R.id.uservalidation_validate_edit_button == v.getId()) {
                getBaseActivity().hideSoftKeyboard();
                // Submits the edited dial code and number; a non-empty number adds the
                // ChangePhoneForm fields to the request values.
                showAutomaticValidationUI(false, true, true, mDialCodeEdit.getText().toString(), mPhoneEdit.getText()
                        .toString());
            } else if (R.id.uservalidation_validate_later == v.getId()) {

                // The background service starts only when a SIM is present; setting
                // mServiceRunning keeps onDestroy from terminating the helper.
                if (Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())) {
                    mServiceRunning = true;
                    final Intent service = new Intent(getBaseActivity(), UserValidationService.class);
                    service.putExtra("validation_skipped", true);
                    getBaseActivity().startService(service);
                }

                // The precedence for leaving the screen is: the profile if opened from there, then
                // the stored registration next step, and otherwise a plain back press.
                FragmentType nextStepType = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepType();
                Bundle nextStepBundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();

                if (mCameFromUserProfile) {
                    ScreenManager.newScreen(FragmentType.USER_PROFILE).addToBackstack().show(getBaseActivity());
                } else if (nextStepType != null && getActivity() != null) {
                    if (nextStepType == FragmentType.CHECKOUT_STEP_ONE) {
                        // CUSTOMER must be non-null here. With at least one address, the flow goes
                        // straight to checkout step one; otherwise it opens the add-address form
                        // flagged as coming from that step.
                        if (!CustomApplication.CUSTOMER.getAddresses().isEmpty()) {
                            ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE)
                                    .addToBackstack()
                                    .setIsSingleInstance(true)
                                    .show(getBaseActivity(), new Builder().withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING)
                                            .withBackButtonEnabled(true));

                            GTMTracker.pushCheckoutSteps(CartTableHelper.getCartEntries(), 1, "", null);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("from_checkout_step_one", true);
                            ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
                                    .setParent(FragmentType.ADDRESSES)
                                    .setParameters(bundle)
                                    .show(getBaseActivity());
                        }
                    } else {
                        ScreenManager.newScreen(nextStepType)
                                .setParameters(nextStepBundle)
                                .addToBackstack()
                                .setIsSingleInstance(nextStepType == FragmentType.HOME)
                                .show(getBaseActivity());
                    }
                } else {
                    getBaseActivity().onBackPressed();
                }

            } else if (R.id.uservalidation_validate_button == v.getId()) {
                // Sends whatever is typed in the code field, with no length check, to the helper
                // for confirmation.
                mManualValidation = true;
                SMSValitionsHelper.INSTANCE().callUserValidationAPI(mCodeEdit.getText().toString(), true);
            } else if (R.id.uservalidation_proceed_button == v.getId()) {
                ScreenManager.newScreen(FragmentType.HOME).setIsSingleInstance(true).show(getBaseActivity());
            }
        }
    };

    /**
     * Events triggered by the SMS Validation helper
     */
    private final SMSValitionsHelper.SMSValidationEvents mSmsValidationEvents = new SMSValitionsHelper.SMSValidationEvents() {

        @Override
        public void onUpdateProgress(final int progress) {
            if (null != mProgressBar) {
                // Clamps progress to the helper's maximum wait; for example, with a maximum of 60
                // a progress of 75 is shown as 60.
                if (SMSValitionsHelper.INSTANCE().getMaxWait() > progress) {
                    mProgressBar.setProgress(progress);
                } else {
                    mProgressBar.setProgress(SMSValitionsHelper.INSTANCE().getMaxWait());
                }
            }
        }

        @Override
        public void onTimeOut() {
            // When the automatic wait expires, the screen falls back to manual code entry with
            // resend and validate-later options.
            showValidationArea();
        }

        @Override
        public void onSuccessEvent(final Bundle bundle) {
            Log.i(TAG, "on handleSuccessResponse");
            // The result bundle must carry "eventtype"; a null value would throw when the switch
            // runs.
            EventType eventType = (EventType) bundle.getSerializable("eventtype");
            switch (eventType) {
            case RESEND_SMS_CODE_EVENT:
                // After a successful resend, both flags are false, so the screen returns to the
                // number view without requesting another code.
                showAutomaticValidationUI(false, false, false, "", "");
                break;
            case CONFIRM_USER_EVENT:
                getBaseActivity().hideLoading();
                if (mManualValidation) {
                    mValidManualCode.setVisibility(View.VISIBLE);
                    mEditPhoneButton.setVisibility(View.INVISIBLE);
                    mCodeEdit.setEnabled(false);
                } else {
                    mEditPhoneButton.setVisibility(View.INVISIBLE);
                }
                mResendCode.setVisibility(View.GONE);
                mValidateLater.setVisibility(View.GONE);
                mValidateButton.setVisibility(View.VISIBLE);
                // On confirmation the main area is hidden and the success panel with the proceed
                // button takes its place.
                mMainContainer.setVisibility(View.GONE);
                mSuccessContainer.setVisibility(View.VISIBLE);
                getBaseActivity().hideSoftKeyboard();
                break;
            default:
                break;
            }
        }

        @Override
        public void onErrorEvent(final Bundle bundle) {
            Log.i(TAG, "on handleErrorResponse");

            // Errors that arrive while the fragment is detached or hidden are dropped without any
            // message.
            if (isDetached() || !isVisible()) {
                return;
            }

            ErrorCode errorCode = (ErrorCode) bundle.getSerializable("error");
            // The activity gets the first chance to consume the error; if it handles it, nothing
            // further is shown.
            if (getBaseActivity().handleErrorResponse(bundle)) {
                return;
            }

            // Network errors and every code other than REQUEST_ERROR get the generic error view;
            // only request errors reach the per-field messages below.
            if (errorCode.isNetworkError() || ErrorCode.REQUEST_ERROR != errorCode) {
                getBaseActivity().showGenericError(bundle);
                return;
            }

            final EventType eventType = (EventType) bundle.getSerializable("eventtype");
            getBaseActivity().hideGenericErrorView();
            HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) bundle
                    .getSerializable("responseerrormessage");
            StringBuilder buffer = new StringBuilder();
            // Joins the "validate" messages with ", "; for example, ["expired", "invalid"] becomes
            // "expired, invalid", and a missing key leaves the text empty.
            if (errorMessages != null && !errorMessages.isEmpty() && errorMessages.get("validate") != null) {
                List<String> messages = errorMessages.get("validate");
                boolean isFirst = true;
                for (String message : messages) {
                    if (!isFirst) {
                        buffer.append(", ");
                    }
                    buffer.append(message);
                    isFirst = false;
                }
            }
            String message = buffer.toString();
            Log.i(TAG, "on handleErrorResponse ---> " + eventType);
            switch (eventType) {
            case RESEND_SMS_CODE_EVENT:
                // An empty server message is replaced with the invalid-phone text for resend
                // failures.
                if (message.isEmpty()) {
                    message = getString(R.string.STRING_USERVALIDATION_INVALID_PHONE);
                }
                getBaseActivity().displayInformationMessage(message, true);
                break;
            case CONFIRM_USER_EVENT:
                getBaseActivity().hideLoading();
                // Same fallback test as above, written as a buffer length check, which uses the
                // wrong-code text instead.
                if (buffer.length() <= 0) {
                    message = getString(R.string.STRING_USERVALIDATION_WRONG_CODE);
                }
                getBaseActivity().displayInformationMessage(message, true);
                mCodeEdit.setError(message);
                // In manual mode the rejected code is selected and focused so the next keystroke
                // replaces it; EditTextWatcher clears the selected state on typing.
                if (mManualValidation) {
                    mCodeEdit.setSelected(true);
                    mCodeEdit.selectAll();
                    mCodeEdit.requestFocus();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Getter for the current fragment type
     */
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_VALIDATION;
    }

    /**
     * Constructor.
     */
    public UserValidationFragment() {
        super(R.string.STRING_USERVALIDATION_TITLE, null, true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "ON CREATE");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Defaults to false when the argument is missing.
            mCameFromUserProfile = getArguments().getBoolean("came_from_user_profile", false);
        }

        // Edit mode is restored only when the saved state holds "edit_mode" set to true.
        mIsEditMode = savedInstanceState != null && savedInstanceState.containsKey("edit_mode")
                && savedInstanceState.getBoolean("edit_mode");
        // Resize mode keeps the input fields and buttons above the soft keyboard.
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The helper is a singleton, so its previous run is cancelled before it is re-initialised
        // and pointed at this fragment's listener; the order matters.
        SMSValitionsHelper.INSTANCE().cancel();
        SMSValitionsHelper.INSTANCE().initialize(getBaseActivity());
        SMSValitionsHelper.INSTANCE().setSMSValidationEvents(mSmsValidationEvents);
        Bundle args = getArguments();
        // Automatic validation starts only when arguments exist and carry no validation code; with
        // no arguments at all, it never starts here.
        if (args != null && !args.containsKey("validation_code")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task can run after the fragment's UI is gone, so it checks that
                    // first; it always starts a non-manual validation with no values.
                    if (isFragmentUIActive()) {
                        mManualValidation = false;
                        SMSValitionsHelper.INSTANCE().preformUserValidation(false, null);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "ON CREATE VIEW");
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.user_validation_fragment_layout, container, false);

        mMainContainer = rootView.findViewById(R.id.uservalidation_main_container);
        mSuccessContainer = rootView.findViewById(R.id.uservalidation_success_container);

        mMessageText = (TextView) rootView.findViewById(R.id.uservalidation_text);
        mPhoneText = (TextView) rootView.findViewById(R.id.uservalidation_phone);

        mDialCodeEdit = (EditText) rootView.findViewById(R.id.uservalidation_dialcodeedit);
        // Each watcher keeps its own field, so the watcher can tell which input changed.
        mDialCodeEdit.addTextChangedListener(new EditTextWatcher(mDialCodeEdit));
        mPhoneEdit = (EditText) rootView.findViewById(R.id.uservalidation_phoneedit);
        mPhoneEdit.addTextChangedListener(new EditTextWatcher(mPhoneEdit));
        mCodeEdit = (EditText) rootView.findViewById(R.id.uservalidation_codeedit);
        mCodeEdit.addTextChangedListener(new EditTextWatcher(mCodeEdit));

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.uservalidation_progressbar);

        mPhoneViewContainer = rootView.findViewById(R.id.uservalidation_phone_container);
        mPhoneEditContainer = rootView.findViewById(R.id.uservalidation_phoneedit_container);
        mCodeEditContainer = rootView.findViewById(R.id.uservalidation_codeedit_container);
        mEditPhoneButton = rootView.findViewById(R.id.uservalidation_editphone);
        mEditPhoneButton.setOnClickListener(mOnClickListener);
        mValidManualCode = rootView.findViewById(R.id.uservalidation_codevalidated);

        mPhoneContainer2 = rootView.findViewById(R.id.uservalidation_phone_container_2);
        mResendValidateLaterContainer = rootView.findViewById(R.id.resend_and_validatelater_container);
        mResendCode = rootView.findViewById(R.id.uservalidation_resendcode);
        mResendCode.setOnClickListener(mOnClickListener);
        mValidateLater = rootView.findViewById(R.id.uservalidation_validate_later);
        mValidateLater.setOnClickListener(mOnClickListener);
        mValidateButton = rootView.findViewById(R.id.uservalidation_validate_button);
        mValidateButton.setOnClickListener(mOnClickListener);
        rootView.findViewById(R.id.uservalidation_validate_edit_button).setOnClickListener(mOnClickListener);
        rootView.findViewById(R.id.uservalidation_resend_code_button).setOnClickListener(mOnClickListener);

        TextView uservalidation_uservalidated_2 = (TextView) rootView
                .findViewById(R.id.uservalidation_uservalidated_2);
        // Fills the shop name into the success text.
        uservalidation_uservalidated_2.setText(String.format(getString(R.string.STRING_USERVALIDATION_USERVALIDATED_2),
                getString(R.string.shopname)));
        rootView.findViewById(R.id.uservalidation_proceed_button).setOnClickListener(mOnClickListener);

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "ON RESUME");
        super.onResume();
        getBaseActivity().hideLoading();
        // A restored edit mode reopens the number editor; otherwise initialize() refills the
        // number and may open manual code entry.
        if (mIsEditMode) {
            showAutomaticValidationUI(true, false, false, "", "");
        } else {
            initialize();
        }
        Bundle values = new Bundle();
        getResources();
        // The same bundle is reused: screen_name is overwritten before the timing call, so each
        // tracking call sees a different name.
        values.putString("screen_name", "Registration Validation");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.USER_VALIDATION, values);
        getResources();
        values.putString("screen_name", "UserValidation");
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.USER_VALIDATION, values);

    }

    @Override
    public void onPause() {
        Log.d(TAG, "ON PAUSE");
        super.onPause();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ON DESTROY");
        super.onDestroy();
        // The helper survives destruction only when the validate-later service was started.
        if (!mServiceRunning) {
            SMSValitionsHelper.INSTANCE().terminate();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Edit mode is saved as "phone editor visible"; the null check covers a view that was
        // never created.
        outState.putBoolean("edit_mode", mPhoneEditContainer != null && mPhoneEditContainer.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    private void initialize() {
        String customerPhone = null;
        String customerDialCode = null;
        String validationCode = null;
        Bundle args = getArguments();
        if (args != null) {
            customerPhone = args.getString("customer_phone");
            customerDialCode = args.getString("customer_diacode");
            validationCode = args.getString("validation_code");
        }

        // Without a phone number in the arguments, the device's line number is used with an empty
        // dial code; TelephonyManager may return null here.
        if (customerPhone == null) {
            customerPhone = getDevicePhoneNumber();
            customerDialCode = "";
        }

        setPhoneNumber(customerDialCode, customerPhone);
        // The message shows "+" followed by the formatted number with spaces removed; for example,
        // a formatted "12 345 678" becomes "+12345678".
        mMessageText.setText(String.format(getString(R.string.STRING_USERVALIDATION_VALIDATING_MESSAGE_1),
                "+" + TextUtils.formatPhoneNumber(customerDialCode, customerPhone).replaceAll(" ", "")));
        // Keeps the bar's range equal to the helper's wait, so onUpdateProgress values map
        // directly.
        mProgressBar.setMax(SMSValitionsHelper.INSTANCE().getMaxWait());

        // A code passed in the arguments is prefilled, and manual entry is shown at once instead
        // of waiting for the timeout.
        if (validationCode != null) {
            mCodeEdit.setText(validationCode);
            showValidationArea();
        }

    }

    private void setPhoneNumber(final String dialCode, final String phone) {
        mPhoneText.setText(TextUtils.formatPhoneNumber(dialCode, phone));
        mDialCodeEdit.setText(dialCode);
        mPhoneEdit.setText(phone);
    }

    private String getDevicePhoneNumber() {
        final TelephonyManager tm = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Show the validation UI
     *
     * @param showEditPhone whether to show the phone editing area
     * @param requestValidationCode whether to prepare a new validation request
     * @param performValidation whether to send the validation request
     * @param dialCode the dial code to submit
     * @param phoneNumberText the phone number to submit, empty to keep the current one
     */
    private void showAutomaticValidationUI(final boolean showEditPhone, final boolean requestValidationCode,
            final boolean performValidation, final String dialCode, final String phoneNumberText) {
        // Edit branch: hides progress and shows the editable dial code and number with the number
        // focused. The other branch copies the edited fields back into the displayed number and
        // hides the keyboard.
        if (showEditPhone) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mMessageText.setText(getString(R.string.STRING_USERVALIDATION_EDIT_PHONE_NUMBER));
            mPhoneEditContainer.setVisibility(View.VISIBLE);
            mPhoneViewContainer.setVisibility(View.INVISIBLE);
            mPhoneEdit.selectAll();
            mPhoneEdit.requestFocus();
            mValidateButton.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mMessageText.setText(String.format(getString(R.string.STRING_USERVALIDATION_VALIDATING_MESSAGE_1), "+"
                    + TextUtils.formatPhoneNumber(mDialCodeEdit.getEditableText().toString(), mPhoneEdit.getEditableText().toString()).replaceAll(" ", "")));
            setPhoneNumber(mDialCodeEdit.getEditableText().toString(), mPhoneEdit.getEditableText().toString());
            mPhoneEditContainer.setVisibility(View.INVISIBLE);
            mPhoneViewContainer.setVisibility(View.VISIBLE);
            mPhoneContainer2.setVisibility(View.VISIBLE);
            mResendValidateLaterContainer.setVisibility(View.GONE);
            getBaseActivity().hideSoftKeyboard(mPhoneEdit);
        }

        // A code is requested only when a customer is logged in; without one, only the visible
        // state changes.
        if (requestValidationCode && CustomApplication.CUSTOMER != null) {
            mManualValidation = false;
            mCodeEdit.setText("");
            final ContentValues values = new ContentValues();
            values.put("customerId", CustomApplication.CUSTOMER.getId());
            // Without a SIM, an SMS cannot be read automatically, so send_email=1 is added to the
            // request values.
            if (!Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())) {
                values.put("send_email", 1);
            }
            // phoneNumberText must not be null; an empty string means the stored number is kept
            // and no ChangePhoneForm fields are sent.
            if (!phoneNumberText.isEmpty()) {
                values.put("ChangePhoneForm[phone]", phoneNumberText);
                values.put("ChangePhoneForm[dial_code]", dialCode);
            }
            if (performValidation) {
                SMSValitionsHelper.INSTANCE().preformUserValidation(true, values);
                // Progress restarts from zero with the helper's current maximum for each new
                // validation run.
                mProgressBar.setProgress(0);
                mProgressBar.setMax(SMSValitionsHelper.INSTANCE().getMaxWait());
            }
        }
    }

    /**
     * Switches to manual entry: the code field becomes editable, the phone summary is hidden, and
     * resend and validate-later appear.
     */
    private void showValidationArea() {
        mMessageText.setText(getString(R.string.STRING_USERVALIDATION_ERROR_MESSAGE));
        mCodeEdit.setEnabled(true);
        mCodeEditContainer.setVisibility(View.VISIBLE);
        mPhoneContainer2.setVisibility(View.GONE);
        mResendValidateLaterContainer.setVisibility(View.VISIBLE);
    }

    private class EditTextWatcher implements TextWatcher {
        private final EditText mTargetedEditText;

        public EditTextWatcher(final EditText edittext) {
            this.mTargetedEditText = edittext;
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Typing clears the selected state that the error handler sets on the code field.
            if (R.id.uservalidation_codeedit == mTargetedEditText.getId()) {
                mTargetedEditText.setSelected(false);
            } else if (R.id.uservalidation_phoneedit == mTargetedEditText.getId()) {
                mTargetedEditText.setSelected(false);
            }

            // The watcher is attached to all three fields, but only a change of the code field to
            // exactly 4 characters shows the "code valid" mark while the code field is not GONE;
            // any other code length hides it.
            if (R.id.uservalidation_codeedit != mTargetedEditText.getId()) {
                return;
            }
            if (!(s.length() == 4 && mCodeEdit.getVisibility() != View.GONE)) {
                mValidManualCode.setVisibility(View.GONE);
            } else {
                mValidManualCode.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        // nothing to do here, as the events are handled inside the listeners
    }

    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        // nothing to do here, as the events are handled inside the listeners
        return false;
    }
}
