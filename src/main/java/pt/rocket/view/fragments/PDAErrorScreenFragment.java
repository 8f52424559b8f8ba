/*
 * Shows an error screen for an order with four choices: message the seller, call customer support,
 * dismiss, or pick a cancel reason. onCreateView wires the buttons and reads the order, order
 * detail, order action and multi-product image from the arguments. The order action decides which
 * optional views are shown. Picking a reason in the dataset dialog fills in the action URL and
 * sends an ExecuteOrderActionRequest; when that succeeds, onSuccessEvent closes the screen.
 * Contacting the seller needs both the order and its detail in the arguments, since sendMessage
 * reads them without null checks.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.ExecuteOrderActionRequest;
import pt.rocket.framework.utils.Utils;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Order;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.utils.ScreenManager;

public class PDAErrorScreenFragment extends BaseFragment implements View.OnClickListener {

    private View mContactSeller;
    private View mCallCustomerSupport;
    private OrderHistoricDetail mOrderDetail;
    private Order mOrder;
    private boolean mBackToPDA = false;
    /**
     * Argument keys read in onCreateView; the value under MULTIPLE_PRODUCT_ORDER is an image URL
     * used when the order has more than one product.
     */
    public static String CURRENT_ORDER = "current_order";
    public static String CURRENT_ORDER_DETAIL = "current_order_detail";
    public static String CURRENT_ORDER_ACTION = "current_order_action";
    public static String MULTIPLE_PRODUCT_ORDER = "multi_product_image";
    private View mWrongText;
    private View mNotNowButton;
    private View mCancelReasons;
    private String mMultiproductImage;
    /**
     * Set only when the arguments carry CURRENT_ORDER_ACTION; the cancel-reasons dialog and its
     * selection callback both read it.
     */
    private OrderAction mOrderAction;

    public PDAErrorScreenFragment(){
        super(-1,null,true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pda_error_screen_layout, container, false);
        mContactSeller = view.findViewById(R.id.contact_seller);
        mCallCustomerSupport = view.findViewById(R.id.call_customer_support);
        mNotNowButton = view.findViewById(R.id.cancel);
        mCancelReasons = view.findViewById(R.id.cancel_reasons_button);
        mWrongText = view.findViewById(R.id.wrong_text);
        mCallCustomerSupport.setOnClickListener(this);
        mContactSeller.setOnClickListener(this);
        mNotNowButton.setOnClickListener(this);
        mCancelReasons.setOnClickListener(this);
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            if(mBundle.containsKey(CURRENT_ORDER)){
                mOrder = mBundle.getParcelable(CURRENT_ORDER);
            }
            if(mBundle.containsKey(CURRENT_ORDER_DETAIL)){
                mOrderDetail = mBundle.getParcelable(CURRENT_ORDER_DETAIL);
            }
            if(mBundle.containsKey(CURRENT_ORDER_ACTION)){
                mOrderAction = mBundle.getParcelable(CURRENT_ORDER_ACTION);

                // The cancel-reasons button is shown only when the action has a non-empty dataset
                // URL and its trigger flag is true. A false flag hides the wrong-text view
                // instead, and a null flag changes neither view. The null checks are needed
                // because unboxing a null Boolean throws.
                if(mOrderAction.getActionDatasetUrl() != null && !mOrderAction.getActionDatasetUrl().isEmpty() && mOrderAction.getTriggerAction() != null && mOrderAction.getTriggerAction()) {
                    mCancelReasons.setVisibility(View.VISIBLE);
                }else if(mOrderAction.getTriggerAction() != null && !mOrderAction.getTriggerAction() ){
                    mWrongText.setVisibility(View.GONE);
                }
            }
            if(mBundle.containsKey(MULTIPLE_PRODUCT_ORDER)){
                mMultiproductImage = mBundle.getString(MULTIPLE_PRODUCT_ORDER);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * When the order action request succeeds, the screen closes by going back; other event types
     * are ignored.
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case EXECUTE_ORDER_ACTION:
                getBaseActivity().onBackPressed();
                break;
        }

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }

    /**
     * Receives the choice made in the cancel-reasons dialog; only GenericObject items from a
     * DIALOG_DATASET dialog start a request.
     */
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType type, Object item, int position) {
            Log.i("TAG"," type "+type);
            if (item instanceof GenericObject) {
                GenericObject genericObject = (GenericObject) item;
                switch (type) {
                    case DIALOG_DATASET:

                        // The action URL carries a %1 placeholder that is replaced by the chosen
                        // item's id. For example, an action URL ending in /reason/%1 with item id
                        // 7 becomes one ending in /reason/7.
                        String datasetUrl = mOrderAction.getActionUrl().replace("%1", genericObject.getId());
                        executeOrderAction(datasetUrl);
                        break;
                }
            }
        }
    };

    /**
     * Opens the ask-seller screen, with My Sales as its parent, pre-filled with the seller's
     * screen name, the first product's SKU and the order number. The detail's product list must
     * hold at least one entry, or get(0) throws.
     */
    private void sendMessage() {
        OrderHistoricDetail.HistoricBuyer productSeller = mOrderDetail.getProductSeller();

        Bundle bundle = new Bundle();
        bundle.putBoolean("next_step", true);
        bundle.putString("MessageForm[type]", "ask_about_order");
        bundle.putString("ask_seller_seller_name", productSeller.getProductBuyerScreenName());
        bundle.putString("ask_seller_sku", mOrderDetail.getProductList().get(0).getProductSku());
        bundle.putString("ask_seller_order_nr", mOrder.getOrderNumber());
        bundle.putString("ask_seller_product_name", mOrder.getOrderStatus());
        String imageUrl;
        // With more than one product, the multi-product image from the arguments stands for the
        // whole order and use_image_helper is false. With one product, the first product image is
        // used and the flag is true.
        if(mOrder.getProductCount() > 1){
            imageUrl = mMultiproductImage;
        }else {
            imageUrl = mOrder.getProductImages().get(0);
        }
        bundle.putString("ask_seller_product_image", imageUrl);
        bundle.putBoolean("use_image_helper", mOrder.getProductCount() <= 1);
        bundle.putBoolean("came_from_my_sales", true);
        ScreenManager.newScreen(FragmentType.ASK_SELLER).setParent(FragmentType.MY_SALES).setParameters(bundle).show(getBaseActivity());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.contact_seller){
            sendMessage();

        }else if(id == R.id.cancel){
            getBaseActivity().onBackPressed();

        }else if(id == R.id.call_customer_support){
            executeCall();

        } else if(id == R.id.cancel_reasons_button){
            callCancelReasons();

        }
    }

    /**
     * Dials the phone number of the country the application is currently set to.
     */
    private void executeCall() {
        Utils.makeCall(getBaseActivity(), CustomApplication.INSTANCE.getCountry().getPhoneNumber());
    }

    /**
     * Method responsible for show the cancel reasons dataset dialog.
     */
    private void callCancelReasons() {
        // The dialog takes the action label as its title and is handed the action's dataset URL;
        // mGenericDialogListener receives the selection.
        mDialog = DialogGenericFragment.newInstance(mOrderAction.getActionLabel(),
                getString(R.string.STRING_OK), getString(R.string.STRING_CANCEL),
                R.layout.dialog_dataset_layout, null,
                mGenericDialogListener, 1, DialogGenericFragment.DialogType.DIALOG_DATASET, null, mOrderAction.getActionDatasetUrl());

        // The dialog is always built, but it is shown only while the fragment's UI is active, so
        // nothing appears once the screen is no longer active.
        if (isFragmentUIActive()) {
            mDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Sends the filled-in action URL as the url parameter; the outcome is delivered to
     * mResponseCallback.
     */
    private void executeOrderAction(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        RequestManager.newRequest(new ExecuteOrderActionRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }
}
