/*
 * Shows a form for adding or editing a bank account and sends the entered fields as form data in a
 * create or a save request. onCreate reads the optional "bank_account" and "other_bank_account"
 * arguments, and onCreateView binds the views and maps server field ids to their edit texts.
 * onResume then sets the role banner and the buyer/seller toggles, prefills the fields once and
 * sends tracking. The save click gathers the field text and the buyer/seller flags into a
 * ContentValues. Replies come back to onSuccessEvent, which leaves the screen, or onErrorEvent,
 * which writes server messages into the matching fields' hints; a success that arrives while the
 * fragment cannot navigate is finished on the next onResume.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BankAccountCreateRequest;
import pt.rocket.framework.requests.BankAccountSaveRequest;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.BankAccount;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * BankAccount Fragment
 */
public class BankAccountFragment extends BaseFragment {

    /**
     * Account being edited, taken from the "bank_account" argument. Null means no existing account
     * is being edited, and then the save click sends a create request instead of a save request.
     */
    private BankAccount mBankAccount;

    /**
     * Account taken from the "other_bank_account" argument. When it is set, both role toggles are
     * hidden, and the flags sent on save mark the role opposite to this account's single role.
     */
    private BankAccount mOtherBankAccount;

    /**
     * This and the next seven strings are filled from their edit texts on each save click. Each
     * stays null only if its view or its text is null, and a null value is left out of the form
     * data.
     */
    private String mBankAccountName = null;

    private String mBankAccountNumber = null;

    private String mBankAccountIban = null;

    private String mBankAccountSwift = null;

    private String mBankName = null;

    private String mBankCode = null;

    private String mBankBranch = null;

    private String mBankCityBranch = null;

    /**
     * Set after the first prefill from mBankAccount, so later resumes keep what the user has typed
     * instead of overwriting it with the stored values.
     */
    private boolean mFieldsFilled = false;

    /**
     * UI RELATED OBJECTS
     */
    private RelativeLayout mBankAccountTypeLayout;

    /**
     * Banner text saying which role, buyer or seller, the entered information is for. onResume
     * picks it from the single role of one of the two accounts.
     */
    private CustomTextView mBankAccountTypeText;

    private EditText mBankAccountNameEditText;

    private EditText mBankAccountNumberEditText;

    private EditText mBankAccountIbanEditText;

    private EditText mBankAccountSwiftEditText;

    private EditText mBankNameEditText;

    private EditText mBankCodeEditText;

    private EditText mBankBranchEditText;

    private EditText mBankCityBranchEditText;

    /**
     * Label beside the buyer toggle. It is set to the "use also as buyer" text when the edited
     * account is seller-only.
     */
    private CustomTextView mBankAccountBuyerText;

    /**
     * Label beside the seller toggle. It is set to the "use also as seller" text when the edited
     * account is buyer-only.
     */
    private CustomTextView mBankAccountSellerText;

    private RelativeLayout mBankAccountBuyerLayout;

    private RelativeLayout mBankAccountSellerLayout;

    /**
     * CHECK BOXS
     */
    private SwitchCompat mBankAccountBuyerCheckbox;

    private SwitchCompat mBankAccountSellerCheckbox;

    /**
     * MAPPING TO GET VIEWS BY STRING
     */
    private HashMap<String, View> mFieldMapping;

    /**
     * Default Constructor
     */
    public BankAccountFragment() {
        super(R.string.STRING_BANK_ACCOUNT_TITLE, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.BANK_ACCOUNT_INFO;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start time that onResume later adds under "begin_time" to the bundle passed to the
        // timing tracking call.
        mBeginRequestMillis = System.currentTimeMillis();

        Bundle mArguments = getArguments();

        // Without arguments both accounts stay null, and the fragment runs in create mode, where
        // at least one role toggle must be switched on before saving.
        if (mArguments != null) {
            mBankAccount = mArguments.getParcelable("bank_account");
            mOtherBankAccount = mArguments.getParcelable("other_bank_account");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Completes a save that succeeded while the fragment was inactive or closing. The back
        // press is posted to a Handler, so it runs after onResume has returned rather than in the
        // middle of it.
        if (mSuccessfullySavedBankAccount) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getBaseActivity().onBackPressed();
                }
            });

        }

        // Cleared right away so the deferred exit fires only once per successful save.
        mSuccessfullySavedBankAccount = false;

        // Banner choice, for example: a buyer-only mBankAccount shows the buyer info text. With no
        // mBankAccount and a buyer-only mOtherBankAccount, it shows the seller text, because this
        // screen is for the other role. An account that has both roles or neither leaves the text
        // as the layout set it.
        if (mBankAccount == null && mOtherBankAccount == null) {
            // IF BOTH ARE NULL, CREATING A NEW ACCOUNT, IT SHOULD NOT BE DISPLAYED THE WARNING
            mBankAccountTypeLayout.setVisibility(View.GONE);

        } else if (mBankAccount != null) {

            if (mBankAccount.isBuyer() && !mBankAccount.isSeller()) {
                mBankAccountTypeText
                        .setText(getResources().getString(R.string.STRING_MY_ACCOUNT_BUYER_BANK_INFO_STRING));

                if (mOtherBankAccount == null) {
                    if (mBankAccount.isSeller()) {
                        mBankAccountTypeText.setText(getResources().getString(
                                R.string.STRING_MY_ACCOUNT_SELLER_BANK_INFO_STRING));
                    } else {
                        mBankAccountTypeText.setText(getResources().getString(
                                R.string.STRING_MY_ACCOUNT_BUYER_BANK_INFO_STRING));
                    }
                }

            } else if (mBankAccount.isSeller() && !mBankAccount.isBuyer()) {
                mBankAccountTypeText
                        .setText(getResources().getString(R.string.STRING_MY_ACCOUNT_SELLER_BANK_INFO_STRING));

                if (mOtherBankAccount == null) {
                    if (mBankAccount.isBuyer()) {
                        mBankAccountTypeText.setText(getResources().getString(
                                R.string.STRING_MY_ACCOUNT_BUYER_BANK_INFO_STRING));
                    } else {
                        mBankAccountTypeText.setText(getResources().getString(
                                R.string.STRING_MY_ACCOUNT_SELLER_BANK_INFO_STRING));
                    }
                }
            }

        } else if (mOtherBankAccount != null) {

            if (mOtherBankAccount.isBuyer() && !mOtherBankAccount.isSeller()) {
                mBankAccountTypeText
                        .setText(getResources().getString(R.string.STRING_MY_ACCOUNT_SELLER_BANK_INFO_STRING));
            } else if (mOtherBankAccount.isSeller() && !mOtherBankAccount.isBuyer()) {
                mBankAccountTypeText
                        .setText(getResources().getString(R.string.STRING_MY_ACCOUNT_BUYER_BANK_INFO_STRING));
            }
        }

        // With a second account present, the role of this one is fixed, so neither toggle nor its
        // row is offered.
        if (mOtherBankAccount != null) {
            mBankAccountSellerCheckbox.setVisibility(View.GONE);
            mBankAccountBuyerCheckbox.setVisibility(View.GONE);
            mBankAccountBuyerLayout.setVisibility(View.GONE);
            mBankAccountSellerLayout.setVisibility(View.GONE);
        }

        if (mBankAccount != null) {
            // Only in edit mode is the title set again here. The same title resource is also
            // passed to the base constructor.
            getBaseActivity().setTitle(R.string.STRING_BANK_ACCOUNT_TITLE);

            // Copies each stored value that is non-null and non-empty. Empty values leave the
            // field blank, so its hint stays visible.
            if (!mFieldsFilled) {

            if (null != mBankAccount.getBankAccountName() && (!mBankAccount.getBankAccountName().isEmpty())) {
                mBankAccountNameEditText.setText(mBankAccount.getBankAccountName());
            }

            // The account number is numeric, and only a positive value is shown. A stored 0 leaves
            // the field blank instead of showing "0".
            if (0 < mBankAccount.getBankAccountNr()) {
                mBankAccountNumberEditText.setText(String.valueOf(mBankAccount.getBankAccountNr()));
            }

            if (null != mBankAccount.getBankAccountIban() && (!mBankAccount.getBankAccountIban().isEmpty())) {
                mBankAccountIbanEditText.setText(mBankAccount.getBankAccountIban());
            }

            if (null != mBankAccount.getBankAccountSwift() && (!mBankAccount.getBankAccountSwift().isEmpty())) {
                mBankAccountSwiftEditText.setText(mBankAccount.getBankAccountSwift());
            }

            if (null != mBankAccount.getBankAccountBank() && (!mBankAccount.getBankAccountBank().isEmpty())) {
                mBankNameEditText.setText(mBankAccount.getBankAccountBank());
            }

            if (null != mBankAccount.getBankAccountBankCode() && (!mBankAccount.getBankAccountBankCode().isEmpty())) {
                mBankCodeEditText.setText(mBankAccount.getBankAccountBankCode());
            }

            if (null != mBankAccount.getBankAccountBranch() && (!mBankAccount.getBankAccountBranch().isEmpty())) {
                mBankBranchEditText.setText(mBankAccount.getBankAccountBranch());
            }

            if (null != mBankAccount.getBankAccountCityBranch()
                    && (!mBankAccount.getBankAccountCityBranch().isEmpty())) {
                mBankCityBranchEditText.setText(mBankAccount.getBankAccountCityBranch());
            }

            mFieldsFilled = true;
            }

            // With no second account, the user is offered the role this account lacks. For
            // example, a buyer-only account relabels the seller row "use also as seller" and hides
            // the buyer row. An account with both roles or neither keeps both rows.
            if (mOtherBankAccount == null) {
                if (mBankAccount.isBuyer() && !mBankAccount.isSeller()) {
                    mBankAccountSellerText.setText(getResources().getString(
                            R.string.STRING_USE_ALSO_AS_SELLER));

                    mBankAccountBuyerCheckbox.setVisibility(View.GONE);
                    mBankAccountBuyerLayout.setVisibility(View.GONE);

                } else if (mBankAccount.isSeller() && !mBankAccount.isBuyer()) {
                    mBankAccountBuyerText
                            .setText(getResources().getString(R.string.STRING_USE_ALSO_AS_BUYER));

                    mBankAccountSellerCheckbox.setVisibility(View.GONE);
                    mBankAccountSellerLayout.setVisibility(View.GONE);

                }

            }

            // One bundle is reused for all three edit-mode tracking calls. The screen and event
            // calls receive it without "begin_time", and the timing call receives it with that key
            // added.
            Bundle _keyValue = new Bundle();
            _keyValue.putString("category", "MyAccount");
            _keyValue.putString("action", "BankAccount");
            _keyValue.putString("label", "Edit");
            _keyValue.putString("screen_name", "Settings Edit Payment");

            TrackingManager.trackScreen(TrackingManager.TrackingScreen.EDIT_BANK_ACCOUNT, _keyValue);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_BANK_ACCOUNT, _keyValue);

            _keyValue.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.EDIT_BANK_ACCOUNT, _keyValue);

        } else {
            // In the add branch "begin_time" is put before trackEvent, so both the event and the
            // timing calls carry the start time.
            Bundle _keyValue = new Bundle();
            _keyValue.putString("category", "MyAccount");
            _keyValue.putString("action", "BankAccount");
            _keyValue.putString("label", "Add");
            _keyValue.putString("screen_name", "Settings Add Payment");

            TrackingManager.trackScreen(TrackingManager.TrackingScreen.ADD_BANK_ACCOUNT, _keyValue);
            _keyValue.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_BANK_ACCOUNT, _keyValue);
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.ADD_BANK_ACCOUNT, _keyValue);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before state is saved so that replies arriving afterwards do not pop the back stack,
        // which the fragment manager does not allow once state is saved. They set
        // mSuccessfullySavedBankAccount instead.
        mIsClosing = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

        // A successful add pops back to the MY_BANK_ACCOUNT entry, while a successful edit does a
        // single back press. Other event types are ignored.
        switch (request.getEventType()) {
            case ADD_BANK_ACCOUNT:
                getBaseActivity().hideLoading();

                if (isFragmentUIActive() && !mIsClosing) {
                    // Logic to exit the current fragment
                    ScreenManager.popBackStackUntilTag(getBaseActivity(), FragmentType.MY_BANK_ACCOUNT);

                } else {
                    mSuccessfullySavedBankAccount = true;
                }

                break;

            case EDIT_BANK_ACCOUNT:
                getBaseActivity().hideLoading();

                if (isFragmentUIActive() && !mIsClosing) {
                    getBaseActivity().onBackPressed();

                } else {
                    mSuccessfullySavedBankAccount = true;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // In create mode the stack is first popped to the SETTINGS entry. The base result is
        // returned in every case.
        if (mBankAccount == null && mOtherBankAccount == null) {
            // IF BOTH ARE NULL, CREATING A NEW ACCOUNT
            // BACK BUTTON SHOULD GO TO THE SETTINGS PAGE INSTEAD
            ScreenManager.popBackStackUntilTag(getBaseActivity(), FragmentType.SETTINGS);
        }
        return super.onBackPressed();
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // EDIT_BANK_ACCOUNT falls through, so edit and add failures are handled the same way.
        // Every other event type goes to the activity's generic error handler.
        switch (request.getEventType()) {
            case EDIT_BANK_ACCOUNT:

            case ADD_BANK_ACCOUNT:

                Bundle _trackingValues = new Bundle();

                _trackingValues.putString("category", "MyAccount");

                _trackingValues.putString("action", "BankAccount");

                String _tracking_label = "";

                // Map from server field id to its messages, read from the response bundle. It may
                // be absent, and then only the empty label is tracked.
                @SuppressWarnings("unchecked")
                HashMap<String, List<String>> errorMessagesWithIds = (HashMap<String, List<String>>) request
                        .getResponseBundle().getSerializable("responseerrormessagewithids");
                if (errorMessagesWithIds != null) {

                    for (String _formId : errorMessagesWithIds.keySet()) {

                        // Every returned field id is added to the tracking label, including ids
                        // with no view. For example, ids "bank_account_iban" and "bank_account_nr"
                        // give "bank_account_iban;bank_account_nr;", in HashMap iteration order,
                        // which is not fixed.
                        _tracking_label += _formId + ";";

                        if (mFieldMapping != null && mFieldMapping.containsKey(_formId)) {
                            // Each value put into mFieldMapping in onCreateView is an EditText, so
                            // this cast holds for any key it contains.
                            EditText fieldView = (EditText) mFieldMapping.get(_formId);

                            StringBuilder faultsText = new StringBuilder();

                            List<String> errorMessagesList = errorMessagesWithIds.get(_formId);
                            if (errorMessagesList != null && !errorMessagesList.isEmpty()) {
                                // The messages are joined with ", ", so ["a", "b"] becomes "a, b".
                                // The result replaces the hint, which shows only while the field
                                // is empty.
                                for (String _error : errorMessagesList) {
                                    if (faultsText.length() > 0) {
                                        faultsText.append(", ");
                                    }

                                    faultsText.append(_error);
                                }

                                fieldView.setHint(faultsText.toString());
                                // dark red error color
                                fieldView.setHintTextColor(-1894639);
                                fieldView.setSelected(true);
                            }
                        }
                    }
                }

                _trackingValues.putString("label", _tracking_label);

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.BANK_ACCOUNT_FAILED, _trackingValues);

                getBaseActivity().hideLoading();

                break;
            default:
                getBaseActivity().handleErrorResponse(request.getResponseBundle());

                break;
        }
        // True is returned for every event type, including those passed to the generic handler.
        return true;
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only the save button's id does anything. The edit texts share this listener, but
            // their ids fall into the default branch.
            switch (v.getId()) {
                case R.id.bank_account_fragment_save_button:

                    // CLOSING SOFT KEYBOARD IF OPENED
                    getBaseActivity().hideSoftKeyboard();

                    // In create mode at least one role toggle must be on. Otherwise a message is
                    // shown and no request is sent, before the loading indicator appears.
                    if (null == mBankAccount && null == mOtherBankAccount
                            && (null == mBankAccountBuyerCheckbox || !mBankAccountBuyerCheckbox.isChecked())
                            && (null == mBankAccountSellerCheckbox || !mBankAccountSellerCheckbox.isChecked())) {
                        String _missingFieldsText = getResources().getString(
                                R.string.STRING_SAVE_BANK_ACCOUNT_ERROR);

                        getBaseActivity().displayInformationMessage(_missingFieldsText, true);
                        return;
                    } else {

                        // The loading indicator shown here is hidden in onSuccessEvent or
                        // onErrorEvent for add and edit events.
                        getBaseActivity().showLoading(false, false);
                    }

                    // An empty field yields "" rather than null, so it is still sent, as an empty
                    // value.
                    if (null != mBankAccountNameEditText && null != mBankAccountNameEditText.getText()) {
                        mBankAccountName = mBankAccountNameEditText.getText().toString();
                    }

                    if (null != mBankAccountNumberEditText && null != mBankAccountNumberEditText.getText()) {
                        mBankAccountNumber = mBankAccountNumberEditText.getText().toString();
                    }

                    if (null != mBankAccountIbanEditText && null != mBankAccountIbanEditText.getText()) {
                        mBankAccountIban = mBankAccountIbanEditText.getText().toString();
                    }

                    if (null != mBankAccountSwiftEditText && null != mBankAccountSwiftEditText.getText()) {
                        mBankAccountSwift = mBankAccountSwiftEditText.getText().toString();
                    }

                    if (null != mBankNameEditText && null != mBankNameEditText.getText()) {
                        mBankName = mBankNameEditText.getText().toString();
                    }

                    if (null != mBankCodeEditText && null != mBankCodeEditText.getText()) {
                        mBankCode = mBankCodeEditText.getText().toString();
                    }

                    if (null != mBankBranchEditText && null != mBankBranchEditText.getText()) {
                        mBankBranch = mBankBranchEditText.getText().toString();
                    }

                    if (null != mBankCityBranchEditText && null != mBankCityBranchEditText.getText()) {
                        mBankCityBranch = mBankCityBranchEditText.getText().toString();
                    }

                    // Flags are sent as "1" or "0" strings. In create mode they follow the
                    // toggles. For a buyer-only edited account, buyer is "1" and seller follows
                    // its toggle, or stays "0" when a second account exists. An account with both
                    // roles or neither copies them. With only a second account, just the opposite
                    // role becomes "1".
                    String _isBuyer = "0";
                    String _isSeller = "0";

                    if (null == mBankAccount && null == mOtherBankAccount) {

                        if (mBankAccountBuyerCheckbox.isChecked()) {
                            _isBuyer = "1";
                        } else {
                            _isBuyer = "0";
                        }

                        if (mBankAccountSellerCheckbox.isChecked()) {
                            _isSeller = "1";
                        } else {
                            _isSeller = "0";
                        }

                    } else if (null != mBankAccount) {
                        if (mBankAccount.isBuyer() && !mBankAccount.isSeller()) {

                            _isBuyer = "1";

                            if (null == mOtherBankAccount) {
                                if (mBankAccountSellerCheckbox.isChecked()) {
                                    _isSeller = "1";
                                } else {
                                    _isSeller = "0";
                                }
                            }

                        } else if (mBankAccount.isSeller() && !mBankAccount.isBuyer()) {

                            _isSeller = "1";

                            if (null == mOtherBankAccount) {
                                if (mBankAccountBuyerCheckbox.isChecked()) {
                                    _isBuyer = "1";
                                } else {
                                    _isBuyer = "0";
                                }
                            }
                        } else {
                            _isBuyer = mBankAccount.isBuyer() ? "1" : "0";
                            _isSeller = mBankAccount.isSeller() ? "1" : "0";
                        }

                    } else if (null != mOtherBankAccount) {
                        if (mOtherBankAccount.isBuyer() && !mOtherBankAccount.isSeller()) {
                            _isSeller = "1";
                        } else if (mOtherBankAccount.isSeller() && !mOtherBankAccount.isBuyer()) {
                            _isBuyer = "1";
                        }
                    }

                    Bundle bundle = new Bundle();
                    ContentValues formData = new ContentValues();

                    // Edit mode sends the same fields as create mode, plus the account id, through
                    // a save request instead of a create request.
                    if (null != mBankAccount) {

                        // An id of -1 is left out of the form data.
                        if (-1 != mBankAccount.getBankAccountId()) {
                            formData.put("BankAccountForm[id_bank_account]",
                                    mBankAccount.getBankAccountId());
                        }

                        if (null != mBankAccountName) {
                            formData.put("BankAccountForm[bank_account_name]", mBankAccountName);
                        }

                        if (null != mBankAccountNumber) {
                            formData.put("BankAccountForm[bank_account_nr]", mBankAccountNumber);
                        }

                        if (null != mBankAccountIban) {
                            formData.put("BankAccountForm[bank_account_iban]", mBankAccountIban);
                        }

                        if (null != mBankAccountSwift) {
                            formData.put("BankAccountForm[bank_account_swift]",
                                    mBankAccountSwift);
                        }

                        if (null != mBankName) {
                            formData.put("BankAccountForm[bank_account_bank]", mBankName);
                        }

                        if (null != mBankCode) {
                            formData.put("BankAccountForm[bank_account_bank_code]",
                                    mBankCode);
                        }

                        if (null != mBankBranch) {
                            formData.put("BankAccountForm[bank_account_branch]", mBankBranch);
                        }

                        if (null != mBankCityBranch) {
                            formData.put("BankAccountForm[bank_account_city_branch]", mBankCityBranch);
                        }

                        formData.put("BankAccountForm[is_buyer]", _isBuyer);
                        formData.put("BankAccountForm[is_seller]", _isSeller);

                        bundle.putParcelable("form_data", formData);

                        // The reply is handled by the EDIT_BANK_ACCOUNT cases of onSuccessEvent
                        // and onErrorEvent.
                        RequestManager.newRequest(new BankAccountSaveRequest()).setParameters(bundle)
                                .setCallback(mResponseCallback).execute();

                    } else {

                        if (null != mBankAccountName) {
                            formData.put("BankAccountForm[bank_account_name]", mBankAccountName);
                        }

                        if (null != mBankAccountNumber) {
                            formData.put("BankAccountForm[bank_account_nr]", mBankAccountNumber);
                        }

                        if (null != mBankAccountIban) {
                            formData.put("BankAccountForm[bank_account_iban]", mBankAccountIban);
                        }

                        if (null != mBankAccountSwift) {
                            formData.put("BankAccountForm[bank_account_swift]",
                                    mBankAccountSwift);
                        }

                        if (null != mBankName) {
                            formData.put("BankAccountForm[bank_account_bank]", mBankName);
                        }

                        if (null != mBankCode) {
                            formData.put("BankAccountForm[bank_account_bank_code]",
                                    mBankCode);
                        }

                        if (null != mBankBranch) {
                            formData.put("BankAccountForm[bank_account_branch]", mBankBranch);
                        }

                        if (null != mBankCityBranch) {
                            formData.put("BankAccountForm[bank_account_city_branch]", mBankCityBranch);
                        }

                        formData.put("BankAccountForm[is_buyer]", _isBuyer);
                        formData.put("BankAccountForm[is_seller]", _isSeller);

                        bundle.putParcelable("form_data", formData);

                        // The reply is handled by the ADD_BANK_ACCOUNT cases of onSuccessEvent and
                        // onErrorEvent.
                        RequestManager.newRequest(new BankAccountCreateRequest()).setParameters(bundle)
                                .setCallback(mResponseCallback).execute();

                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by onSuccessEvent when a save succeeds while the fragment is inactive or closing.
     * onResume reads it to leave the screen and then clears it.
     */
    private boolean mSuccessfullySavedBankAccount = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LayoutInflater mInflater = (LayoutInflater) getBaseActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View mRootView = mInflater.inflate(R.layout.bank_account_fragment_layout, container, false);

        // Keys are the field ids the server uses in its error map, so only these eight fields can
        // show errors in onErrorEvent.
        mFieldMapping = new HashMap<>();

        mBankAccountTypeLayout = (RelativeLayout) mRootView.findViewById(R.id.bank_account_type_layout);

        mBankAccountTypeText = (CustomTextView) mRootView.findViewById(R.id.bank_account_type_text);

        mBankAccountNameEditText = (EditText) mRootView.findViewById(R.id.bank_account_name_edit_text);

        // Edit texts get the shared listener, but clicking them triggers nothing, because their
        // ids match no case.
        mBankAccountNameEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_name", mBankAccountNameEditText);

        mBankAccountNumberEditText = (EditText) mRootView.findViewById(R.id.bank_account_number_edit_text);

        mBankAccountNumberEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_nr", mBankAccountNumberEditText);

        mBankAccountIbanEditText = (EditText) mRootView.findViewById(R.id.bank_account_iban_edit_text);

        mBankAccountIbanEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_iban", mBankAccountIbanEditText);

        mBankAccountSwiftEditText = (EditText) mRootView.findViewById(R.id.bank_account_swift_edit_text);

        mBankAccountSwiftEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_swift", mBankAccountSwiftEditText);

        mBankNameEditText = (EditText) mRootView.findViewById(R.id.bank_name_edit_text);

        mBankNameEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_bank", mBankNameEditText);

        mBankCodeEditText = (EditText) mRootView.findViewById(R.id.bank_code_edit_text);

        mBankCodeEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_bank_code", mBankCodeEditText);

        mBankBranchEditText = (EditText) mRootView.findViewById(R.id.bank_branch_edit_text);

        mBankBranchEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_branch", mBankBranchEditText);

        mBankCityBranchEditText = (EditText) mRootView.findViewById(R.id.bank_city_branch_edit_text);

        mBankCityBranchEditText.setOnClickListener(mOnClickListener);
        mFieldMapping.put("bank_account_city_branch", mBankCityBranchEditText);

        // The toggles are read only on the save click. onResume hides them when their role is
        // fixed.
        mBankAccountBuyerCheckbox = (SwitchCompat) mRootView.findViewById(R.id.bank_account_buyer_checkbox);

        mBankAccountSellerCheckbox = (SwitchCompat) mRootView.findViewById(R.id.bank_account_seller_checkbox);

        mBankAccountBuyerText = (CustomTextView) mRootView.findViewById(R.id.bank_account_buyer_text);

        mBankAccountSellerText = (CustomTextView) mRootView.findViewById(R.id.bank_account_seller_text);

        mBankAccountBuyerLayout = (RelativeLayout) mRootView.findViewById(R.id.bank_account_buyer_layout);

        mBankAccountSellerLayout = (RelativeLayout) mRootView.findViewById(R.id.bank_account_seller_layout);

        // The save button is the only view whose click builds and sends the request.
        mRootView.findViewById(R.id.bank_account_fragment_save_button)
                .setOnClickListener(mOnClickListener);

        return mRootView;
    }

}
