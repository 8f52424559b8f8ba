/*
 * Shows a form for writing a message about a product to its seller, and sends it with
 * MessageSendRequest. onViewCreated reads the arguments to tell whether the screen was opened from
 * a product page or from sales, purchases or order details. That choice sets the product fields
 * and the setup of the public/private checkbox, and displayLayout then fills the header. The send
 * button is enabled only while the text is non-empty. A click packs the form into ContentValues
 * and posts it. The answer reaches onSuccessEvent, which tracks the send by its origin and leaves
 * the screen, or onErrorEvent, which shows validation messages. The typed text survives recreation
 * through the saved instance state.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.ListItemWithImageAndNLines;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;

/**
 * Displays a message form to send to the seller
 * 
 */
public class AskSellerFragment extends BaseFragment {

    /**
     * Checkbox for the message public/private visibility
     */
    private CheckBox mCheckBox;

    /**
     * Warning texts and checkbox label
     */
    private TextView mWarningView, mWarningPublicView, mCheckBoxLabel;

    /**
     * Edit text with the response
     */
    private EditText mResponseEdittext;

    /**
     * List item for the notification header
     */
    private ListItemWithImageAndNLines mAskSellerHeader;

    /**
     * Send button and the view with the checkbox and warnings
     */
    private View mSendMessageButton, mWarningViewContainer;

    /**
     * Sku of the selected product
     */
    private String mSku;

    /**
     * Name of the product
     */
    private String mProductName;

    /**
     * Selected product image
     */
    private String mProductImage;

    /**
     * Seller screen name
     */
    private String mSellerScreenName;

    /**
     * Seller id
     */
    private String mSellerId;

    /**
     * Order number for the correspondent product
     */
    private String mOrderNr;

    /**
     * Boolean to start in the product detail view
     */
    private Boolean mCameFromPdv = false;

    /**
     * Boolean to start from my sales
     */
    private Boolean mCameFromSales = false;

    /**
     * Use {@link ImageResolutionHelper} to complete the productImage with the correct resolution
     */
    private boolean mUseImageHelper = true;

    /**
     * Text changed Listener to disable/enable send button
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        /**
         * Unused interface method
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Enables/disable the send button
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button is enabled exactly when the field holds at least one character;
            // onCreateView starts it disabled to match the empty field.
            mSendMessageButton.setEnabled(s.length() > 0);

        }

        /**
         * Unused interface method
         */
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Default onClickListener
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the send button is wired to this listener.
            if (R.id.send_message_button == v.getId()) {
                String message = mResponseEdittext.getText().toString();
                // The text is checked again here; text made only of spaces is not empty, so it is
                // sent.
                if (!message.isEmpty()) {
                    // Send the information to the API
                    getBaseActivity().hideSoftKeyboard();
                    getBaseActivity().showLoading(false);
                    Bundle bundle = new Bundle();
                    ContentValues values = new ContentValues();
                    // Keys use the MessageForm[...] form. The sku and text are always sent, the
                    // type comes from the arguments or a default, and the order number is sent
                    // only when set.
                    values.put("MessageForm[sku]", mSku);
                    values.put("MessageForm[text]", message);
                    Bundle args = getArguments();
                    // A MessageForm[type] argument replaces the default type
                    // ask_seller_about_product.
                    if (args != null && args.containsKey("MessageForm[type]")) {
                        values.put("MessageForm[type]", args.getString("MessageForm[type]"));
                    } else {
                        values.put("MessageForm[type]", "ask_seller_about_product");
                    }
                    // mOrderNr is read only on the sales, purchases and order-details path, so
                    // messages from the product page carry no order number.
                    if (mOrderNr != null) {
                        values.put("MessageForm[order_nr]", mOrderNr);
                    }
                    // A checked box sends is_public "0" and an unchecked box sends "1";
                    // onSuccessEvent later reads this value back from form_data to choose its
                    // tracking event.
                    values.put("MessageForm[is_public]", mCheckBox.isChecked() ? "0" : "1");

                    // The ContentValues go in as a Parcelable under form_data, and onSuccessEvent
                    // reads form_data back from the response bundle.
                    bundle.putParcelable("form_data", values);
                    RequestManager.newRequest(new MessageSendRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    getBaseActivity().showLoading(false, false);
                }
            }
        }
    };

    public AskSellerFragment() {
        super(R.string.STRING_MESSAGES, null, true);
    }
    
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.ASK_SELLER;
    }

    /**
     * Disables the FAB menu and stores the start time
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The FAB menu is turned off for this screen.
        setHasFABMenuEnabled(false, false);

        // Sets the creation time in the BaseFragment field that holds the request start time.
        mBeginRequestMillis = System.currentTimeMillis();
    }

    /**
     * Creates the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE VIEW ");
        super.onCreateView(inflater, container, savedInstanceState);
        View mContainerView = inflater.inflate(R.layout.ask_seller_fragment_layout, container, false);
        mAskSellerHeader = (ListItemWithImageAndNLines) mContainerView.findViewById(R.id.ask_seller_header);
        // OnClick Listener
        mSendMessageButton = mContainerView.findViewById(R.id.send_message_button);
        mSendMessageButton.setOnClickListener(mOnClickListener);
        // Starts disabled because the field is empty; the text watcher enables it once text is
        // typed.
        mSendMessageButton.setEnabled(false);
        mCheckBox = (CheckBox) mContainerView.findViewById(R.id.ask_seller_checkbox);
        mCheckBoxLabel = (TextView) mContainerView.findViewById(R.id.ask_seller_checkbox_label);
        mWarningViewContainer = mContainerView.findViewById(R.id.ask_seller_checkbox_container);
        mWarningView = (TextView) mContainerView.findViewById(R.id.ask_seller_checkbox_warning);
        // The layout's warning text is a format pattern, filled here with the shop name.
        mWarningView.setText(String.format(mWarningView.getText().toString(), getString(R.string.shopname)));
        mWarningPublicView = (TextView) mContainerView.findViewById(R.id.ask_seller_checkbox_warning_public);
        mWarningPublicView.setText("(" + getString(R.string.STRING_PUBLIC_WARNING) + ")");
        mResponseEdittext = (EditText) mContainerView.findViewById(R.id.response_edittext);
        // The watcher is attached before saved text is restored, so the setText below triggers
        // onTextChanged and enables the send button for restored text.
        mResponseEdittext.addTextChangedListener(mTextWatcher);

        // Restore instance
        if (savedInstanceState != null && savedInstanceState.containsKey("message_text")){
            mResponseEdittext.setText(savedInstanceState.getString("message_text"));
        }

        return mContainerView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Setting up the view
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader is shown while the arguments are read, and displayLayout hides it at the end
        // of this method.
        getBaseActivity().showLoading(true);
        Bundle bundle = getArguments();

        Log.i(TAG, "code1args onViewCreated");
        // The came_from_pdv key wins when it is present. Otherwise any of the three sales,
        // purchases or order-details keys selects the seller-side path. With none of them, every
        // product field stays null and the checkbox keeps its layout state.
        if (bundle != null && bundle.containsKey("came_from_pdv")) {
            Log.i(TAG, "code1args not null");
            mSellerScreenName = bundle.getString("ask_seller_seller_name");
            mSku = bundle.getString("ask_seller_sku");
            mSellerId = bundle.getString("ask_seller_id");
            mProductName = bundle.getString("ask_seller_product_name");
            mProductImage = bundle.getString("ask_seller_product_image");
            // A missing use_image_helper key reads as true.
            mUseImageHelper = bundle.getBoolean("use_image_helper", true);
            mCameFromPdv = true;

            // The checkbox setup depends only on country settings, not on the fields read above.
            setCameFromPDV();
        } else if (bundle != null && (bundle.containsKey("came_from_my_sales") || bundle.containsKey("came_from_my_purchases") || bundle.containsKey("came_from_order_details"))) {
            mCameFromPdv = false;

            if (bundle.containsKey("came_from_my_sales")) {
                // Only the my-sales key sets this flag; purchases and order details leave it
                // false, which later selects the purchases tracking event.
                mCameFromSales = true;
            }

            setCameFromMySales();

            mSellerScreenName = bundle.getString("ask_seller_seller_name");
            mSku = bundle.getString("ask_seller_sku");
            mProductName = bundle.getString("ask_seller_product_name");
            mProductImage = bundle.getString("ask_seller_product_image");
            mUseImageHelper = bundle.getBoolean("use_image_helper", true);
            // This path reads the order number but not the seller id, so the success tracking
            // bundle then has no sellerid entry.
            mOrderNr = bundle.getString("ask_seller_order_nr");
        }

        Log.i(
                TAG,
                "code1pri isBuyerChangeMessageVisibility :" + CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility()
                        + " isMessagePublicByDefault : " + CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault());

        displayLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-empty text is saved, so onCreateView finds the message_text key only when there
        // was text to restore.
        if (mResponseEdittext != null && !mResponseEdittext.getText().toString().isEmpty()){
            outState.putString("message_text", mResponseEdittext.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Set all elements visible for the buyer
     */
    private void setCameFromPDV() {
        // Make sure that the checkbox is visible
        mCheckBox.setVisibility(View.VISIBLE);
        // Two country flags choose one of four setups. If the buyer can change visibility and
        // messages are not public by default, the box is shown checked. If the buyer can change it
        // and messages are public by default, it is shown unchecked. If the buyer cannot change it
        // and messages are public by default, it is hidden and unchecked and the public note is
        // shown. Otherwise it is hidden and checked.
        if (CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility() && !CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()) {
            mWarningViewContainer.setVisibility(View.VISIBLE);
            mCheckBox.setChecked(true);
        } else if (CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility() && CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()) {
            // Visible to buyer this is the default
            mWarningViewContainer.setVisibility(View.VISIBLE);
            mCheckBox.setChecked(false);
        } else if (!CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility() && CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()) {
            // Public Popup
            mWarningViewContainer.setVisibility(View.GONE);
            mCheckBox.setVisibility(View.GONE);
            mCheckBox.setChecked(false);
            mCheckBoxLabel.setVisibility(View.GONE);
            mWarningPublicView.setVisibility(View.VISIBLE);
        } else {
            // Not Public Popup
            mWarningViewContainer.setVisibility(View.GONE);
            mCheckBox.setVisibility(View.GONE);
            mCheckBoxLabel.setVisibility(View.GONE);
            mCheckBox.setChecked(true);
            mWarningPublicView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the elements visible for the seller
     */
    private void setCameFromMySales() {
        // The seller side always sends with the box checked, which gives is_public "0", and the
        // user cannot change it.
        mCheckBox.setChecked(true);
        mCheckBox.setVisibility(View.GONE);
        mCheckBoxLabel.setVisibility(View.GONE);

        // Only the plain warning is hidden here; the warning container and the public note keep
        // their layout state.
        mWarningView.setVisibility(View.GONE);
    }

    /**
     * Fills the view components
     */
    private void displayLayout() {
        // Set the product name
        mAskSellerHeader.setFirstLineText(mProductName);
        // Set the seller
        mAskSellerHeader.setSecondLineText(mSellerScreenName);
        // Setting the image
        if (mProductImage != null && !mProductImage.isEmpty()) {
            // A null or empty image id skips loading. Otherwise, when the image helper is in use, the
            // id becomes a full URL with the img_catalog setting, else it is used as given; it is
            // loaded into the header image, and the header's no-image container is passed along.
            String completeUrl = mUseImageHelper ? ImageResolutionHelper.getCompleteImageUrlForId(mProductImage, "img_catalog") : mProductImage;
            RocketImageLoader.getInstance().loadImage(completeUrl, mAskSellerHeader.getImageView(), null, mAskSellerHeader.getNoImageContainerView());
        }
        getBaseActivity().hideLoading();

        // Resize mode lets the window shrink when the soft keyboard opens, so the form stays
        // reachable.
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Handle the response of any API request
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        // Tracking bundle
        Bundle bundle = new Bundle();

        switch (request.getEventType()) {

        case SEND_MESSAGE_EVENT:
            Bundle response = request.getResponseBundle();

            // A missing message_id reads as 0 and is tracked as "0".
            long messageId = response.getLong("message_id");

            if (mSellerId != null) {
                bundle.putString("sellerid", mSellerId);
            }

            if (mSku != null) {
                bundle.putString("sku", mSku);
            }

            // On the product-page path this form_data must hold an is_public entry, because equals
            // is called on it below.
            ContentValues formData = response.getParcelable("form_data");

            bundle.putString("userName", mSellerScreenName);
            bundle.putString("messageId", String.valueOf(messageId));

            // Coming from pdv
            if (mCameFromPdv) {

                // An is_public value of "0" (box checked) is tracked as the private event, and any
                // other value as the public one.
                if (formData.get("MessageForm[is_public]").equals("0")) {
                    TrackingManager.trackEvent(TrackingEvent.SEND_MESSAGE_PDV_PRIVATE, bundle);
                } else {
                    TrackingManager.trackEvent(TrackingEvent.SEND_MESSAGE_PDV_PUBLIC, bundle);
                }
            } else {

                // Coming from sales
                if (mCameFromSales) {
                    // Sends that did not come from a product page are always tracked as private:
                    // my sales go to the sales event, and purchases and order details go to the
                    // purchases event.
                    TrackingManager.trackEvent(TrackingEvent.SEND_MESSAGE_SALES_PRIVATE, bundle);
                } else {
                    TrackingManager.trackEvent(TrackingEvent.SEND_MESSAGE_PURCHASES_PRIVATE, bundle);
                }
            }

            // The submit event follows the origin event on every success and uses the same bundle.
            TrackingManager.trackEvent(TrackingEvent.MESSAGE_SUBMIT_TO_SELLER, bundle);
            getBaseActivity().hideLoading();
            getBaseActivity().displayInformationMessage(getResources().getString(R.string.STRING_MESSAGE_SENT_SUCCESSFULLY), false);
            // After the success message is shown, the screen closes with a back press.
            getBaseActivity().onBackPressed();
            break;
        default:
            break;

        }

    }

    /**
     * When an error message is recived
     * 
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // Response bundle
        Bundle response = request.getResponseBundle();

        // The activity gets the first chance at the error, and this code handles it only when
        // handleErrorResponse returns false; either way the method returns true.
        if (!getBaseActivity().handleErrorResponse(response)) {

            switch (request.getEventType()) {

            case SEND_MESSAGE_EVENT:
                Bundle bundle = new Bundle();
                getResources();
                bundle.putString("category", "MessageError");
                // The action holds the customer id only when a customer is stored, and the label
                // holds the sku only when it is set.
                if (CustomApplication.CUSTOMER != null) {
                    bundle.putString("action", CustomApplication.CUSTOMER.getIdAsString());
                }
                if (mSku != null) {
                    bundle.putString("label", mSku);
                }
                TrackingManager.trackEvent(TrackingEvent.MESSAGE_ERROR_TO_SELLER, bundle);
                // We have an error Map with the api error code
                HashMap<String, List<String>> errorMessage = (HashMap<String, List<String>>) response
                        .getSerializable("responseerrormessage");

                StringBuilder errorMessageBuilder = new StringBuilder();

                boolean needsSeparator = false;
                // Joins the validate messages with a comma and a space, so ["a","b"] becomes "a,
                // b". With no map or no validate entry the string stays empty, and an empty
                // message is shown.
                if (errorMessage != null && !errorMessage.isEmpty() && errorMessage.get("validate") != null) {
                    List<String> errorMessageList = errorMessage.get("validate");
                    for (String errorString : errorMessageList) {
                        // needsSeparator records that a message has already been written, so the
                        // separator goes only between entries.
                        if (needsSeparator) {
                            errorMessageBuilder.append(", ");
                        }
                        needsSeparator = true;
                        errorMessageBuilder.append(errorString);
                    }

                }

                getBaseActivity().hideLoading();
                getBaseActivity().displayInformationMessage(errorMessageBuilder.toString(), true);

                break;
            default:
                getBaseActivity().hideLoading();
                // Other event types fall back to the activity's generic error display.
                getBaseActivity().showGenericError(response);
                break;
            }

        }
        return true;
    }

}
