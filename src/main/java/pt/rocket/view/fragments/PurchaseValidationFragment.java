/*
 * Runs the step where a customer confirms an order with a 4-character code sent by SMS, and
 * optionally resends that code. onCreate copies the order, order number, prefilled code and the
 * checkout details out of the arguments. onCreateView binds the views and prefills the code field,
 * and onResume wires the listeners. When both an order number and a code were supplied, onResume
 * validates at once. Requests answer through onSuccessEvent and onErrorEvent. A successful
 * validation hands the saved checkout details on to the checkout finish screen.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerResendConfirmationCodeRequest;
import pt.rocket.framework.requests.OrderConfirmRequest;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Order;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.ShippingMethod;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class PurchaseValidationFragment extends BaseFragment {

	/**
	 * Set only from the "order" argument. When it is present, the mOrderNumber and
	 * mOrderValidationCode arguments are ignored and both keep their empty defaults.
	 */
	private Order mOrder = null;
	private String mOrderNumber = "";
	private String mOrderValidationCode = "";
	/**
	 * Recomputed on every resume from the "show_back" argument. It decides whether "validate
	 * later" goes back or opens the purchases screen.
	 */
	private boolean backButtonEnabled = false;
	/**
	 * Once set it stays true. It stops onBackPressed from unwinding to the product details screen.
	 */
	private boolean cameFromMyOrderDetails = false;

	private EditText mCodeEditText;
	private View mValidateButton;
	private View mResendCodeButton;
	private View mValidateLaterButton;
	private View mCustomerCareServiceButton;

	private PaymentMethod mPaymentMethod = null;
	private ShippingMethod mShippingMethod = null;

	private String mCustomerPhoneNumber;

	private String mQuantity;
	private String mSize;
	private DetailedProduct mProduct;

	/**
	 * Read from the "NavDrawerFragment" argument and passed unchanged as the parent of the
	 * checkout finish screen.
	 */
	private FragmentType mParentFragmentType;

	public PurchaseValidationFragment() {
		super(R.string.STRING_PURCHASE_VALIDATION_TITLE, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.VALIDATE_PURCHASE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same timestamp is sent as "begin_time" to the timing tracker in onResume, so each
		// resume measures from creation, not from the resume.
		mBeginRequestMillis = System.currentTimeMillis();

		Bundle arguments = getArguments();

		Log.i(TAG, "code1confirm : onCreate");
		if (arguments != null) {
			// The order screens pass the order number as a String under "order".
			if (arguments.get("order") instanceof Order) {
				mOrder = arguments.getParcelable("order");
			} else {
				mOrder = null;
				// Null if the key is missing. The null and empty checks in onResume and
				// validateOrder() cover both cases.
				mOrderNumber = arguments.getString("order_number", arguments.getString("order"));

				if (arguments.containsKey("order_validation_code")) {
					mOrderValidationCode = arguments.getString("order_validation_code");
				}
			}

			mParentFragmentType = (FragmentType) arguments.getSerializable("NavDrawerFragment");

			if (arguments.containsKey("product")) {
				mProduct = arguments.getParcelable("product");
			}

			if (arguments.containsKey("quantity")) {
				mQuantity = arguments.getString("quantity");
			}

			if (arguments.containsKey("size")) {
				mSize = arguments.getString("size");
			}

			if (arguments.containsKey("shipping_method")) {
				mShippingMethod = arguments.getParcelable("shipping_method");
			}

			if (arguments.containsKey("payment_method")) {
				mPaymentMethod = arguments.getParcelable("payment_method");
			}
			if (arguments.containsKey("customer_phone_number")) {
				mCustomerPhoneNumber = arguments.getString("customer_phone_number");
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.purchase_validation_fragment_layout, container, false);

		mCodeEditText = (EditText) v.findViewById(R.id.purchase_validation_code_edittext);
		mValidateButton = v.findViewById(R.id.purchase_validation_validate_button);
		mResendCodeButton = v.findViewById(R.id.purchase_validation_resend_code_button);
		mValidateLaterButton = v.findViewById(R.id.purchase_validation_validate_later);

		// The prefilled code becomes the smskey sent by validateOrder, because that method reads
		// the field, not mOrderValidationCode.
		mCodeEditText.setText(mOrderValidationCode);

		TextView sendMessageTextView = (TextView) v.findViewById(R.id.purchase_validation_sent_message);
		sendMessageTextView
				.setText(String.format(getString(R.string.STRING_PURCHASE_VALIDATION_CODE_SENT), mCustomerPhoneNumber));

		mCustomerCareServiceButton = v.findViewById(R.id.purchase_validation_customer_care_service);
		View anyIssuesContainer = v.findViewById(R.id.purchase_validation_any_issues_container);

		// The customer care button dials the country phone number, so the block is hidden when the
		// device has no SIM or that number is null or empty.
		if (!Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())
				|| CustomApplication.INSTANCE.getCountry().getPhoneNumber() == null
				|| CustomApplication.INSTANCE.getCountry().getPhoneNumber().isEmpty()) {
			anyIssuesContainer.setVisibility(View.GONE);
		}

		getBaseActivity().hideLoading();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		this.backButtonEnabled = false;
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("show_back")) {
			getBaseActivity().enableActionBarBackButton(arguments.getBoolean("show_back"));
			this.backButtonEnabled = true;
		}

		if (arguments != null && arguments.containsKey("came_from_my_order_details")) {
			this.cameFromMyOrderDetails = true;
		}
		mCodeEditText.addTextChangedListener(mTextWatcher);
		mCodeEditText.setOnFocusChangeListener(mOnFocusChangeListener);

		// Starts disabled on each resume and is enabled only if the field already holds exactly 4
		// characters, for example a code prefilled from the arguments.
		mValidateButton.setEnabled(false);
		mValidateButton.setOnClickListener(mOnClickListener);

		if (null != mCodeEditText.getText() && 4 == mCodeEditText.getText().toString().length()) {
			mValidateButton.setEnabled(true);
		}

		mResendCodeButton.setOnClickListener(mOnClickListener);

		mValidateLaterButton.setOnClickListener(mOnClickListener);

		mCustomerCareServiceButton.setOnClickListener(mOnClickListener);

		// The same bundle carries the screen name and the begin time
		Bundle gaBundle = new Bundle();
		getResources();
		gaBundle.putString("screen_name", "Checkout Validation");
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.CHECKOUT_ORDER_VALIDATION, gaBundle);

		gaBundle.putLong("begin_time", mBeginRequestMillis);
		TrackingManager.trackTiming(TrackingManager.TrackingScreen.CHECKOUT_ORDER_VALIDATION, gaBundle);

		// Validates automatically when the caller passed both the order number and the code.
		// Passing an "order" object instead never triggers this, because mOrderNumber then stays
		// empty.
		if (mOrderNumber != null && !mOrderNumber.isEmpty() && mOrderValidationCode != null
				&& !mOrderValidationCode.isEmpty()) {
			validateOrder(mOrderNumber);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the navigation drawer at the start edge whenever the screen is left.
		getBaseActivity().unlockNavigationDrawer(Gravity.START);
	}

	@Override
	public boolean onBackPressed() {
		// Unwinds to the product details entry if one exists on the back stack, unless the screen
		// was opened from the order details.
		if (!cameFromMyOrderDetails
				&& FragmentController.getInstance().hasEntry(FragmentType.PRODUCT_DETAILS.toString())) {
			getBaseActivity().popBackStackUntilTag(FragmentType.PRODUCT_DETAILS.toString());
			return true;
		}
		return super.onBackPressed();
	}

	private void resendValidationCode() {
		getBaseActivity().showLoading(false);

		ContentValues contentValues = new ContentValues();

		// Each id is added only when known, so the request can carry neither, one, or both ids.
		if (mOrder != null && null != mOrder.getOrderId()) {
			contentValues.put("orderId", mOrder.getOrderId());
		}

		if (CustomApplication.CUSTOMER != null) {
			contentValues.put("customerId", CustomApplication.CUSTOMER.getIdAsString());
		}

		// Without a SIM an SMS cannot be received, so the send_email flag asks for the code by
		// email instead.
		if (!Utils.deviceHasSim(CustomApplication.INSTANCE.getApplicationContext())) {
			contentValues.put("send_email", 1);
		}

		Bundle parameters = new Bundle();
		parameters.putParcelable("form_data", contentValues);

		RequestManager.newRequest(new CustomerResendConfirmationCodeRequest()).setParameters(parameters)
				.setCallback(mResponseCallback).execute();
	}

	private void validateOrder() {
		// A non-empty mOrderNumber wins over the order object's number. With an order numbered "A"
		// and mOrderNumber "B", "B" is sent. With neither, null is passed and the request carries
		// no ordernr.
		String ordernr = null;
		if (mOrder != null && null != mOrder.getOrderNumber() && !mOrder.getOrderNumber().isEmpty()) {
			ordernr = mOrder.getOrderNumber();
		}

		if (!(mOrderNumber == null || mOrderNumber.isEmpty())) {
			ordernr = mOrderNumber;
		}

		validateOrder(ordernr);
	}

	private void validateOrder(String orderNumber) {
		Log.i("ORDER_VALIDATION_ISSUE", " ordernumber " + orderNumber);
		getBaseActivity().hideSoftKeyboard();
		getBaseActivity().showLoading(true, false);

		Bundle parameters = new Bundle();
		ContentValues contentValues = new ContentValues();

		// Empty fields are left out of the form instead of being sent as empty strings.
		if (mCodeEditText != null && null != mCodeEditText.getText()
				&& !mCodeEditText.getText().toString().isEmpty()) {
			contentValues.put("ConfirmCheckoutForm[smskey]", mCodeEditText.getText().toString());
		}

		if (!(orderNumber == null || orderNumber.isEmpty())) {
			contentValues.put("ConfirmCheckoutForm[ordernr]", orderNumber);
		}

		parameters.putParcelable("form_data", contentValues);

		RequestManager.newRequest(new OrderConfirmRequest()).setParameters(parameters).setCallback(mResponseCallback)
				.execute();
	}

	/* **************************************** LISTENERS *************************************** */
	private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Clears the error highlight set by onErrorEvent. The hint shows only while the field
			// is unfocused.
			if (R.id.purchase_validation_code_edittext == v.getId()) {
				mCodeEditText.setSelected(false);
				if (hasFocus) {
					mCodeEditText.setHint("");
				} else {
					mCodeEditText.setHint(R.string.STRING_PURCHASE_VALIDATION_ENTER_CODE);
				}
			}
		}
	};

	private final TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Exactly 4 characters enables the button and fewer disables it. Longer text leaves
			// the button in its previous state.
			if (4 == s.length()) {
				mValidateButton.setEnabled(true);
			} else if (4 > s.length()) {
				mValidateButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.purchase_validation_validate_button == v.getId()) {
				validateOrder();
			} else if (R.id.purchase_validation_resend_code_button == v.getId()) {

				Bundle eventAttributes = new Bundle();
				eventAttributes.putString("validationType", getString(R.string.gtm_resend_code));
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION, eventAttributes);

				resendValidationCode();
			} else if (R.id.purchase_validation_validate_later == v.getId()) {
				Bundle eventAttributes = new Bundle();
				eventAttributes.putString("validationType", getString(R.string.gtm_skipped));
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION, eventAttributes);

				// With a back button the user returns to the previous screen. Otherwise the
				// purchases list is opened on top of the stack.
				if (!backButtonEnabled) {
					ScreenManager.newScreen(FragmentType.MY_PURCHASES).addToBackstack().show(getBaseActivity());
				} else {
					getBaseActivity().onBackPressed();
				}

			} else if (R.id.purchase_validation_customer_care_service == v.getId()) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + CustomApplication.INSTANCE.getCountry().getPhoneNumber()));
				startActivity(intent);
			}
		}
	};

	/* **************************************** CALLBACKS ****************************************** */
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		Bundle bundle = request.getResponseBundle();
		// Shared by both validation events below, so the second tracked event also carries
		// category, action, label and value.
		Bundle gaBundle = new Bundle();

		switch (request.getEventType()) {
		case RESEND_SMS_CODE_EVENT:
			getBaseActivity().hideLoading();
			getBaseActivity().displayInformationMessage(getString(R.string.STRING_PURCHASE_VALIDATION_RESEND_SUCCESS),
					false);
			break;

		case ORDER_VALIDATION_EVENT:
			getResources();
			gaBundle.putString("category", "Checkout");
			getResources();
			gaBundle.putString("action", "CheckoutVerificationCompleted");
			// Label and value are attached only when an order object with a non-empty id is known,
			// for example not when only an order number was passed.
			if (mOrder != null && null != mOrder.getOrderId() && !mOrder.getOrderId().isEmpty()) {
				gaBundle.putString("label", mOrder.getOrderId());
				gaBundle.putLong("value", mOrder.getGrandTotalLongConverted());
			}
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION_SUCCESS, gaBundle);
			// The server response bundle is reused as the finish screen's parameters, with the
			// checkout details kept since onCreate added to it.
			bundle.putParcelable("order", mOrder);
			bundle.putParcelable("product", mProduct);
			bundle.putString("quantity", mQuantity);
			bundle.putString("size", mSize);

			bundle.putParcelable("shipping_method", mShippingMethod);
			bundle.putParcelable("payment_method", mPaymentMethod);

			gaBundle.putString("validationType", getString(R.string.gtm_success));
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION, gaBundle);

			ScreenManager.newScreen(FragmentType.CHECKOUT_FINISH).setParent(mParentFragmentType).setParameters(bundle)
					.show(getBaseActivity());
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		Bundle gaBundle = new Bundle();
		Bundle bundle = request.getResponseBundle();

		// Only errors the activity did not already handle are processed here, and only then is the
		// loading indicator hidden.
		if (!getBaseActivity().handleErrorResponse(bundle)) {
			switch (request.getEventType()) {
			case RESEND_SMS_CODE_EVENT:
				getBaseActivity().hideLoading();
				getBaseActivity().displayInformationMessage(getString(R.string.STRING_PURCHASE_VALIDATION_RESEND_ERROR),
						true);

				gaBundle.putString("validationType", getString(R.string.gtm_failed));
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_VALIDATION, gaBundle);
				break;
			case ORDER_VALIDATION_EVENT:

				// A plain request error means the code was rejected, so the message is shown and
				// the field is highlighted. Network and other errors get the generic error view.
				if (request.getErrorCode().isNetworkError()
						|| ErrorCode.REQUEST_ERROR != request.getErrorCode()) {
					getBaseActivity().showGenericError(bundle);
				} else {
					getBaseActivity().hideGenericErrorView();
					getBaseActivity().displayInformationMessage(
							getResources().getString(R.string.STRING_PURCHASE_VALIDATION_VALIDATE_ERROR), true);
					mCodeEditText.setSelected(true);
				}
				break;
			default:
				getBaseActivity().showGenericError(bundle);
				break;
			}
			getBaseActivity().hideLoading();
		}
		// Always reports the error as consumed, whichever branch ran.
		return true;
	}

}
