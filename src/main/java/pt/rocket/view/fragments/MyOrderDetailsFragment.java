/*
 * Shows one order's details from either side of the sale, the counterpart being the buyer or the
 * seller, and runs the order actions that come with the order detail. The order number, plus an
 * optional voucher amount and message, arrive as fragment arguments. onResume requests the detail,
 * and onSuccessEvent stores it in mOrderDetail, fills the product list and header views, and binds
 * as many action buttons as the layout holds. Clicks on those buttons or on product rows either
 * send a request at once, fetch a form or shipping-action list first, or open a dialog whose
 * listener sends the final request using mCurrentDialogAction. After a successful action the
 * screen goes back with a refresh flag or reloads itself, and mSuccessfullyExecutedEvent and
 * mBackFromReview tell onResume which to do.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerOrderDetailRequest;
import pt.rocket.framework.requests.ExecuteOrderActionRequest;
import pt.rocket.framework.requests.GetActionRequest;
import pt.rocket.framework.requests.GetFormRequest;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.framework.requests.SendFormDataRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.MyOrderDetailsProductsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.fragments.dialogs.GenericSpinnerDialogFragment;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.objects.ShippingAction;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.DividerItemDecoration;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Fragment for one order's detail screen; mOrderDetail stays null until the first
 * GET_CUSTOMER_ORDER_DETAIL_EVENT succeeds, and most click handlers read it without a null check,
 * so they rely on that response having arrived.
 */
public class MyOrderDetailsFragment extends BaseFragment {

    private LinearLayout mCallContainer, mMessageContainer;
    private CustomTextView mMyOrderDetailText, mMyOrderStateText, mMyOrderPaymentType, mTotalOrderAmountValue,
            mShippingTrackingNumber, mPaymentTypeValue, mRegionValue, mNameValue, mAddress1Value, mAddress2Value,
            mBuyerDetailsLabel, mBuyerPhoneValue, mAddressLable, mDeliveryEstimate, mShippingCompany, mBuyerEmailValue,
            mCallTextView, mBuyerNameLabel, mBuyerNameValue, mChatTextView, mAddressStationOpeningHours, mAddressStationPlace, mAddressStationPhone;
    private ImageView mChatImageView, mCallImageView;
    private RecyclerView mMyProductsList;
    /**
     * Order number from the "order_number" argument; it is sent as "order_nr" when loading the
     * detail, shown in the header and used in message forms and validation.
     */
    private String mOrderNumber;
    /**
     * Voucher amount from the "voucher_amount" argument; when non-empty, setOrderDetailView shows
     * it with a leading minus sign.
     */
    private String mTotalVoucherAmount;
    private OrderHistoricDetail mOrderDetail;
    private CustomTextView mShippingAmountValue;
    /**
     * Action whose dialog, form or carrier request is in progress; the dialog listener reads its
     * type, id, URL and tag when the user answers, so every path that opens such a dialog sets it
     * first.
     */
    private OrderAction mCurrentDialogAction = null;
    /**
     * Set after an action succeeded while the page was not left; onResume then goes back, unless
     * the review screen was opened in between.
     */
    private boolean mSuccessfullyExecutedEvent = false;
    private LinearLayout mButtonSection;
    /**
     * True when the detail has a buyer, false when it only has a seller; it picks whose name,
     * image, phone and messaging labels are shown. If neither is present the previous value stays.
     */
    private boolean mHasBuyer;
    private View mEmailLabel, mBuyerPhoneLabel;
    /**
     * Form built from the GET_FORM_EVENT response for ConfirmDispatch_seller; the dialog listener
     * reads its action URL and saved values when the form dialog is confirmed.
     */
    private DynamicForm mCurrentActionForm = null;
    /**
     * Set just before the feedback screen opens so the next onResume reloads the detail instead of
     * going back.
     */
    private boolean mBackFromReview = false;
    private TextView mTotalVoucherAmountView;
    private TextView mVoucherMessageView;
    private View mTotalVoucherContainer;
    /**
     * Voucher message from the "voucher_message" argument; it is only read when "voucher_amount"
     * is also present.
     */
    private String mVoucherMessage;
    private View mBuyerDetailsSection;

    public MyOrderDetailsFragment() {
        // Passes the title string, a cart action-bar item and a flag to BaseFragment.
        super(R.string.STRING_ORDER_DETAILS_TITLE, EnumSet.of(ActionBarMenuItem.CART), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; any key that is absent leaves the matching field null, and
        // setOrderDetailView then hides the voucher block.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("order_number")) {
                mOrderNumber = arguments.getString("order_number");
            }
            if (arguments.containsKey("voucher_amount")) {
                mTotalVoucherAmount = arguments.getString("voucher_amount");
                mVoucherMessage = arguments.getString("voucher_message");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every view field; the message container, the call
        // container and the counterpart name share mOnClickListener, which tells them apart by
        // view id.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.my_order_details_fragment_layout_default, container, false);

        mButtonSection = (LinearLayout) rootView.findViewById(R.id.my_order_action_buttons_section);
        mCallContainer = (LinearLayout) rootView.findViewById(R.id.my_order_details_container_phone);
        mMessageContainer = (LinearLayout) rootView.findViewById(R.id.my_order_details_container_message);

        mTotalVoucherAmountView = (TextView) rootView.findViewById(R.id.total_voucher_amount);
        mTotalVoucherContainer = rootView.findViewById(R.id.voucher_container);

        mVoucherMessageView = (TextView)rootView.findViewById(R.id.voucher_message);

        mTotalOrderAmountValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_total_order_amount_value);
        mDeliveryEstimate = (CustomTextView) rootView.findViewById(R.id.my_order_details_delivery_estimate);
        mShippingTrackingNumber = (CustomTextView) rootView.findViewById(R.id.my_order_details_shipping_tracking_number);
        mShippingAmountValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_shipping_amount_value);
        mShippingCompany = (CustomTextView) rootView.findViewById(R.id.my_order_details_shipping_company);
        mPaymentTypeValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_payment_type_value);
        mRegionValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_region_value);
        mNameValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_name_value);
        mAddress1Value = (CustomTextView) rootView.findViewById(R.id.my_order_details_adress1_value);
        mAddress2Value = (CustomTextView) rootView.findViewById(R.id.my_order_details_adress2_value);
        mAddressStationOpeningHours = (CustomTextView) rootView.findViewById(R.id.my_order_details_station_opening_hours);
        mAddressStationPhone = (CustomTextView) rootView.findViewById(R.id.my_order_details_station_phone_number);
        mAddressStationPlace = (CustomTextView) rootView.findViewById(R.id.my_order_details_station_place);
        mBuyerPhoneValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_buyer_phone_value);
        mBuyerEmailValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_buyer_email_value);
        mEmailLabel = rootView.findViewById(R.id.my_order_details_buyer_email_label);
        mBuyerNameValue = (CustomTextView) rootView.findViewById(R.id.my_order_details_buyer_name_value);
        mBuyerNameLabel = (CustomTextView) rootView.findViewById(R.id.my_order_details_buyer_name_label);
        mBuyerDetailsLabel = (CustomTextView) rootView.findViewById(R.id.my_order_details_buyer_details_label);

        mChatImageView = (ImageView) rootView.findViewById(R.id.my_order_details_message_icon);
        mChatTextView = (CustomTextView) rootView.findViewById(R.id.my_order_details_message_seller);

        mMessageContainer.setOnClickListener(mOnClickListener);

        mCallImageView = (ImageView) rootView.findViewById(R.id.my_order_details_phone_icon);
        mCallContainer.setOnClickListener(mOnClickListener);
        mCallTextView = (CustomTextView) rootView.findViewById(R.id.my_order_details_call_seller);

        mAddressLable = (CustomTextView) rootView.findViewById(R.id.my_order_details_adress_label);
        mBuyerPhoneLabel = rootView.findViewById(R.id.my_order_details_buyer_phone_label);
        mBuyerNameValue.setOnClickListener(mOnClickListener);

        // No layout manager is set here; onResume sets a new LinearLayoutManager on every resume
        // before the detail is reloaded.
        mMyProductsList = (RecyclerView) rootView.findViewById(R.id.my_order_details_product_recycler_list);

        //Space between the two orders
        mMyProductsList.addItemDecoration(new DividerItemDecoration(getBaseActivity(),
                LinearLayoutManager.VERTICAL));

        mMyOrderStateText = (CustomTextView) rootView.findViewById(R.id.my_order_state_text);

        mMyOrderPaymentType = (CustomTextView) rootView.findViewById(R.id.my_order_payment_type_value);

        mMyOrderDetailText = (CustomTextView) rootView.findViewById(R.id.my_order_detail_text);

        mBuyerDetailsSection = rootView.findViewById(R.id.my_order_details_buyer_details_section);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A successful action whose page was not left earlier leads back out; a return from the
        // review screen, or any plain resume, reloads the detail instead.
        if (mSuccessfullyExecutedEvent && !mBackFromReview) {
            // Posting to a Handler created on the main thread runs the back navigation on a later
            // pass of the main loop, after onResume has returned, rather than inside the lifecycle
            // callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The refresh flag is set before going back so the previous screen can reload
                    // the changed order.
                    CustomApplication.INSTANCE.setRefreshPage(true);
                    getBaseActivity().onBackPressed();
                }
            });
            // Cleared at once so a later resume does not go back a second time.
            mSuccessfullyExecutedEvent = false;
        } else {
            getOrderDetails();
            mBackFromReview = false;
            // Both flags are reset here, so a review that followed a successful action ends in a
            // reload, not a back navigation.
            mSuccessfullyExecutedEvent = false;
            mMyProductsList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case GET_CUSTOMER_ORDER_DETAIL_EVENT:
                getBaseActivity().hideLoading();
                // The response is the whole order detail; mHasBuyer must be decided before
                // setOrderDetailView, because every label and contact field there branches on it.
                mOrderDetail = ((CustomerOrderDetailRequest) request).getResponse();

                if (mOrderDetail.getProductBuyer() != null) {
                    mHasBuyer = true;
                } else if (mOrderDetail.getProductSeller() != null) {
                    mHasBuyer = false;
                }
                // The product adapter is rebuilt on each load, so row actions always refer to the
                // latest product list.
                setOrdersAdapter(mOrderDetail.getProductList());
                setOrderDetailView(mOrderDetail);
                break;
            case EXECUTE_ORDER_ACTION:
                // The response bundle is checked for "execute_review", the key the action-button
                // path puts into its request parameters for delivery and pickup confirmations.
                Bundle bundle = request.getResponseBundle();
                getBaseActivity().hideLoading();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_ITEM_SUCESSFULLY_PROCESSED), false);
                String tag = "";
                // Only product-row requests carry a TAG, set to the action id; for button requests
                // the tag stays "" and only the bundle key can select the review path.
                if (null != request.getTAG() && request.getTAG() instanceof String) {
                    tag = (String) request.getTAG();
                }
                // Comparison ignores case, so for example "confirmdelivery_seller" also matches.
                // These confirmations open the feedback screen, which sets mBackFromReview, so the
                // resume that follows it reloads the detail.
                if (tag.equalsIgnoreCase("ConfirmDelivery_buyer") ||
                        tag.equalsIgnoreCase("ConfirmDelivery_seller") ||
                        tag.equalsIgnoreCase("ConfirmPickup_buyer") ||
                        bundle.containsKey("execute_review")) {
                    mSuccessfullyExecutedEvent = true;
                    showFeedbackScreen();
                } else {
                    // With the UI active the screen leaves with a refresh flag; otherwise it
                    // remembers the success and reloads, and the next onResume then goes back.
                    if (isFragmentUIActive() && ! mIsClosing) {
                        CustomApplication.INSTANCE.setRefreshPage(true);
                        getBaseActivity().onBackPressed();
                    } else {
                        mSuccessfullyExecutedEvent = true;
                        getOrderDetails();
                    }
                }
                break;
            case GET_ORDER_ACTION:
                // Raw cast: the request's response is used as a list of shipping actions for the
                // spinner dialog, whose listener later sends the chosen form data.
                ArrayList<ShippingAction> response = (ArrayList) ((GetActionRequest) request).getResponse();
                if (isFragmentUIActive()) {
                    // The dialog is only created and shown while the UI is active; otherwise the
                    // carrier response is dropped and nothing is shown.
                    mDialog = GenericSpinnerDialogFragment.newInstance(getBaseActivity(), response,
                            getString(R.string.STRING_CONFIRM_DISPATCH), mGenericSpinnerDialogListener);
                    mDialog.show(getFragmentManager(), null);
                }
                break;
            case GET_FORM_EVENT:
                // Only the first returned form is used; an empty list gives a null form to the
                // factory.
                ArrayList<Form> formResponse = (ArrayList) ((GetFormRequest) request).getResponse();
                Form form = null;
                if (! formResponse.isEmpty()) {
                    form = formResponse.get(0);
                }
                mCurrentActionForm = FormFactory.getSingleton().createForm(12, getBaseActivity(), form);
                // The form dialog takes its title from mCurrentDialogAction, which the
                // ConfirmDispatch_seller click set before sending GetFormRequest.
                mDialog = DialogGenericFragment.newInstance(mCurrentDialogAction.getActionLabel(),
                        getString(R.string.STRING_SAVE), getString(R.string.STRING_CANCEL), R.layout.dialog_actions_form_layout,
                        mGenericDialogListener, DialogGenericFragment.DialogType.DIALOG_ITEM_DETAILS, mCurrentActionForm);
                mDialog.setTargetFragment(this, 0);
                // The dialog is built in any case but shown only when the UI is active and not
                // closing.
                if (isFragmentUIActive() && ! mIsClosing) {
                    mDialog.show(getFragmentManager(), null);
                }
                break;
            case SEND_FORM_EVENT:
                // Result of the dispatch form sent from either the form dialog or the carrier
                // spinner dialog; it follows the same leave-or-reload rule as the other executed
                // actions.
                getBaseActivity().hideLoading();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_SHIPPING_CONFIRMED), false);
                if (isFragmentUIActive() && ! mIsClosing) {
                    CustomApplication.INSTANCE.setRefreshPage(true);
                    getBaseActivity().onBackPressed();
                } else {
                    mSuccessfullyExecutedEvent = true;
                    getOrderDetails();
                }
                break;
            case SEND_MESSAGE_EVENT:
                // Tracking for a sent message; the label and transaction SKU come from the first
                // product, so the product list must not be empty.
                Bundle bundleMessages = new Bundle();
                bundleMessages.putString("category", "MessageSubmit");
                if (CustomApplication.CUSTOMER != null) {
                    bundleMessages.putString("action", CustomApplication.CUSTOMER.getIdAsString());
                }

                String productSku = mOrderDetail.getProductList().get(0).getProductSku();
                if (productSku != null) {
                    bundleMessages.putString("label", productSku);
                    bundleMessages.putString("transaction_sku", productSku);
                }
                // The seller id is the seller's screen name and is added only when the order has a
                // seller.
                if (mOrderDetail != null && null != mOrderDetail.getProductSeller()) {
                    bundleMessages.putString("sellerid", mOrderDetail.getProductSeller().getProductBuyerScreenName());
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_SUBMIT_TO_SELLER, bundleMessages);
                getBaseActivity().hideLoading();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_MESSAGE_SENT_SUCCESSFULLY), false);
                break;
            default:
                break;
        }
    }

    private void setOrdersAdapter(ArrayList<OrderHistoricDetail.HistoricProduct> products) {
        // Row action clicks from the adapter go to mOnActionClickListener, which differs from the
        // header buttons in which action ids it handles and in tagging implicit requests.
        MyOrderDetailsProductsAdapter adapter = new MyOrderDetailsProductsAdapter(getBaseActivity(), products);
        adapter.setOnActionClickListener(mOnActionClickListener);
        mMyProductsList.setAdapter(adapter);
    }

    private void setOrderDetailView(final OrderHistoricDetail detail) {
        // The creation date goes to TextUtils.formatShortDate together with the pattern string;
        // with no date the header shows "" in its place.
        String date = detail.getDateCreatedAt() != null ? TextUtils.formatShortDate(detail.getDateCreatedAt(), "yyyy-MM-dd hh:mm:ss") : "";

        // Pickup-station orders get a pickup-station address label, all others a delivery address
        // label.
        mAddressLable.setText(detail.isPikupStation() ? R.string.STRING_ORDER_DETAILS_PICKUP_STATION_ADRESS
                : R.string.STRING_ORDER_DETAILS_DELIVERY_ADRESS);
        mMyOrderDetailText.setText(String.format(getString(R.string.STRING_ORDER_NUMBER_DATE), mOrderNumber, date));
        mMyOrderStateText.setText(detail.getStatus().getStatusLabel());
        // Fixed opaque ARGB color for the status label, whatever the status.
        mMyOrderStateText.setTextColor(0xFFE31711);
        mMyOrderPaymentType.setText(detail.getPaymentType());

        // Loads the image of the counterpart chosen by mHasBuyer, with the three other arguments
        // null.
        RocketImageLoader.getInstance().loadImage(mHasBuyer ? detail.getProductBuyer().getProductBuyerImage() : detail.getProductSeller().getProductBuyerImage(), null, null, null);

        mChatTextView.setText(getString(mHasBuyer ? R.string.STRING_ORDER_DETAILS_MESSAGE_BUYER : R.string.STRING_ORDER_DETAILS_MESSAGE_SELLER));
        mCallTextView.setText(getString(mHasBuyer ? R.string.STRING_ORDER_DETAILS_CALL_BUYER : R.string.STRING_ORDER_DETAILS_CALL_SELLER));
        mBuyerDetailsLabel.setText(getString(mHasBuyer ? R.string.STRING_ORDER_DETAILS_BUYER_INFORMTAION : R.string.STRING_ORDER_DETAILS_SELLER_INFORMATION));
        mBuyerNameValue.setText(mHasBuyer ? detail.getProductBuyer().getProductBuyerScreenName() : detail.getProductSeller().getProductBuyerScreenName());

        // The email row is shown only for a buyer; for a seller both the label and the value are
        // hidden.
        if (mHasBuyer) {
            mEmailLabel.setVisibility(View.VISIBLE);
            mBuyerEmailValue.setText(detail.getProductBuyer().getProductBuyerEmail());
        } else {
            mEmailLabel.setVisibility(View.GONE);
            mBuyerEmailValue.setVisibility(View.GONE);
        }

        String phoneNumberToDisplay = "";
        // Seller side: dial code and contact phone are joined only when both are non-empty, so a
        // seller with no phone leaves "".
        if( mHasBuyer == false  ){
            String dialCode = detail.getProductSeller().getDialCode();
            String phoneNumber = detail.getProductSeller().getContactPhone();
            if( detail.getProductSeller() != null &&
                    dialCode != null && ! dialCode.isEmpty() &&
                    phoneNumber != null && ! phoneNumber.isEmpty() ) {
                phoneNumberToDisplay = dialCode + phoneNumber;
            }
        } else {
            // For a buyer, the two address parts are joined only when both are non-empty;
            // otherwise the number stays "".
            String addressDialCode = detail.getAddressDialCode();
            String addressPhone = detail.getAddressPhone();
            if (addressDialCode != null && ! addressDialCode.isEmpty() &&
                    addressPhone != null && ! addressPhone.isEmpty()) {
                phoneNumberToDisplay = addressDialCode + addressPhone;
            }
        }

        // Adds a plus sign only when the joined number has none, for example "12" + "345" gives
        // "+12345", while "+12" + "345" stays "+12345".
        if( ! phoneNumberToDisplay.isEmpty() && ! phoneNumberToDisplay.contains("+") ){
            phoneNumberToDisplay = "+" + phoneNumberToDisplay;
        }
        mBuyerPhoneValue.setText(phoneNumberToDisplay);
        mAddress1Value.setText(detail.getAddressAddress1());
        mAddress2Value.setText(detail.getAddressAddress2());
        // The second address line is hidden when it is null or empty, so no blank row is left.
        mAddress2Value.setVisibility(null != detail.getAddressAddress2() && ! detail.getAddressAddress2().isEmpty() ? View.VISIBLE : View.GONE);

        // City and region are joined with ", " only when both are non-empty; city "A" with region
        // "B" shows "A, B", while city "A" with an empty region shows "A".
        String separator = ", ";
        if (null == detail.getAddressRegion() || detail.getAddressRegion().isEmpty() ||
                null == detail.getAddressCity() || detail.getAddressCity().isEmpty()) {
            separator = "";
        }

        // Station place, hours and phone rows are only changed for pickup stations; each is hidden
        // when its value is null or empty.
        if (detail.isPikupStation()) {
            mAddressStationPlace.setVisibility(detail.getAddressStationPlace() != null && ! detail.getAddressStationPlace().isEmpty() ? View.VISIBLE : View.GONE);
            mAddressStationOpeningHours.setVisibility(detail.getAddressStationOpeningHours() != null && ! detail.getAddressStationOpeningHours().isEmpty() ? View.VISIBLE : View.GONE);
            mAddressStationPhone.setVisibility(detail.getAddressStationPhoneNumber() != null && ! detail.getAddressStationPhoneNumber().isEmpty() ? View.VISIBLE : View.GONE);

            mAddressStationPlace.setText(detail.getAddressStationPlace());
            mAddressStationOpeningHours.setText(detail.getAddressStationOpeningHours());
            mAddressStationPhone.setText(detail.getAddressStationPhoneNumber());
        }

        mRegionValue.setText((detail.getAddressCity() != null ? detail.getAddressCity() : "") + separator
                + (detail.getAddressRegion() != null ? detail.getAddressRegion() : ""));
        mNameValue.setText(detail.getAddressName());
        // The recipient name is hidden for pickup-station orders and shown otherwise.
        mNameValue.setVisibility(detail.isPikupStation() ? View.GONE : View.VISIBLE);
        mPaymentTypeValue.setText(detail.getPaymentType());
        mShippingCompany.setText(detail.getShippingCompany());

        // The formatted shipping-method string replaces the plain company text set just above; the
        // other delivery rows are filled through their own format strings.
        mShippingCompany.setText(String.format(getString(R.string.STRING_ORDER_DETAILS_DELIVERY_SHIPPING_METHOD), detail.getShippingCompany()));
        mShippingAmountValue.setText(String.format(getString(R.string.STRING_ORDER_DETAILS_DELIVERY_AMOUNT), detail.getShippingFeeString()));
        mShippingTrackingNumber.setText(String.format(getString(R.string.STRING_ORDER_DETAILS_DELIVERY_TRACKING), detail.getShippingTrackingId()));
        // The tracking row is hidden when there is no tracking id, even though its text was set
        // first.
        mShippingTrackingNumber.setVisibility(null != detail.getShippingTrackingId() && ! detail.getShippingTrackingId().isEmpty() ? View.VISIBLE : View.GONE);
        mDeliveryEstimate.setText(String.format(getString(R.string.STRING_ORDER_DETAILS_DELIVERY_ESTIMATE_DATE), detail.getShippingExpectedDate()));
        // The estimate row is hidden only when the expected date is null.
        mDeliveryEstimate.setVisibility(null != detail.getShippingExpectedDate() ? View.VISIBLE : View.GONE);

        mTotalOrderAmountValue.setText(detail.getTotalValueFormatted());

        if (mTotalVoucherAmount != null && !mTotalVoucherAmount.isEmpty()) {
            mTotalVoucherContainer.setVisibility(View.VISIBLE);
            // The amount is prefixed with a minus sign, so "5.00" is shown as "-5.00"; the message
            // row shows only when the message is non-empty.
            mTotalVoucherAmountView.setText("-" + mTotalVoucherAmount);
            if (mVoucherMessage != null && !mVoucherMessage.isEmpty()) {
                mVoucherMessageView.setVisibility(View.VISIBLE);
                mVoucherMessageView.setText(mVoucherMessage);
            } else {
                mVoucherMessageView.setVisibility(View.GONE);
            }
        } else {
            mTotalVoucherContainer.setVisibility(View.GONE);
        }

        // With no phone to show, the message container's right margin is set to 0 and the call
        // button and phone label are hidden; phoneNumberToDisplay starts as "" and is never null
        // here.
        if (phoneNumberToDisplay == null  || phoneNumberToDisplay.isEmpty()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mMessageContainer.getLayoutParams();
            layoutParams.rightMargin = 0;
            mMessageContainer.setLayoutParams(layoutParams);
            mCallContainer.setVisibility(View.GONE);
            mBuyerPhoneLabel.setVisibility(View.GONE);
        } else {
            // Only the call container is made visible here; the phone label is not touched in this
            // branch.
            mCallContainer.setVisibility(View.VISIBLE);
        }

        // Action buttons are bound last, after all text, so their click handlers read the order
        // just stored.
        setOrderActions(detail);
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // consumedEvent starts true and is only ever set to true, so every error is reported as
        // consumed.
        boolean consumedEvent = true;
        Bundle bundle = request.getResponseBundle();
        ErrorCode errorCode = request.getErrorCode();
        getBaseActivity().hideLoading();

        // When the activity handles the error bundle itself, nothing else is shown here.
        if (!getBaseActivity().handleErrorResponse(bundle)) {
            // A non-network request error shows the server's "validate" messages as an information
            // message; every other error shows the generic error view.
            if (!errorCode.isNetworkError() && ErrorCode.REQUEST_ERROR == errorCode) {
                getBaseActivity().hideGenericErrorView();
                HashMap<String, List> errorMessages = (HashMap<String, List>) bundle.getSerializable("responseerrormessage");
                StringBuilder builder = new StringBuilder();
                if ((errorMessages != null && !errorMessages.isEmpty()) && null != errorMessages.get("validate")) {
                    List list = errorMessages.get("validate");
                    int i = 0;
                    // The flag i marks the first message so the separator goes only between
                    // entries; ["a", "b"] becomes "a, b", and with no "validate" list an empty
                    // message is displayed.
                    for (String message : (List<String>) list) {
                        if (i != 0) {
                            builder.append(", ");
                        }
                        builder.append(message);
                        i = 1;
                    }
                }
                getBaseActivity().displayInformationMessage(builder.toString(), true);
            } else {
                getBaseActivity().showGenericError(bundle);
                consumedEvent = true;
            }
        }
        return consumedEvent;
    }

    private void getOrderDetails() {
        // Shows loading before the request; the success path for this request hides it again.
        getBaseActivity().showLoading();
        Bundle orderDetailsBundle = new Bundle();
        orderDetailsBundle.putString("order_nr", mOrderNumber);
        RequestManager.newRequest(new CustomerOrderDetailRequest())
                .setParameters(orderDetailsBundle)
                .setCallback(mResponseCallback)
                .execute();
    }

    private void setOrderActions(OrderHistoricDetail orderHistoricDetail) {
        // Server actions are paired with the button children of mButtonSection by position.
        ArrayList<OrderAction> mOrderActionList = orderHistoricDetail.getOrderActions();
        mButtonSection.setVisibility(View.VISIBLE);

        int index = 0;
        // Stops at whichever runs out first; extra actions get no button. With 2 actions and 3
        // buttons, buttons 0 and 1 are bound and button 2 is hidden by the loop below.
        while (index < mOrderActionList.size()
                && index < mButtonSection.getChildCount()) {
            setActionButton((CustomButton) mButtonSection.getChildAt(index), mOrderActionList.get(index));
            index++;
        }
        // Hides every remaining button; with no actions the section stays visible but all its
        // buttons are gone.
        for (int i = index; i < mButtonSection.getChildCount(); i++) {
            mButtonSection.getChildAt(i).setVisibility(View.GONE);
        }
    }

    private void setActionButton(CustomButton button, OrderAction action) {
        // Cancel_buyer and Cancel_seller get the bordered style with dark text, all other actions
        // the filled style with white text; the action id must be non-null for these equals calls.
        if (!action.getActionId().equals("Cancel_buyer") && !action.getActionId().equals("Cancel_seller")) {
            button.setBackgroundColor(0xFFF57B00);
            button.setTextColor(0xFFFFFFFF);
        } else {
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_border_theme_1));
            button.setTextColor(0xFF313131);
        }
        button.setText(action.getActionLabel());
        // The click handler reads the action back from the view tag, so the tag must be set before
        // any click.
        button.setTag(action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderAction tag = (OrderAction) view.getTag();
                switch (tag.getActionType()) {
                    case BaseAction.ACTION_TYPE_IMPLICIT:
                        Log.d(TAG, "---- ACTION_TYPE_IMPLICIT -----");
                        Bundle bundleImplicitAction = new Bundle();
                        // Delivery and pickup confirmations by the buyer add "execute_review",
                        // which makes the EXECUTE_ORDER_ACTION success open the feedback screen.
                        if (tag.getActionId().equals("ConfirmDelivery_buyer")
                                || tag.getActionId().equals("ConfirmPickup_buyer")) {
                            bundleImplicitAction.putBoolean("execute_review", true);
                        }
                        bundleImplicitAction.putString("url", tag.getActionUrl());
                        RequestManager.newRequest(new ExecuteOrderActionRequest())
                                .setParameters(bundleImplicitAction)
                                .setCallback(mResponseCallback)
                                .execute();
                        break;
                    case BaseAction.ACTION_TYPE_FORM:
                        Log.d(TAG, "---- ACTION_TYPE_FORM -----");
                        // On a header button only Reviewed_seller and ConfirmDispatch_seller are
                        // handled; any other form action id does nothing.
                        if ("Reviewed_seller".equals(tag.getActionId())) {
                            Log.d(TAG, "---- ACTION_TYPE_FORM - REVIEW ORDER -----");
                            showFeedbackScreen();
                        } else if ("ConfirmDispatch_seller".equals(tag.getActionId())) {
                            Log.d(TAG, "---- ACTION_TYPE_FORM - CONFIRM DISPATCH -----");
                            // Stored before GetFormRequest so the GET_FORM_EVENT success can title
                            // the form dialog and the dialog listener can recognise the dispatch
                            // id.
                            mCurrentDialogAction = tag;
                            Bundle bundleDispatchForm = new Bundle();
                            bundleDispatchForm.putString("url", tag.getActionUrl());
                            RequestManager.newRequest(new GetFormRequest())
                                    .setParameters(bundleDispatchForm)
                                    .setCallback(mResponseCallback)
                                    .execute();
                        }
                        break;
                    case BaseAction.ACTION_TYPE_POPUP:
                        Log.d(TAG, "---- ACTION_TYPE_POPUP -----");
                        // Stored for the dialog listener, which reads the action's URL
                        // placeholders and tag when a dataset item is picked; this path does not
                        // clear the tag first.
                        mCurrentDialogAction = tag;
                        mDialog = DialogGenericFragment.newInstance(tag.getActionLabel(), getString(R.string.STRING_OK),
                                getString(R.string.STRING_CANCEL), R.layout.dialog_dataset_layout, null,
                                mGenericDialogListener, 1, DialogGenericFragment.DialogType.DIALOG_DATASET, null,
                                tag.getActionDatasetUrl());
                        mDialog.setTargetFragment(MyOrderDetailsFragment.this, 1);
                        if ( isFragmentUIActive() ) {
                            mDialog.show(getFragmentManager(), null);
                        }
                        break;
                    case BaseAction.ACTION_TYPE_VALIDATION:
                        Log.d(TAG, "---- ACTION_TYPE_VALIDATION -----");
                        Bundle bundleValidation = new Bundle();
                        // Opens the purchase validation screen with the order number, the order id
                        // and a flag to show a back button.
                        bundleValidation.putString("order", mOrderNumber);
                        bundleValidation.putString("order_id", mOrderDetail.getOrderId());
                        bundleValidation.putBoolean("show_back", true);
                        ScreenManager.newScreen(FragmentType.VALIDATE_PURCHASE).setParameters(bundleValidation).show(getBaseActivity());
                        break;
                    case BaseAction.ACTION_CONFIRM_ACTION:
                        Log.d(TAG, "---- ACTION_CONFIRM_ACTION -----");
                        // Stored so the dialog listener can execute this action's URL once the
                        // user confirms the two-button dialog.
                        mCurrentDialogAction = tag;
                        mDialog = DialogGenericFragment.newInstance(tag.getActionLabel(), getString(R.string.STRING_OK),
                                getString(R.string.STRING_CANCEL), R.layout.dialog_layout_text_only, null,
                                mGenericDialogListener, 1, DialogGenericFragment.DialogType.DIALOG_TEXT_TWO_BUTTONS,
                                null, tag.getActionMessage());
                        mDialog.setTargetFragment(MyOrderDetailsFragment.this, 1);
                        if ( isFragmentUIActive() ) {
                            mDialog.show(getFragmentManager(), null);
                        }
                        break;
                    case BaseAction.ACTION_TYPE_CARRIER_ACTION:
                        // Stored before fetching the carrier's next actions; the GET_ORDER_ACTION
                        // success shows them in a spinner dialog.
                        mCurrentDialogAction = tag;
                        Bundle actionGetNextBundle = new Bundle();
                        actionGetNextBundle.putString("url", tag.getActionUrl());
                        RequestManager.newRequest(new GetActionRequest())
                                .setParameters(actionGetNextBundle)
                                .setCallback(mResponseCallback)
                                .execute();
                        break;
                    case BaseAction.ACTION_TYPE_CONTACT_SELLER:
                        Log.d(TAG, "---- ACTION_TYPE_CONTACT_SELLER -----");
                        createMessageDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Handles actions on single product rows; unlike the header buttons it tags implicit requests
     * with the action id and also handles Reviewed_buyer.
     */
    MyOrderDetailsProductsAdapter.IOnActionClickListener mOnActionClickListener = new MyOrderDetailsProductsAdapter.IOnActionClickListener() {
        @Override
        public void onActionClick(OrderAction action, final OrderHistoricDetail.HistoricProduct product) {
            switch (action.getActionType()) {
                // ACTION_TYPE_IMPLICIT -> fire and forget
                case BaseAction.ACTION_TYPE_IMPLICIT:
                    Log.d(TAG, "---- ACTION_TYPE_IMPLICIT -----");

                    Bundle bundleImplicitAction = new Bundle();
                    bundleImplicitAction.putString("url", action.getActionUrl());
                    RequestManager.newRequest(new ExecuteOrderActionRequest())
                            .setParameters(bundleImplicitAction)
                            .setCallback(mResponseCallback)
                            .setTAG(action.getActionId())
                            .execute();
                    break;
                case BaseAction.ACTION_TYPE_FORM:
                    Log.d(TAG, "---- ACTION_TYPE_FORM -----");

                    // Both review actions open the feedback screen without a request;
                    // ConfirmDispatch_seller first loads its form.
                    if ("Reviewed_buyer".equals(action.getActionId())) {
                        Log.d(TAG, "---- ACTION_TYPE_FORM - REVIEW ORDER -----");

                        showFeedbackScreen();
                    } else if ("ConfirmDispatch_seller".equals(action.getActionId())){
                        Log.d(TAG, "---- ACTION_TYPE_FORM - CONFIRM DISPATCH -----");

                        mCurrentDialogAction = action;

                        Bundle bundleDispatchForm = new Bundle();
                        bundleDispatchForm.putString("url", action.getActionUrl());
                        RequestManager.newRequest(new GetFormRequest())
                                .setParameters(bundleDispatchForm)
                                .setCallback(mResponseCallback)
                                .execute();
                    } else if ("Reviewed_seller".equals(action.getActionId())) {
                        showFeedbackScreen();
                    }
                    break;
                case BaseAction.ACTION_TYPE_POPUP:
                    Log.d(TAG, "---- ACTION_TYPE_POPUP -----");

                    // Any action id containing "cancel" in lower case is tracked as a cancelled
                    // purchase; the customer must be logged in, since CUSTOMER is read without a
                    // null check.
                    if (null != action.getActionId() && action.getActionId().toLowerCase(Locale.getDefault()).contains("cancel")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("category", "Checkout");
                        bundle.putString("action", "CancelPurchase");
                        bundle.putString("label", CustomApplication.CUSTOMER.getIdAsString());
                        // longValue drops any fraction of the total, so 19.99 is tracked as 19.
                        bundle.putLong("value", mOrderDetail.getTotalValue().longValue());

                        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CANCEL_PURCHASE, bundle);
                    }

                    mCurrentDialogAction = action;
                    // Clearing the tag makes a two-step dataset selection start from the first
                    // step.
                    mCurrentDialogAction.setTag(null);

                    // Unlike the header-button popup, this dialog also gets the action's dataset
                    // array and is given no target fragment.
                    mDialog = DialogGenericFragment.newInstance(action.getActionLabel(), getString(R.string.STRING_OK), getString(R.string.STRING_CANCEL), R.layout.dialog_dataset_layout, null, mGenericDialogListener, 1, DialogGenericFragment.DialogType.DIALOG_DATASET, null, action.getActionDatasetUrl(), action.getActionDatasetArray());
                    if ( isFragmentUIActive() ) {
                        mDialog.show(getFragmentManager(), null);
                    }
                    break;
                // ACTION_CONFIRM_ACTION -> on confirm perform request
                case BaseAction.ACTION_CONFIRM_ACTION:
                    Log.d(TAG, "---- ACTION_CONFIRM_ACTION -----");

                    mCurrentDialogAction = action;

                    // The OK answer is handled by the dialog listener, which executes the stored
                    // action's URL.
                    mDialog = DialogGenericFragment.newInstance(action.getActionLabel(), getString(R.string.STRING_OK), getString(R.string.STRING_CANCEL), R.layout.dialog_layout_text_only,
                            null, mGenericDialogListener, 1, DialogGenericFragment.DialogType.DIALOG_TEXT_TWO_BUTTONS,
                            null, action.getActionMessage());
                    if ( isFragmentUIActive() ) {
                        mDialog.show(getFragmentManager(), null);
                    }
                    break;
                // ACTION_TYPE_GET_NEXT
                case BaseAction.ACTION_TYPE_CARRIER_ACTION:
                    // Stored before the request, matching the header-button carrier path.
                    mCurrentDialogAction = action;

                    Bundle actionGetNextBundle = new Bundle();
                    actionGetNextBundle.putString("url", action.getActionUrl());

                    RequestManager.newRequest(new GetActionRequest())
                            .setParameters(actionGetNextBundle)
                            .setCallback(mResponseCallback)
                            .execute();
                    break;
                case BaseAction.ACTION_TYPE_CONTACT_SELLER:
                    Log.d(TAG, "---- ACTION_TYPE_CONTACT_SELLER -----");
                    createMessageDialog();
                    break;
            }
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the number to call: for a seller, contact info is preferred over the seller's
            // own fields; for a buyer, the address dial code and phone are joined.
            if (v.getId() == R.id.my_order_details_container_phone) {
                String number = "";
                if( mHasBuyer == false ) {
                    if (mOrderDetail.getContactInfo() != null) {
                        number = mOrderDetail.getContactInfo().getDialCode() + mOrderDetail.getContactInfo().getPhone();
                    } else if(mOrderDetail.getProductSeller() != null) {
                        number = mOrderDetail.getProductSeller().getDialCode() + mOrderDetail.getProductSeller().getContactPhone();
                    }
                } else {
                    number = mOrderDetail.getAddressDialCode() + mOrderDetail.getAddressPhone();
                }
                // Adds a plus sign when the joined number has none, as the displayed number does.
                if (! number.contains("+")) {
                    number = "+" + number;
                }
                Utils.makeCall(getBaseActivity(), number);
            } else if (v.getId() == R.id.my_order_details_container_message) {
                createMessageDialog();
            } else {
                OrderHistoricDetail.HistoricBuyer productBuyer;
                if (mHasBuyer) {
                    productBuyer = mOrderDetail.getProductBuyer();
                } else {
                    productBuyer = mOrderDetail.getProductSeller();
                }
                Bundle sellerArgs = new Bundle();
                sellerArgs.putString("seller_screen_name", productBuyer.getProductBuyerScreenName());
                // The profile screen gets MY_ORDERS_DETAIL as parent and is added to the back
                // stack so back returns here.
                ScreenManager.newScreen(FragmentType.USER_PROFILE).setParent(FragmentType.MY_ORDERS_DETAIL).setParameters(sellerArgs).addToBackstack().show(getBaseActivity());
            }
        }
    };

    private void showFeedbackScreen() {
        Bundle reviewBundle = new Bundle();
        // The whole order detail is passed as a parcelable to the rating screen.
        reviewBundle.putParcelable("order", mOrderDetail);
        // Set before navigating so onResume reloads the detail instead of going back when the user
        // returns.
        mBackFromReview = true;
        ScreenManager.newScreen(FragmentType.PDA_RATING_ACTIONS)
                .setParameters(reviewBundle)
                .show(getBaseActivity());
    }
    // GENERIC DIALOG LISTENER
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {
        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType dialogType,
                                         Object item, int buttonID) {
            // A message dialog sends an ask_about_order message form only for button 0; the
            // keyboard is hidden whichever button was pressed.
            if (DialogGenericFragment.DialogType.DIALOG_MESSAGE == dialogType) {
                if (buttonID == 0) {
                    Bundle newMessageBundle = new Bundle();
                    ContentValues messageFormContentValues = new ContentValues();
                    // Form fields for the message request; the entered text arrives as the dialog
                    // item and the message is sent as not public.
                    messageFormContentValues.put("MessageForm[order_nr]", mOrderNumber);
                    messageFormContentValues.put("MessageForm[text]", (String) item);
                    messageFormContentValues.put("MessageForm[type]", "ask_about_order");
                    messageFormContentValues.put("MessageForm[is_public]", "0");

                    newMessageBundle.putParcelable("form_data", messageFormContentValues);
                    RequestManager.newRequest(new MessageSendRequest()).setParameters(newMessageBundle).setCallback(mResponseCallback).execute();
                    getBaseActivity().showLoading(false, false);
                }
                getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (DialogGenericFragment.DialogType.DIALOG_TEXT_TWO_BUTTONS == dialogType) {
                // A two-button text dialog only runs a request when the stored action is a confirm
                // action; the button id is not checked here.
                if (BaseAction.ACTION_CONFIRM_ACTION == mCurrentDialogAction.getActionType()) {
                    Bundle bundleConfirmDialog = new Bundle();
                    bundleConfirmDialog.putString("url", mCurrentDialogAction.getActionUrl());
                    RequestManager.newRequest(new ExecuteOrderActionRequest())
                            .setParameters(bundleConfirmDialog)
                            .setCallback(mResponseCallback)
                            .execute();
                }
            } else if (DialogGenericFragment.DialogType.DIALOG_CANCELED != dialogType) {
                if ("ConfirmDispatch_seller".equals(mCurrentDialogAction.getActionId())) {

                    // The request URL comes from the form's own action field, not from the
                    // OrderAction URL.
                    String url = mCurrentActionForm.getForm().action;

                    ContentValues values = mCurrentActionForm.save();

                    //pass data to the request
                    Bundle confirmBundle = new Bundle();
                    confirmBundle.putString("url", url);
                    confirmBundle.putParcelable("form_data", values);

                    RequestManager.newRequest(new SendFormDataRequest())
                            .setParameters(confirmBundle)
                            .setCallback(mResponseCallback)
                            .execute();
                } else {
                    // Dataset dialogs return a GenericObject, whose id fills the placeholders in
                    // the action URL.
                    GenericObject selectedItem = (GenericObject) item;
                    // CANCEL, NO ID on %2 on the action url
                    if (!mCurrentDialogAction.getActionUrl().contains("%2")) {
                        // For example ".../cancel/%1" with selected id "7" becomes ".../cancel/7".
                        String url = mCurrentDialogAction.getActionUrl().replace("%1", selectedItem.getId());
                        Log.d(TAG, " -- CANCEL URL -> " + url);
                        Bundle cancelbundle = new Bundle();
                        cancelbundle.putString("url", url);
                        RequestManager.newRequest(new ExecuteOrderActionRequest())
                                .setParameters(cancelbundle)
                                .setCallback(mResponseCallback)
                                .execute();
                    } else { // CANCEL, HAS 2 ID on %2 on the action url

                        // Has dataset Url
                        if (null != mCurrentDialogAction.getActionDatasetUrl() && !mCurrentDialogAction.getActionDatasetUrl().isEmpty()) {
                            // Two-step selection: the first pick is stored as the action's tag and
                            // the dataset dialog opens again; the second pick fills %2 and the
                            // stored tag fills %1, so ".../%1/%2" with picks "3" then "9" becomes
                            // ".../3/9". With no dataset URL nothing is sent.
                            if (null != mCurrentDialogAction.getTag() && !mCurrentDialogAction.getTag().isEmpty()) { // ID don't need

                                String url = mCurrentDialogAction.getActionUrl().replace("%2", selectedItem.getId())
                                        .replace("%1", mCurrentDialogAction.getTag());
                                Bundle cancelbundle = new Bundle();
                                cancelbundle.putString("url", url);

                                RequestManager.newRequest(new ExecuteOrderActionRequest())
                                        .setParameters(cancelbundle)
                                        .setCallback(mResponseCallback)
                                        .execute();
                            } else {
                                // The first pick is kept on the action itself, so the same
                                // mCurrentDialogAction must still be current when the second
                                // dialog answers.
                                mCurrentDialogAction.setTag(selectedItem.getId());
                                mDialog = DialogGenericFragment.newInstance(mCurrentDialogAction.getActionLabel(),
                                        getString(R.string.STRING_OK),
                                        getString(R.string.STRING_CANCEL),
                                        R.layout.dialog_dataset_layout, null, mGenericDialogListener,
                                        1,
                                        DialogGenericFragment.DialogType.DIALOG_DATASET, null,
                                        mCurrentDialogAction.getActionDatasetUrl());
                                if ( isFragmentUIActive() ) {
                                    mDialog.show(getFragmentManager(), null);
                                }
                            }
                        }
                    }
                    // The cancel-sale event is tracked on every non-dispatch dataset answer,
                    // including the first step of a two-step selection.
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.CANCEL_SALE, new Bundle());
                }
            }
        }
    };


    private final GenericSpinnerDialogFragment.GenericSpinnerDialogListener mGenericSpinnerDialogListener =
            new GenericSpinnerDialogFragment.GenericSpinnerDialogListener() {
                @Override
                public void onDialogItemSelected(EventType type, final Bundle formData) {
                    switch (type) {
                        case SEND_FORM_EVENT:
                            RequestManager.newRequest(new SendFormDataRequest()).setParameters(formData).setCallback(mResponseCallback).execute();
                            break;
                        default:
                            break;
                    }

                }
            };

    private void createMessageDialog() {
        // Logged-in users are tracked and sent to the ask-seller screen; others go to login with
        // the order detail and a next-step flag.
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            // The counterpart follows mHasBuyer; contactDetails is dereferenced below, so the
            // chosen party must be present.
            OrderHistoricDetail.HistoricBuyer contactDetails;
            if (mHasBuyer) {
                contactDetails = mOrderDetail.getProductBuyer();
            } else {
                contactDetails = mOrderDetail.getProductSeller();
            }

            Bundle bundle = new Bundle();
            bundle.putString("category", "ContactBuyer");
            if (CustomApplication.CUSTOMER != null) {
                bundle.putString("action", CustomApplication.CUSTOMER.getIdAsString());
            }
            if(mOrderDetail != null && null != contactDetails.getName()) {
                bundle.putString("label", mOrderDetail.getProductList().get(0).getProductSku());
            }
            // The label put here overwrites the one above whenever a detail is loaded; both use
            // the first product's SKU.
            if(mOrderDetail != null) {
                bundle.putString("label", mOrderDetail.getProductList().get(0).getProductSku());
                bundle.putString("transaction_sku", mOrderDetail.getProductList().get(0).getProductSku());
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.CONTACT_SELLER, bundle);

            // The ask-seller screen opens only when the counterpart has a screen name; it gets the
            // first product's SKU, name and image with the order number.
            if(mOrderDetail != null && null != contactDetails.getProductBuyerScreenName()) {
                Bundle messagesBundle = new Bundle();
                messagesBundle.putBoolean("next_step", true);
                messagesBundle.putString("MessageForm[type]", "ask_about_order");
                messagesBundle.putString("ask_seller_seller_name", contactDetails.getProductBuyerScreenName());
                messagesBundle.putString("ask_seller_sku", mOrderDetail.getProductList().get(0).getProductSku());
                messagesBundle.putString("ask_seller_order_nr", mOrderNumber);
                messagesBundle.putString("ask_seller_product_name", mOrderDetail.getProductList().get(0).getProductName());
                messagesBundle.putString("ask_seller_product_image", mOrderDetail.getProductList().get(0).getProductImage());
                messagesBundle.putBoolean("came_from_my_sales", true);
                ScreenManager.newScreen(FragmentType.ASK_SELLER).setParent(FragmentType.MY_SALES).setParameters(messagesBundle).show(getBaseActivity());
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("next_step", true);
            // The order detail is passed to login as a parcelable together with the next-step
            // flag.
            bundle.putParcelable("response", mOrderDetail);
            ScreenManager.newScreen(FragmentType.LOGIN).setParent(FragmentType.MY_SALES).setParameters(bundle).show(getBaseActivity());
        }
    }
}
