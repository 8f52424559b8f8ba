/*
 * Runs the payment step of checkout. It shows the cart's payment methods and orders, lets the user
 * pick a method, apply or remove a voucher and accept terms, then submits the order. A parcelled
 * CartOrder from the arguments feeds onCreateView, which builds both lists and simulates a click
 * on the current method index. onItemClick records the choice and, for "AutoSubmissionInternal"
 * methods, opens a dialog; if the entered value matches the field's pattern it is kept in
 * mAutoSubmissionPaymentHash for confirmOrder. Voucher and payment changes go through setCart,
 * whose SET_CART response refreshes totals and stock flags. Confirming goes through confirmOrder,
 * whose FINISH_CART response opens a payment web view or the finish screen, or on error moves the
 * selection to another method. The chosen index is shared through CustomApplication and reset to
 * -1 once FINISH_CART succeeds.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import pt.rocket.framework.CartFinishRequest;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CartSetRequest;
import pt.rocket.framework.requests.MainGetAboutBlocksContentRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CartOrderRecyclerViewAdapter;
import pt.rocket.view.adapters.PaymentMethodsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CheckoutSteps;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.MabayaProductsTableHelper;
import pt.rocket.view.objects.CartOrder;
import pt.rocket.view.objects.CartOrderDetails;
import pt.rocket.view.objects.Field;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.ShippingMethod;
import pt.rocket.view.objects.SuccessOrder;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Receives clicks from the payment list through onItemClick and clicks on the confirm and voucher
 * buttons through onClick; server replies arrive in onSuccessEvent and onErrorEvent by way of
 * mResponseCallback.
 */
public class CartPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Payment methods from the cart order. When any product disallows COD, the "IntbidPostPayment"
     * method is moved to the end of this list, so list positions differ from the server order.
     */
    private ArrayList<PaymentMethod> mPaymentMethods;

    /**
     * Cart passed in the "cart_order" argument; after SET_CART only its totals and voucher amounts
     * are copied from the response, while its orders, address and selected method stay its own.
     */
    private CartOrder mCartOrder;

    private PaymentMethodsAdapter mPaymentsAdapter;

    private CustomExpandableListView mPaymentsList;

    private RecyclerView mOrdersList;

    private TextView mTotalView;

    private View mConfirmButton;

    private AlertDialog mAutoSubmissionPaymentDialog;

    /**
     * Extra form fields for confirmOrder, keyed by the edit text tag (the field name). It is
     * cleared on every selection and after a successful finish, so a value typed for one method is
     * never sent with another.
     */
    private final HashMap<String, String> mAutoSubmissionPaymentHash = new HashMap<>();

    private PaymentMethod mCurrentPaymentMethod;

    /**
     * Position in mPaymentMethods and in the adapter; it starts at 0 and is overwritten by each
     * item click and by the error fallback.
     */
    private int mCurrentPaymentMethodIndex = 0;

    private View mAutoSubmissionView;

    private Button mButtonPositive;

    /**
     * Voucher sent by setCart; the empty string means no voucher field is added to the request.
     */
    private String mVoucherCode = "";

    private View mInfoIcon;

    private TextView mApplyVoucherButton;

    private TextView mVoucherEditText;

    private View mVoucherInfoContainer;

    private TextView mVoucherInfoText;

    /**
     * Edit text created by the latest addFieldView call; onErrorEvent writes server errors into it
     * while the dialog is showing.
     */
    private MaterialEditText mPaymentMTNEditText;

    private ProgressBar mPaymentMTNProgressBar;

    /**
     * True after the server reports a used voucher amount; the next apply click then clears the
     * voucher instead of sending a new one.
     */
    private boolean mRemoveAction = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Fragment lifecycle runs onResume after onCreateView, so the stored position read here
        // affects later uses of the index, such as the error fallback, not the first simulated
        // click.
        super.onResume();
        setHasFABMenuEnabled(false);
        // -1 is the "nothing stored" marker that a successful FINISH_CART writes back.
        if (CustomApplication.getCurrentSelectedPaymentPosition() != -1) {
            mCurrentPaymentMethodIndex = CustomApplication.getCurrentSelectedPaymentPosition();
        }
    }

    private View mTermsContainer;

    private CheckBox mTermsCheckbox;

    private View mTermsLink;

    /**
     * Set only when the country config asks for terms; onClick then refuses to confirm until the
     * checkbox is ticked.
     */
    private boolean isCheckBoxActive = false;

    private ScrollView mScroll;

    /**
     * Loads the terms block; the loading indicator shown here is hidden in the GET_ABOUT_BLOCKS
     * branch of onSuccessEvent, which opens the CMS screen with the response.
     */
    private void triggerBlockHelper() {
        Bundle bundle = new Bundle();
        // The same path literal is put back into the response bundle in the GET_ABOUT_BLOCKS
        // branch.
        String url = "main/helpabout/Conditions%20d%27utilisation/";
        getBaseActivity().showLoading(false);
        bundle.putString("url", url);
        bundle.putBoolean("use_full_path", false);
        RequestManager.newRequest(new MainGetAboutBlocksContentRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    /**
     * Binds views, then, if arguments exist, prepares the payment list, selects the current method
     * by a simulated click and fills the orders list; the checkout step bar is set up in every
     * case.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.checkout_step_two_fragment_layout, container, false);

        mScroll = (ScrollView) view.findViewById(R.id.scroll_container);

        mPaymentsList = (CustomExpandableListView) view.findViewById(R.id.payments_list);
        mPaymentsList.setExpanded(true);

        mTotalView = (TextView) view.findViewById(R.id.cart_total);

        CheckoutSteps steps = (CheckoutSteps) view.findViewById(R.id.checkout_steps);

        mConfirmButton = view.findViewById(R.id.confirm_button);

        mConfirmButton.setOnClickListener(this);

        mInfoIcon = view.findViewById(R.id.info_icon);

        mApplyVoucherButton = (TextView) view.findViewById(R.id.apply_button);

        mApplyVoucherButton.setOnClickListener(this);

        mVoucherEditText = (TextView) view.findViewById(R.id.voucher_edit_text);

        mVoucherInfoContainer = view.findViewById(R.id.voucher_info_container);

        mVoucherInfoText = (TextView) view.findViewById(R.id.voucher_info_text);

        mVoucherEditText.setSelected(true);

        mTermsContainer = view.findViewById(R.id.terms_container);

        mTermsCheckbox = (CheckBox) view.findViewById(R.id.terms_checkbox);

        mTermsLink = view.findViewById(R.id.terms_link);

        // When terms are required, the confirm button keeps its layout state; the checkbox check
        // happens later in onClick.
        if (CustomApplication.INSTANCE.getCountry() != null && CustomApplication.INSTANCE.getCountry().getShowTermsCheckout()) {
            isCheckBoxActive = true;
            mTermsContainer.setVisibility(View.VISIBLE);
            mTermsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    triggerBlockHelper();
                }
            });
        } else {
            mTermsContainer.setVisibility(View.GONE);
            // This is the only place in the class that enables confirm; later code may disable it.
            mConfirmButton.setEnabled(true);
        }

        if (getArguments() != null) {
            // mCartOrder must be set before getCODDisabledProducts, which reads its orders.
            mCartOrder = getArguments().getParcelable("cart_order");
            int disabledProducts = getCODDisabledProducts();
            // mPaymentMethods must be set before removeCOD, which scans and edits it.
            mPaymentMethods = mCartOrder.getPaymentMethods();
            // Example: methods [A, IntbidPostPayment, B] with one non-COD product become [A, B,
            // copy of IntbidPostPayment]; the adapter also gets the count of such products.
            if(disabledProducts > 0) {
                PaymentMethod payemntMethod = removeCOD();
                if(payemntMethod != null) {
                    mPaymentMethods.add(payemntMethod);
                }
            }
            mPaymentsAdapter = new PaymentMethodsAdapter(getBaseActivity(), mPaymentMethods, disabledProducts);
            // A single payment method while some product disallows COD disables confirm, and no
            // later code in this class turns it back on.
            if(mPaymentMethods.size() == 1 && disabledProducts > 0){
                mConfirmButton.setEnabled(false);
            }
            mOrdersList = (RecyclerView) view.findViewById(R.id.orders_list);
            getResources();
            // Decoration spacing of 6 between order rows.
            mOrdersList.addItemDecoration(new SpacesItemDecoration(6));
            mOrdersList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
            mPaymentsList.setAdapter(mPaymentsAdapter);
            mPaymentsList.setOnItemClickListener(this);
            // Simulating a click runs onItemClick, so the initial method is stored in mCartOrder
            // and CustomApplication, and an auto-submission dialog or a setCart call can start
            // right away; getView builds a fresh row only to satisfy the click signature.
            mPaymentsList.performItemClick(mPaymentsList.getAdapter().getView(mCurrentPaymentMethodIndex, null, null),
                    mCurrentPaymentMethodIndex, mPaymentsList.getAdapter().getItemId(mCurrentPaymentMethodIndex));
            // Needs mOrdersList, which is bound a few lines above.
            setupOrderInformation(mCartOrder);
        }
        // Stages 1 and 2 are active here and stage 3 is disabled; tapping stage 1 acts like the
        // back button.
        steps.activateStage(CheckoutSteps.Stage.STAGE_1);
        steps.activateStage(CheckoutSteps.Stage.STAGE_2);
        steps.setStageListener(CheckoutSteps.Stage.STAGE_1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().onBackPressed();
            }
        });
        steps.disableStage(CheckoutSteps.Stage.STAGE_3);
        return view;
    }

    /**
     * Shows the formatted total and, for each order detail, attaches its seller and fills every
     * item's shipping data before handing the orders to a read-only adapter. Called with the
     * original cart at creation and with the server's cart after SET_CART.
     */
    private void setupOrderInformation(CartOrder order) {
        mTotalView.setText(String.format(getString(R.string.STRING_STEP_ONE_TOTAL), CurrencyFormatter.formatCurrency(order.getCartTotal())));
        mTotalView.setVisibility(View.VISIBLE);
        // Iterates getCount() entries of getCartOrders(), so getCount() must not exceed that
        // list's size.
        int orderSize = order.getCount();
        for (int i = 0; i < orderSize; i++) {
            CartOrderDetails details = order.getCartOrders().get(i);
            ArrayList<ProductSeller> sellers = order.getSellers();
            for (ProductSeller seller : sellers) {
                // Sellers match on screen name ignoring case; if several match, the last one wins.
                if (seller.getScreenName().equalsIgnoreCase(details.getSellerName())) {
                    details.setProductSeller(seller);
                }
            }
            ArrayList<ShippingMethod> shippingMethods = order.getShippingMethods();
            for (ShippingMethod shippingMethod : shippingMethods) {
                // Trick to display the Average Shipping fee for the orders
                if (shippingMethod.getId().equalsIgnoreCase(details.getShippingMethod())) {
                    // Only items whose order uses a shipping method in the cart's list get these
                    // values; quantity is reread from the local cart table by simple SKU, not
                    // taken from the server.
                    for (ProductCartObject productCartObject : details.getCartItems()) {

                        String simpleSKu = productCartObject.getSimpleSku();
                        productCartObject.setSelectedShippingMethod(shippingMethod);
                        productCartObject.setCartItemQuantity(CartTableHelper.getQuantityOfProduct(simpleSKu));
                        productCartObject.generateShippingMethodsList(order.getShippingMethods());
                    }
                }
            }
        }
        // setEditable(false) shows the orders without quantity or shipping controls.
        CartOrderRecyclerViewAdapter adapter = new CartOrderRecyclerViewAdapter.Builder(getBaseActivity()).withDataset(order.getCartOrders()).withShippingMethods(order.getShippingMethods()).setEditable(false).build();
        mOrdersList.setAdapter(adapter);
    }

    /**
     * Handles the three request types this fragment sends: FINISH_CART from confirmOrder,
     * GET_ABOUT_BLOCKS from triggerBlockHelper and SET_CART from setCart.
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        switch (request.getEventType()) {
            case FINISH_CART:
                getBaseActivity().hideLoading();
                CartFinishRequest finishRequest = (CartFinishRequest) request;
                SuccessOrder successOrder = finishRequest.getResponse();
                // Tracking runs before any navigation, and only when a response object exists; the
                // position reset below runs either way.
                if (successOrder != null) {
                    trackingCheckout(successOrder);

                    PaymentMethod paymentMethod = successOrder.getPaymentMethod();
                    if (paymentMethod != null) {
                        // When the response names a payment method that isExternalPayment rejects,
                        // this branch neither navigates nor clears the cart.
                        if (isExternalPayment(paymentMethod)) {
                            String url = paymentMethod.getUrl();
                            Bundle bundle = new Bundle();
                            bundle.putString("key_url", url);

                            // Field pairs are joined as name=value with "&". Example: fields (a,
                            // "x y") and (b, "1&2") give "a=x+y&b=1%262", because URLEncoder turns
                            // spaces into "+" and "&" into "%26".
                            String postDataParams = "";
                            if (paymentMethod.getFields() != null && !paymentMethod.getFields().isEmpty()) {
                                for (Field field : paymentMethod.getFields()) {
                                    String encodedValue = "";
                                    try {
                                        // UTF-8 is a charset every Java platform supports; if
                                        // encoding did fail, the field would be sent with an empty
                                        // value.
                                        encodedValue = URLEncoder.encode(field.getValue(), "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    if (postDataParams.isEmpty()) {
                                        postDataParams = field.getField() + "=" + encodedValue;
                                    } else {
                                        postDataParams += "&" + field.getField() + "=" + encodedValue;
                                    }
                                }
                            }

                            // The redirect type is read from the selected method, not the
                            // response. Example: url "u" with the params above becomes
                            // "u?a=x+y&b=1%262"; otherwise the string, possibly empty, goes under
                            // "key_post_data".
                            if (mCurrentPaymentMethod.getType().equalsIgnoreCase("AutoRedirectExternal") && !postDataParams.isEmpty()) {
                                bundle.putString("key_url", url + "?" + postDataParams);
                            } else {
                                bundle.putString("key_post_data", postDataParams);
                            }

                            bundle.putParcelable("cart_order", mCartOrder);
                            // The local cart is emptied before leaving, and the stack is reset to
                            // HOME so back from the web view does not return to this step.
                            CartTableHelper.clear();
                            ScreenManager.newScreen(FragmentType.PAYMENT_WEBVIEW).resetStackTo(FragmentType.HOME).setParameters(bundle).show(getBaseActivity());
                        }
                    } else {
                        // No payment method in the response leads to the finish screen with
                        // success set and back disabled.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("cart_order", mCartOrder);
                        bundle.putParcelable("cart_success", successOrder);
                        bundle.putBoolean("request_success", true);
                        ScreenManager.newScreen(FragmentType.CHECKOUT_FINISH).setParameters(bundle)
                                .show(getBaseActivity(), new BaseFragment.Builder().withTitle(R.string.STRING_CART_SUCCESS).withBackButtonEnabled(false));

                        // Reports checkout step 3 with the selected method's name, then empties
                        // the local cart and the auto-submission values.
                        GTMTracker.pushCheckoutSteps(null, 3, mCurrentPaymentMethod.getName(), mCartOrder);
                        CartTableHelper.clear();
                        mAutoSubmissionPaymentHash.clear();
                    }
                }
                //reset the selections!
                CustomApplication.setCurrentSelectedAddressPosition(-1);
                CustomApplication.setCurrentSelectedPaymentPosition(-1);
                break;
            case GET_ABOUT_BLOCKS:
                Bundle abooutBundle = new Bundle();
                getBaseActivity().hideLoading();
                getResources();

                // Timing uses mBeginRequestMillis together with the "AboutPage_" screen name.
                abooutBundle.putString("screen_name", "AboutPage_");
                abooutBundle.putLong("begin_time", mBeginRequestMillis);
                TrackingManager.trackTiming(TrackingManager.TrackingScreen.ABOUT, abooutBundle);

                // The response bundle itself becomes the CMS screen's parameters, with the block
                // path added.
                Bundle bun = request.getResponseBundle();
                String blockURL = "main/helpabout/Conditions%20d%27utilisation/";
                bun.putString("url", blockURL);
                ScreenManager.newScreen(FragmentType.CMS_CONTENT).setParameters(bun).show(getBaseActivity());
                break;
            case SET_CART:
                getBaseActivity().hideLoading();
                CartOrder resultOrder = ((CartSetRequest) request).getResponse();
                // "validate" maps either "Vouchers" or product SKUs to error lists; it may be
                // absent, in which case only the cart refresh below runs.
                HashMap<String, ArrayList<String>> result = (HashMap<String, ArrayList<String>>) request.getResponseBundle().getSerializable("validate");
                if (result != null) {
                    // A voucher error takes precedence: only its first message is shown and SKU
                    // errors in the same map are not examined.
                    if (result.containsKey("Vouchers")) {
                        ArrayList<String> vouchers = result.get("Vouchers");
                        if (!vouchers.isEmpty()) {
                            String message = vouchers.get(0);
                            buildVoucherError(message);
                        }
                    }else {

                        for (Map.Entry<String, ArrayList<String>> entry : result.entrySet()) {
                            if (entry != null) {
                                String productSKU = entry.getKey();
                                if (productSKU != null) {
                                    // SKUs without a local cart row are skipped.
                                    ProductCartObject item = CartTableHelper.getCartItem(productSKU);
                                    if (item != null) {
                                        for (String error : entry.getValue()) {
                                            // On OUT_OF_STOCK the item is marked unbuyable with
                                            // zero stock both in the local table and in the
                                            // server's cart, so the next setCart call leaves it
                                            // out; the break stops at the first such error for
                                            // that SKU.
                                            if (error.equals("OUT_OF_STOCK")) {
                                                String outOfStock = getString(R.string.STRING_PRODUCT_OUT_OF_STOCK);
                                                outOfStock = String.format(outOfStock, item.getName());
                                                getBaseActivity().displayInformationMessage(outOfStock, true);
                                                item.setQuantityAvailable(0);
                                                item.setIsBuyable(false);
                                                CartTableHelper.updateCartItem(item);
                                                for (CartOrderDetails details : resultOrder.getCartOrders()) {
                                                    ArrayList<ProductCartObject> products = details.getCartItems();
                                                    for (ProductCartObject product : products) {
                                                        if (product.getSimpleSku().equalsIgnoreCase(productSKU)) {
                                                            product.setIsBuyable(false);
                                                            product.setQuantityAvailable(0);
                                                            // Confirm is disabled only when the whole cart is
                                                            // one order holding this one product.
                                                            if (products.size() == 1 && resultOrder.getCartOrders().size() == 1) {
                                                                mConfirmButton.setEnabled(false);
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The server's cart does not carry the chosen address and pickup station, so they
                // are copied in before it is drawn.
                resultOrder.setSelectedAddress(mCartOrder.getSelectedAddress());
                resultOrder.setPickUpStationSelected(mCartOrder.getPickUpStationSelected());
                setupOrderInformation(resultOrder);
                // Only money fields are copied back, so tracking after a finish uses the refreshed
                // totals.
                mCartOrder.setVoucherRemaining(resultOrder.getVoucherRemaining());
                mCartOrder.setVoucherUsedAmount(resultOrder.getVoucherUsedAmount());
                mCartOrder.setCartTotal(resultOrder.getCartTotal());
                mCartOrder.setCartSubTotal(resultOrder.getCartSubTotal());
                mCartOrder.setTotalShippingFee(resultOrder.getTotalShippingFee());
                // Switching to remove mode hides the info row, so it must run before the balance
                // info is shown below.
                if (resultOrder.getVoucherUsedAmount() > 0) {
                    setupVoucherButton(0);
                }
                // Example: a voucher of 50 applied to a 30 cart leaves 20 remaining, which
                // buildVoucherInfo shows as the balance.
                if (mCartOrder.getVoucherRemaining() > 0) {
                    double remainingAmout = mCartOrder.getVoucherRemaining();
                    buildVoucherInfo(remainingAmout);
                }
                break;
        }
    }

    /**
     * Always reports the error as handled. Generic errors recognised by the activity only hide the
     * loader; FINISH_CART errors schedule a move to another payment method, collect the messages
     * and show them.
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        Bundle bundle = request.getResponseBundle();
        if (getBaseActivity().handleErrorResponse(bundle))
            getBaseActivity().hideLoading();
        else
            switch (request.getEventType()) {
                case FINISH_CART:
                    // The fallback is posted so it runs after this method has returned, once the
                    // error display below is already under way.
                    Handler mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // While the dialog is open the user stays on it to correct the number,
                            // and the error is shown on its field instead.
                            if (!isMTNPhoneNumberDialogOpen()) {
                                boolean shouldGetNextView = true;
                                int paymentMethodCount = mPaymentsList.getAdapter().getCount();
                                int paymentMethodIndex = 0;
                                // The scan starts at position 0, not at the current method, and
                                // looks for the first method whose type is not
                                // "AutoSubmissionInternal". Example: types
                                // [AutoSubmissionInternal, Card, X] stop at 1, and position 1 is
                                // clicked, which may be the method that just failed.
                                int nextIndex = mCurrentPaymentMethodIndex + 1;
                                PaymentMethod candidateMethod = mPaymentMethods.get(paymentMethodIndex);
                                if (paymentMethodCount > 1) {

                                    dismissMTNPhoneNumberDialog();

                                    // The loop ends either on the first method that is not
                                    // "AutoSubmissionInternal" or with paymentMethodIndex equal to
                                    // paymentMethodCount. The inner bounds check keeps get() from
                                    // reading past the list on the final increment.
                                    while (shouldGetNextView) {
                                        if (!candidateMethod.getType().equals("AutoSubmissionInternal")) {
                                            shouldGetNextView = false;
                                        } else if (paymentMethodIndex < paymentMethodCount) {
                                            paymentMethodIndex++;
                                            if (paymentMethodIndex < paymentMethodCount) {
                                                candidateMethod = mPaymentMethods.get(paymentMethodIndex);
                                            }
                                        } else {
                                            shouldGetNextView = false;
                                        }
                                    }

                                    // Every method is auto-submission. Example: count 3 and
                                    // current 0 give nextIndex 1, which is clicked; with current
                                    // 2, nothing is clicked.
                                    if (paymentMethodIndex == paymentMethodCount) {
                                        if (nextIndex < paymentMethodCount) {
                                            mPaymentsList.performItemClick(mPaymentsList.getAdapter().getView(nextIndex, null, null),
                                                    nextIndex, mPaymentsList.getAdapter().getItemId(nextIndex));
                                        }
                                    } else {
                                        mCurrentPaymentMethodIndex = paymentMethodIndex;
                                        mPaymentsList.performItemClick(mPaymentsList.getAdapter().getView(mCurrentPaymentMethodIndex, null, null),
                                                mCurrentPaymentMethodIndex, mPaymentsList.getAdapter().getItemId(mCurrentPaymentMethodIndex));
                                    }
                                }
                            }
                        }
                    });

                    Set<?> resultListError = null;
                    // "responseerrormessagewithids" holds a map of maps of message lists;
                    // "responseerrormessage" holds a map whose "validate" entry is a list of
                    // messages.
                    HashMap<?, ?> resultMapError = (HashMap<?, ?>) bundle.getSerializable("responseerrormessagewithids");
                    HashMap<?, ?> errorOutOfStock = (HashMap<?, ?>) bundle.getSerializable("responseerrormessage");
                    StringBuilder builderErrors = new StringBuilder();

                    if (request.getEventType() == EventType.ADD_ORDER_EVENT) {
                        builderErrors = new StringBuilder();
                        if (resultMapError != null) {
                            Set<?> errorKeys = resultMapError.keySet();
                            for (Object key : errorKeys) {
                                if (key != null) {
                                    key = (String) key;
                                    builderErrors = new StringBuilder();

                                    Map<?, ?> nestMap = (Map<?, ?>) resultMapError.get(key);
                                    resultListError = nestMap.keySet();

                                    for (Object crtKey : resultListError) {
                                        List<String> errorList = (List<String>) nestMap.get(crtKey);
                                        if (errorList != null && !errorList.isEmpty()) {
                                            for (String errorMsg : errorList) {
                                                if (builderErrors.length() > 0) {
                                                    builderErrors.append(", ");
                                                }
                                                builderErrors.append(errorMsg);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (errorOutOfStock != null && !errorOutOfStock.isEmpty()) {
                        if (errorOutOfStock.get("validate") != null) {
                            List<String> errorList = (List<String>) errorOutOfStock.get("validate");
                            // Puts ", " between messages but not before the first; example: ["A",
                            // "B"] gives "A, B".
                            boolean needsSeparator = false;
                            for (String error : errorList) {
                                if (needsSeparator) {
                                    builderErrors.append(", ");
                                } else {
                                    needsSeparator = true;
                                }
                                builderErrors.append(error);
                            }
                        }
                    }
                    getBaseActivity().hideLoading();

                    // With the dialog still showing, the message goes onto its field, and the
                    // progress bar is hidden so the field is visible again.
                    if (isMTNPhoneNumberDialogOpen()) {
                        mPaymentMTNEditText.setError(builderErrors.toString());
                        mPaymentMTNProgressBar.setVisibility(View.GONE);
                        mPaymentMTNEditText.setVisibility(View.VISIBLE);
                    }
                    // An auto-submission method keeps the user here with a message; any other
                    // method opens the finish screen with a failure flag.
                    if(mCurrentPaymentMethod.getType().equals("AutoSubmissionInternal")){
                        getBaseActivity().displayInformationMessage(builderErrors.toString(), true);
                    }else {
                        // This replaces the map stored under the same key with the joined text, so
                        // it has to come after that map was read above.
                        bundle.putString("responseerrormessage", builderErrors.toString());
                        bundle.putBoolean("request_success", false);
                        ScreenManager.newScreen(FragmentType.CHECKOUT_FINISH).setParameters(bundle).show(getBaseActivity(), new BaseFragment.Builder().withTitle(R.string.STRING_CART_SUCCESS).withBackButtonEnabled(false));
                    }
                    break;
            }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Makes the clicked method current: highlights it, and for "AutoSubmissionInternal" opens a
     * dialog with the method's first field. It then stores the choice and resends the cart when
     * the voucher or the "IntbidPostPayment" choice may change the totals.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The previous name is kept to detect a change of method further down; on the first call
        // it is the empty string.
        String previousPaymentMethodName = "";
        if(mCurrentPaymentMethod != null){
            previousPaymentMethodName = mCurrentPaymentMethod.getName();
        }

        mCurrentPaymentMethodIndex = position;
        mCurrentPaymentMethod = mPaymentMethods.get(mCurrentPaymentMethodIndex);
        mAutoSubmissionPaymentHash.clear();

        mPaymentsAdapter.setSelectedPosition(position);
        mPaymentsAdapter.notifyDataSetChanged();
        mCurrentPaymentMethodIndex = position;
        mCurrentPaymentMethod = mPaymentMethods.get(mCurrentPaymentMethodIndex);
        if(mCurrentPaymentMethod != null) {
            // The dialog is not rebuilt while it is showing; both buttons dismiss it before any
            // follow-up click can reach this check.
            if (null != mCurrentPaymentMethod.getType() && mCurrentPaymentMethod.getType().equals("AutoSubmissionInternal") && !isMTNPhoneNumberDialogOpen()) {
                LayoutInflater inflater = (LayoutInflater) getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The dialog view is inflated once and reused; its field container is emptied each
                // time, so the field below is added on each call.
                if (mAutoSubmissionView == null)
                    mAutoSubmissionView = inflater.inflate(R.layout.autosubmission_payment_dialog, null);
                LinearLayout formFieldLayout = (LinearLayout) mAutoSubmissionView.findViewById(R.id.fields_container);
                formFieldLayout.removeAllViews();
                Field resultField = null;
                List<Field> fields = mCurrentPaymentMethod.getFields();
                // Only the method's first field is shown in the dialog.
                if (fields.size() > 0) {
                    resultField = mCurrentPaymentMethod.getFields().get(0);
                }

                if (formFieldLayout.getChildCount() == 0) {
                    if (resultField != null) {
                        // Keeps the field value and the method's stored code in step. Example:
                        // value "" with code "123" makes the field show "123"; value "123" with
                        // code "" stores "123" as the code.
                        if (!resultField.getValue().equals(mCurrentPaymentMethod.getAutoSubmissionCode()) && !mCurrentPaymentMethod.getAutoSubmissionCode().isEmpty()) {
                            resultField.setValue(mCurrentPaymentMethod.getAutoSubmissionCode());
                        } else if (!resultField.getValue().isEmpty() && mCurrentPaymentMethod.getAutoSubmissionCode().isEmpty()) {
                            mCurrentPaymentMethod.setAutoSubmissionCode(resultField.getValue());
                        }
                        addFieldView(formFieldLayout, resultField);
                    }
                }

                // One dialog instance serves every auto-submission method; later selections only
                // change its title.
                if (mAutoSubmissionPaymentDialog == null) {
                    mAutoSubmissionPaymentDialog = new AlertDialog.Builder(getBaseActivity())
                            .setTitle(mCurrentPaymentMethod.getLabel())
                            .setNegativeButton(R.string.STRING_CANCEL, null)
                            .setPositiveButton(R.string.STRING_OK, null)
                            .setCancelable(false)
                            .setView(mAutoSubmissionView)
                            .create();
                } else {
                    mAutoSubmissionPaymentDialog.setTitle(mCurrentPaymentMethod.getLabel());
                }
                // The buttons exist only after show, so show must come before getButton. Replacing
                // their click listeners stops the dialog from closing by itself, which is why both
                // handlers dismiss it.
                if (!mAutoSubmissionPaymentDialog.isShowing()) {
                    mAutoSubmissionPaymentDialog.show();
                }
                mButtonPositive = mAutoSubmissionPaymentDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // OK starts enabled only if the field already holds a value; the text watcher from
                // addFieldView updates it while typing.
                if (resultField != null) {
                    mButtonPositive.setEnabled(!resultField.getValue().isEmpty());
                }
                final Field mtnPaymentField = resultField;
                mButtonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a match pattern, the number is stripped of leading zeros and
                        // country code, then checked. On a match it becomes the method's code and
                        // is stored in the hash under the field tag, which confirmOrder sends.
                        if (mtnPaymentField != null && mtnPaymentField.getMatchPattern() != null) {
                            MaterialEditText editText = (MaterialEditText) mAutoSubmissionView.findViewById(R.id.form_edit_text_value);
                            String mobileNumber = removeCountryCodeFromPhoneNumber(editText.getText().toString());
                            // The pattern's surrounding slashes are trimmed and Pattern.matches
                            // needs a whole-string match. Example: "/^[0-9]{9}$/" becomes
                            // "^[0-9]{9}$", which accepts "712345678".
                            if (!Pattern.matches(mtnPaymentField.getMatchPattern().replaceAll("^/|/$", ""), mobileNumber)) {
                                editText.setError(mtnPaymentField.getMatchMessage());
                            } else {
                                mPaymentMTNEditText.setVisibility(View.VISIBLE);
                                mCurrentPaymentMethod.setAutoSubmissionCode(mobileNumber);
                                mAutoSubmissionPaymentHash.put((String) editText.getTag(), mobileNumber);
                            }
                        }
                        mPaymentsAdapter.notifyDataSetChanged();
                        dismissMTNPhoneNumberDialog();
                    }
                });
                // Cancel closes the dialog at once and posts a move to another method. It uses the
                // same scan as onErrorEvent, except that when no next position exists it goes
                // back; with a single method nothing is clicked.
                mAutoSubmissionPaymentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mHandler = new Handler();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean shouldGetNextView = true;
                                int nextIndex;
                                int paymentMethodCount = mPaymentsList.getAdapter().getCount();
                                int paymentMethodIndex = 0;
                                PaymentMethod candidateMethod = mPaymentMethods.get(paymentMethodIndex);

                                if (paymentMethodCount > 1) {
                                    dismissMTNPhoneNumberDialog();

                                    while (shouldGetNextView) {
                                        if (!candidateMethod.getType().equals("AutoSubmissionInternal")) {
                                            shouldGetNextView = false;
                                        } else if (paymentMethodIndex < paymentMethodCount) {
                                            paymentMethodIndex++;
                                            if (paymentMethodIndex < paymentMethodCount) {
                                                candidateMethod = mPaymentMethods.get(paymentMethodIndex);
                                            }
                                        } else {
                                            shouldGetNextView = false;
                                        }
                                    }

                                    if (paymentMethodIndex == paymentMethodCount) {
                                        nextIndex = mCurrentPaymentMethodIndex + 1;
                                        if (nextIndex < paymentMethodCount) {
                                            mPaymentsList.performItemClick(mPaymentsList.getAdapter().getView(nextIndex, null, null),
                                                    nextIndex, mPaymentsList.getAdapter().getItemId(nextIndex));
                                        } else {
                                            getBaseActivity().onBackPressed();
                                        }
                                    } else {
                                        mCurrentPaymentMethodIndex = paymentMethodIndex;
                                        mPaymentsList.performItemClick(mPaymentsList.getAdapter().getView(mCurrentPaymentMethodIndex, null, null),
                                                mCurrentPaymentMethodIndex, mPaymentsList.getAdapter().getItemId(mCurrentPaymentMethodIndex));
                                    }
                                }
                            }
                        });
                        dismissMTNPhoneNumberDialog();
                    }
                });
            }
        }
        // The selection is stored on the cart for setCart and in CustomApplication for onResume.
        mCartOrder.setSelectedPaymentMethod(mCurrentPaymentMethod);
        CustomApplication.setCurrentSelectedPaymentPosition(mCurrentPaymentMethodIndex);
        // A voucher entered for one method is dropped when another method is chosen.
        if (!previousPaymentMethodName.equals(mCurrentPaymentMethod.getName())) {
            mVoucherCode = "";
        }
        // The cart is resent when moving to or from "IntbidPostPayment" or when a voucher is
        // pending. setupVoucherButton(1) empties the voucher box, but mVoucherCode keeps its
        // value, so the request still carries it.
        if (mCurrentPaymentMethod.getName().equals("IntbidPostPayment") || previousPaymentMethodName.equals("IntbidPostPayment") || !mVoucherCode.isEmpty()) {
            setupVoucherButton(1);
            setCart(CartSetRequest.ActionTypes.CHANGE);
        }
    }

    /**
     * Rebuilds the cart request from the local cart table and the current address, pickup station,
     * payment method and voucher, shows the loader and sends it; the reply arrives as SET_CART.
     */
    public void setCart(CartSetRequest.ActionTypes action) {
        ArrayList<ProductCartObject> products = CartTableHelper.getCartEntries();
        Bundle bundle = new Bundle();
        ContentValues values = new ContentValues();

        getBaseActivity().showLoading(false);

        int count = products.size();
        // The list index a is formatted into the key templates, so items left out leave gaps in
        // the numbering.
        for (int a = 0; a < count; a++) {
            ProductCartObject productCartObject = products.get(a);
            // SET sends only buyable items with a positive quantity; every other action sends all
            // buyable items, whatever their quantity.
            if ((action == CartSetRequest.ActionTypes.SET) ? productCartObject.isBuyable() && productCartObject.getCartItemQuantity() > 0 : productCartObject.isBuyable()) {
                // The simple SKU is preferred; the parent SKU is used only when it is null.
                if (productCartObject.getSimpleSku() != null) {
                    values.put(String.format(CartSetRequest.PRODUCT_SKU, a), productCartObject.getSimpleSku());
                } else {
                    values.put(String.format(CartSetRequest.PRODUCT_SKU, a), productCartObject.getSku());
                }
                values.put(String.format(CartSetRequest.PRODUCT_QUANTITY, a), productCartObject.getCartItemQuantity());
                // A shipping id of 0 means none chosen and is left out.
                if (productCartObject.getSelectedShippingMethodId() != 0) {
                    values.put(String.format(CartSetRequest.PRODUCT_SHIPPING, a), productCartObject.getSelectedShippingMethodId());
                }
            }
        }

        // The cart must already have a selected address; the pickup station is optional.
        values.put(CartSetRequest.ADDRESS_ID, mCartOrder.getSelectedAddress().getId());
        values.put(CartSetRequest.PICKUP_STATION_CITY_ID, mCartOrder.getSelectedAddress().getFkCustomerAddressCity());
        if (mCartOrder.getPickUpStationSelected() != null) {
            values.put(CartSetRequest.PICKUP_STATION_ID, mCartOrder.getPickUpStationSelected().getIdPickupstation());
        }

        // Requires a selected payment method, which onItemClick sets on every click.
        values.put(CartSetRequest.PAYMENT_METHOD_ID, mCartOrder.getSelectedPaymentMethod().getId());

        if (!mVoucherCode.isEmpty()) {
            values.put(CartSetRequest.VOUCHER, mVoucherCode);
        }

        // The action travels as its enum ordinal.
        bundle.putInt("action_type", action.ordinal());
        bundle.putParcelable("form_data", values);
        RequestManager.newRequest(new CartSetRequest()).setParameters(bundle).setRequestPriority(0).setCallback(mResponseCallback).execute();
    }

    /**
     * Open means the dialog was created and is currently showing.
     */
    private boolean isMTNPhoneNumberDialogOpen() {
        return (mAutoSubmissionPaymentDialog != null && mAutoSubmissionPaymentDialog.isShowing());
    }

    /**
     * Builds one labelled input for the dialog and adds it, with a hidden progress bar, to the
     * given container. Each call replaces mPaymentMTNEditText and mPaymentMTNProgressBar, so those
     * fields always point at the latest dialog field.
     */
    public void addFieldView(LinearLayout formFieldLayout, final Field field) {
        String fieldTag = field.getName();
        String fieldLabel = field.getLabel();
        String fieldValue = field.getValue();
        String fieldHelpText = field.getHelpText();
        String fieldType = field.getType();
        boolean isPhone = false;
        // A field type of "integer", in any case, switches the keyboard to numbers.
        if (fieldType.equalsIgnoreCase("integer")) {
            isPhone = true;
        }

        ViewGroup viewGroup = null;
        Context context = getBaseActivity();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.form_edittext, null);
        mPaymentMTNEditText = (MaterialEditText) viewGroup.findViewById(R.id.form_edit_text_value);
        if (isPhone) {
            mPaymentMTNEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Keeps the dialog's OK button enabled only while the field has text.
        mPaymentMTNEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mButtonPositive != null) {
                    mButtonPositive.setEnabled(!editable.toString().isEmpty());
                }
            }

        });
        // Forces the soft keyboard open on the dialog window when the field gains focus.
        mPaymentMTNEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mAutoSubmissionPaymentDialog != null) {
                        mAutoSubmissionPaymentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        mPaymentMTNEditText.setHint(fieldLabel);
        mPaymentMTNEditText.setHelperText(fieldHelpText);

        mPaymentMTNEditText.requestFocus();
        mPaymentMTNEditText.setText(fieldValue);
        // The tag holds the field name; the OK handler uses it as the form key stored in
        // mAutoSubmissionPaymentHash.
        mPaymentMTNEditText.setTag(fieldTag);
        mPaymentMTNProgressBar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyle);
        mPaymentMTNProgressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPaymentMTNProgressBar.setLayoutParams(params);

        viewGroup.addView(mPaymentMTNProgressBar);
        formFieldLayout.addView(viewGroup);
    }

    /**
     * Safe to call before the dialog exists; dismissing a dialog that is not showing has no
     * effect.
     */
    private void dismissMTNPhoneNumberDialog() {
        if (mAutoSubmissionPaymentDialog != null) {
            mAutoSubmissionPaymentDialog.dismiss();
        }
    }

    /**
     * Removes leading zeros followed by the country code, only at the start. Example: with code
     * "44", "0044712" becomes "712", while "712" is unchanged. The code is inserted as regex text
     * and the country must be non-null.
     */
    private static String removeCountryCodeFromPhoneNumber(String phoneNumber) {
        String rx = "^0*" + CustomApplication.INSTANCE.getCountry().getCountryCode();

        return phoneNumber.replaceAll(rx, "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm_button) {
            // When terms are required and unticked, the view scrolls to the bottom and shows a
            // message instead of sending the order.
            if (isCheckBoxActive) {
                if (!mTermsCheckbox.isChecked()) {
                    mTermsContainer.requestFocus();
                    mScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_TERMS_AND_CONDITIONS_UNFILLED), true);
                } else {
                    confirmOrder();
                }
            } else {
                confirmOrder();
            }
        } else if (id == R.id.apply_button) {
            // In remove mode, resetting the button also empties the voucher box, so the read below
            // gets "" and setCart sends no voucher, which removes it from the cart.
            if (mRemoveAction) {
                setupVoucherButton(1);
            }
            mVoucherCode = mVoucherEditText.getText().toString();
            setCart(CartSetRequest.ActionTypes.CHANGE);

        }
    }

    /**
     * Sends the finish request with the current method's id plus every stored auto-submission
     * value; the reply arrives as FINISH_CART in onSuccessEvent or onErrorEvent.
     */
    public void confirmOrder() {
        //do the request
        getBaseActivity().showLoading(false);
        Bundle bundle = new Bundle();
        ContentValues values = new ContentValues();
        values.put(CartFinishRequest.PAYMENT_METHOD_ID, mCurrentPaymentMethod.getId());

        if (mAutoSubmissionPaymentHash != null) {
            for (HashMap.Entry<String, String> entry : mAutoSubmissionPaymentHash.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        bundle.putParcelable("form_data", values);
        RequestManager.newRequest(new CartFinishRequest()).setParameters(bundle).setRequestPriority(0).setCallback(mResponseCallback).execute();
    }

    /**
     * Counts cart lines whose product disallows COD; quantities are ignored. Example: orders
     * holding [allowed, barred] and [barred] give 2.
     */
    public int getCODDisabledProducts(){
        int out = 0;
        for (CartOrderDetails order : mCartOrder.getCartOrders()) {
            for (ProductCartObject product : order.getCartItems()) {
               if(!product.isAllowCod()){
                   out++;
               }
            }
        }

        return out;
    }

    /**
     * Finds the "IntbidPostPayment" method, removes it from mPaymentMethods and returns a copy
     * made by PaymentMethod's copy constructor, or null if it is absent. If the name appears more
     * than once, only the last one is removed.
     */
    private PaymentMethod removeCOD(){
        PaymentMethod tempCOD = null;
        boolean hasCOD = false;
        int tempIndex = 0;
        int count = mPaymentMethods.size();
        for(int i=0;i<count;i++){
            if(mPaymentMethods.get(i).getName().equals("IntbidPostPayment")){
                tempCOD = new PaymentMethod(mPaymentMethods.get(i));
                tempIndex = i;
                hasCOD = true;
            }
        }

        if(hasCOD){
            mPaymentMethods.remove(tempIndex);
        }

        return tempCOD;
    }

    /**
     * Sends purchase, transaction and checkout-success events built from the cart totals and the
     * response, and empties the product table tied to the transaction event.
     */
    private void trackingCheckout(SuccessOrder successOrder) {
        int totalOrders = 0;
        Bundle bundle = new Bundle();
        // The customer's order count is raised before the bundle is built, so both purchase
        // counters below carry the new value.
        if (CustomApplication.CUSTOMER != null) {
            totalOrders = CustomApplication.CUSTOMER.getTotalOrders();
            CustomApplication.CUSTOMER.setTotalOrders(totalOrders + 1);
        }
        // With the cart flag, the id is GTMTracker.CART followed by the sales number; otherwise it
        // is the first listed order's id, and is left out when that list is null.
        if (CustomApplication.INSTANCE.isCartEnabled()) {
            bundle.putString("transaction_id", GTMTracker.CART + successOrder.getSalesNumber());
        } else {
            if (successOrder.getOrderListItems() != null)
                bundle.putString("transaction_id", successOrder.getOrderListItems().get(0).getOrderId());
        }
        getResources();
        bundle.putString("transaction_affiliation", "In-App Store");
        bundle.putDouble("transaction_revenue", mCartOrder.getCartTotal());
        bundle.putDouble("transaction_tax", 0);
        bundle.putDouble("transaction_shipping", mCartOrder.getTotalShippingFee());
        bundle.putString("order_number", successOrder.getSalesNumber());
        bundle.putString("paymentType", mCurrentPaymentMethod.getLabel());
        bundle.putInt("previousPurchases", CustomApplication.CUSTOMER.getTotalOrders());
        bundle.putInt("number_of_purchases", CustomApplication.CUSTOMER.getTotalOrders());
        bundle.putParcelableArrayList("cart_orders", mCartOrder.getCartOrders());
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_PURCHASE, bundle);

        // Mabaya transaction event tracking.
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.MABAYA_TRANSACTION, bundle);

        TrackingManager.trackEvent(TrackingManager.TrackingEvent.TRANSACTION_CONFIRMATION, bundle);

        // Clear Mabaya cart on completed transaction.
        MabayaProductsTableHelper.clear();

        // A separate bundle is used for the checkout-success event, with category, action, total
        // and the sales number as label.
        Bundle actionInfoBundle = new Bundle();
        getResources();
        actionInfoBundle.putString("category", "Checkout");
        getResources();
        actionInfoBundle.putString("action", "Finished");
        actionInfoBundle.putString("value", String.valueOf(mCartOrder.getCartTotal()));
        try {
            actionInfoBundle.putString("label", successOrder.getSalesNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_SUCCESS, actionInfoBundle);
    }

    /**
     * True when the response method's type is "AutoSubmissionExternal" or the selected method's
     * type is "AutoRedirectExternal", ignoring case; a null argument gives false.
     */
    private boolean isExternalPayment(PaymentMethod paymentMethod) {
        return paymentMethod != null ? paymentMethod.getType().equalsIgnoreCase("AutoSubmissionExternal") || mCurrentPaymentMethod.getType().equalsIgnoreCase("AutoRedirectExternal") : false;
    }

    /**
     * Shows a voucher error: the box loses its selected state, box and message take the colour
     * -1894639, and the message row becomes visible until setupVoucherButton hides it again.
     */
    private void buildVoucherError(String message) {
        mVoucherEditText.setSelected(false);
        getResources();
        mVoucherEditText.setTextColor(-1894639);
        getResources();
        mVoucherInfoText.setTextColor(-1894639);
        mVoucherInfoText.setText(message);
        mVoucherInfoContainer.setVisibility(View.VISIBLE);
        mVoucherInfoText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the remaining voucher balance as the balance label followed by the formatted amount
     * text, with everything after the label coloured -9145228.
     */
    private void buildVoucherInfo(double remainingVoucher) {
        String voucherString = this.getString(R.string.STRING_VOUCHER_BALANCE_AMOUNT);
        voucherString = voucherString + " " + String.format(this.getString(R.string.STRING_VOUCHER_AMOUNT_REMAINING), CurrencyFormatter.formatCurrency(remainingVoucher));

        Spannable voucherSpannable = new SpannableString(voucherString);
        getResources();
        // The span starts at the label's length. Example: label "Balance" (7 chars) in "Balance 5
        // left" (14 chars) colours indices 7 to 14, " 5 left", including the joining space.
        voucherSpannable.setSpan(
                new ForegroundColorSpan(-9145228),
                this.getString(R.string.STRING_VOUCHER_BALANCE_AMOUNT).length(),
                voucherString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getResources();
        mVoucherInfoText.setTextColor(-13553359);
        mVoucherInfoText.setText(voucherSpannable);
        mInfoIcon.setVisibility(View.VISIBLE);
        mVoucherInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the voucher button between remove mode (0) and apply mode (1). Both modes, and any
     * other value, reset the box colour to -13553359, hide the info row and mark the box selected.
     */
    private void setupVoucherButton(int action) {
        switch (action) {
            // Remove mode also hides the info icon; buildVoucherInfo shows it again when a balance
            // remains.
            case 0:
                mRemoveAction = true;
                mApplyVoucherButton.setText(getString(R.string.STRING_REMOVE_VOUCHER));
                mInfoIcon.setVisibility(View.GONE);
                break;
            // Apply mode empties the voucher box; onClick relies on this to send an empty voucher
            // when removing.
            case 1:
                mRemoveAction = false;
                mApplyVoucherButton.setText(getString(R.string.STRING_APPLY_VOUCHER));
                mVoucherEditText.setText("");
                break;
        }

        getResources();
        mVoucherEditText.setTextColor(-13553359);
        mVoucherInfoContainer.setVisibility(View.GONE);
        mVoucherEditText.setSelected(true);
    }
}
