/*
 * Builds the screen shown after checkout finishes, using the boolean "request_success" argument to
 * pick between a success summary and a failure view. On success it reads the "cart_order" and
 * "cart_success" parcelables and fills in totals, voucher, payment method, order count and the
 * delivery or pick-up address card. showCorrectAdressInfo then decides which address card to show
 * from the shipping methods of the individual orders. On failure it shows the
 * "responseerrormessage" text, marks stage 2 as failed and turns the blue button into a retry.
 * Back and the buttons navigate to home, purchases or checkout step one.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.AddressCard;
import pt.rocket.view.components.CheckoutSteps;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.PickUpStationCard;
import pt.rocket.view.objects.Address;
import pt.rocket.view.objects.CartOrder;
import pt.rocket.view.objects.CartOrderDetails;
import pt.rocket.view.objects.PickUpStation;
import pt.rocket.view.objects.SuccessOrder;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;

public class CartFinishFragment extends BaseFragment implements View.OnClickListener {

    private CustomButton mCTA1;
    private CustomButton mCTA2;

    private TextView mCheckoutTitle;
    private TextView mCheckoutText;

    private TextView mItemsTotalView;
    private TextView mVoucherInfoView;
    private TextView mShippingTotalView;
    private TextView mOrderTotalView;
    private TextView mPaymentMethodView;
    private AddressCard mAddressCard;
    private CheckoutSteps mCheckoutSteps;

    private TextView mAddressLable, mPickUpAddressLable;

    private CartOrder mCartOrder;
    private TextView mNumberOfOrdersView;
    private View mSuccessView;
    private PickUpStationCard mPickUpAddressCard;

    private SuccessOrder mSuccessOrder;

    /**
     * Stays false when there are no arguments; in that case neither the success nor the failure
     * setup runs and every view keeps its layout defaults.
     */
    private boolean mSuccessDisplay = false;
    private View mFailureView;
    private TextView mFailureText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.checkout_finish_fragment_layout, container, false);

        mCheckoutTitle = (TextView) rootView.findViewById(R.id.checkout_title);
        mCheckoutText = (TextView) rootView.findViewById(R.id.checkout_text);

        mCheckoutSteps = (CheckoutSteps) rootView.findViewById(R.id.checkout_steps);

        mCTA1 = (CustomButton) rootView.findViewById(R.id.cta_blue);
        mCTA2 = (CustomButton) rootView.findViewById(R.id.cta_orange);

        // This fragment starts as the listener for both buttons; displayErrorScreen later replaces
        // the blue button's listener.
        mCTA1.setOnClickListener(this);
        mCTA2.setOnClickListener(this);

        mItemsTotalView = (TextView) rootView.findViewById(R.id.items_total);
        mVoucherInfoView = (TextView) rootView.findViewById(R.id.voucher_info);
        mShippingTotalView = (TextView) rootView.findViewById(R.id.shipping_total);
        mOrderTotalView = (TextView) rootView.findViewById(R.id.order_total);

        mPaymentMethodView = (TextView) rootView.findViewById(R.id.payment_method);

        mAddressCard = (AddressCard) rootView.findViewById(R.id.address_card);
        mPickUpAddressCard = (PickUpStationCard) rootView.findViewById(R.id.pick_up_card);

        mNumberOfOrdersView = (TextView) rootView.findViewById(R.id.number_orders);

        mAddressLable = (TextView) rootView.findViewById(R.id.shipping_lable);
        mPickUpAddressLable = (TextView) rootView.findViewById(R.id.pick_up_lable);

        mSuccessView = rootView.findViewById(R.id.success_screen_content);
        mFailureView = rootView.findViewById(R.id.failed_screen_content);

        mFailureText = (TextView) rootView.findViewById(R.id.failure_message);

        TextView summaryTitleView = (TextView) rootView.findViewById(R.id.summary_title);

        // The summary heading depends on whether the current country has cart checkout enabled.
        if (CustomApplication.INSTANCE.getCountry().isCartEnabled()) {
            summaryTitleView.setText(getString(R.string.STRING_CART_SUCCESS_SUMMARY_LABEL));
        } else {
            summaryTitleView.setText(getString(R.string.STRING_CART_SUCCESS_ORDER_SUMMARY_LABEL));
        }


        if (getArguments() != null) {
            mSuccessDisplay = getArguments().getBoolean("request_success"); //if true it's the success screen. Otherwise it's the error screen

            if (mSuccessDisplay) {
                // On success all three checkout stages are shown as reached.
                mCheckoutSteps.activateStage(CheckoutSteps.Stage.STAGE_1);
                mCheckoutSteps.activateStage(CheckoutSteps.Stage.STAGE_2);
                mCheckoutSteps.activateStage(CheckoutSteps.Stage.STAGE_3);

                mCTA1.setText(getString(R.string.STRING_PURCHASE_SUCCESS_GO_TO_MY_ORDERS));

                mSuccessView.setVisibility(View.VISIBLE);
                mFailureView.setVisibility(View.GONE);

                mCartOrder = getArguments().getParcelable("cart_order");
                mSuccessOrder = getArguments().getParcelable("cart_success");

                // A purchase validated by SMS code (VALIDATE_PURCHASE) has no order summary; its
                // message comes as success_title_key and cms_text.
                SuccessOrder.CMS cmsMessage = mSuccessOrder != null ? mSuccessOrder.getCMSMessage() : null;
                if (mSuccessOrder == null) {
                    mCheckoutTitle.setText(getArguments().getString("success_title_key"));
                    mCheckoutText.setText(Html.fromHtml(getArguments().getString("cms_text", "")));
                }

                if (cmsMessage != null) {
                    mCheckoutTitle.setText(cmsMessage.mTitle);

                    // The CMS title is always applied when a CMS block exists, but the body text
                    // replaces the layout's default text only when it is non-empty.
                    if (cmsMessage.mMessage != null && !cmsMessage.mMessage.isEmpty()) {
                        mCheckoutText.setText(Html.fromHtml(cmsMessage.mMessage));
                    }
                }

                if (mCartOrder != null) {
                    mItemsTotalView.setText(String.format(getString(R.string.STRING_CART_SUCCESS_ITEMS), CurrencyFormatter.formatCurrency(mCartOrder.getCartSubTotal())));

                    // The voucher line is shown only for a nonzero amount and gets a leading minus
                    // sign, so a formatted "5.00" is displayed as "-5.00".
                    if (mCartOrder.getVoucherUsedAmount() != 0) {
                        String amount = CurrencyFormatter.formatCurrency(mCartOrder.getVoucherUsedAmount());
                        mVoucherInfoView.setText(String.format(getString(R.string.STRING_VOUCHER_DISCOUNT_PLACEHOLDER), "-" + amount));
                    } else {
                        mVoucherInfoView.setVisibility(View.GONE);
                    }

                    mShippingTotalView.setText(String.format(getString(R.string.STRING_CART_SUCCESS_SHIPPING), CurrencyFormatter.formatCurrency(mCartOrder.getTotalShippingFee())));
                    mOrderTotalView.setText(String.format(getString(R.string.STRING_CART_TOTAL), CurrencyFormatter.formatCurrency(mCartOrder.getCartTotal())));

                    Address address = mCartOrder.getSelectedAddress();

                    // The name comes from the logged-in customer rather than from the address, and
                    // the remaining lines come from the order's selected address.
                    mAddressCard.setAddressName(CustomApplication.CUSTOMER.getFirstName() + " " + CustomApplication.CUSTOMER.getLastName());
                    mAddressCard.setStreetLine1(address.getAddress1());
                    mAddressCard.setStreetLine2(address.getAddress2());
                    mAddressCard.setCityPostal(address.getPostcode());
                    mAddressCard.setPhoneNumber(address.getPhone());

                    // The pick-up card is filled only when a station was selected; its visibility
                    // may still be reset by showCorrectAdressInfo.
                    if (mCartOrder.getPickUpStationSelected() != null) {
                        PickUpStation station = mCartOrder.getPickUpStationSelected();

                        mPickUpAddressCard.setPickUpPhone(station.getPhone());


                        String addressPick = "";
                        // The place is left out when it is empty, so address "A", region "R", city
                        // "C" gives "A, R, C", and with place "P" it gives "A, P, R, C".
                        if (!station.getPlace().isEmpty()) {
                            addressPick = station.getAddress() + ", " + station.getPlace() + ", " + station.getRegion() + ", " + station.getCity();
                        } else {

                            addressPick = station.getAddress() + ", " + station.getRegion() + ", " + station.getCity();

                        }
                        mPickUpAddressCard.setPickUpAddress(addressPick);
                        mPickUpAddressCard.setPickUpOpeningHours(station.getOpening_hours());
                        mPickUpAddressCard.setPickUpName(station.getName());

                        rootView.findViewById(R.id.pick_up_lable).setVisibility(View.VISIBLE);
                        // The station's fee row and the card's own labels are hidden because this
                        // is a summary, not a station chooser.
                        rootView.findViewById(R.id.pick_up_fee_container).setVisibility(View.GONE);
                        mPickUpAddressCard.hideLables();
                        mPickUpAddressCard.setVisibility(View.VISIBLE);

                    }

                    // Must run after both cards are filled, since it only switches their
                    // visibility.
                    showCorrectAdressInfo();


                    mPaymentMethodView.setText(mCartOrder.getSelectedPaymentMethod().getLabel());

                    // The count is the size of the success order's item list, so two orders fill
                    // the placeholder with 2.
                    mNumberOfOrdersView.setText(String.format(getString(R.string.STRING_RECEIVE_IN_N_ITEMS), mSuccessOrder.getOrderListItems().size()));
                }

            } else {
                displayErrorScreen();
            }
        }

        return rootView;
    }

    private void displayErrorScreen() {
        // The server message replaces the layout's default failure text only when it is non-empty.
        String errorMessage = getArguments().getString("responseerrormessage");
        if (!errorMessage.isEmpty()){
            mFailureText.setText(errorMessage);
        }
        mSuccessView.setVisibility(View.GONE);
        mFailureView.setVisibility(View.VISIBLE);

        mCTA1.setText(getString(R.string.STRING_RETRY));

        // Replacing the listener means the cta_blue case in onClick never runs on the failure
        // screen; retry opens checkout step one with an empty bundle.
        mCTA1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE).setParameters(new Bundle()).addToBackstack().show(getBaseActivity(), new Builder().withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING).withBackButtonEnabled(true));
            }
        });

        mCheckoutSteps.errorStage(CheckoutSteps.Stage.STAGE_2);
    }

    /**
     * Back always goes to a single home instance and returns true so that no other back handling
     * takes place.
     */
    @Override
    public boolean onBackPressed() {
        ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true).show(getBaseActivity());
        return true;
    }


    @Override
    protected void onSuccessEvent(BaseRequest request) {

    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The orange button goes home, while the blue button opens purchases with the back stack
        // reset to home.
        switch (v.getId()) {
            case R.id.cta_orange:
                ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true).show(getBaseActivity());
                break;

            case R.id.cta_blue:
                ScreenManager.newScreen(FragmentType.MY_PURCHASES).resetStackTo(FragmentType.HOME).show(getBaseActivity());
                break;
        }
    }

    /**
     * Orders are sorted into pick-up and delivery. If all are pick-up, only the pick-up card and
     * label show; if all are delivery, or the list is empty, only the delivery card and label
     * show. With a mix, both flags are true and visibility is left as set earlier, so the pick-up
     * card stays visible when a station was selected.
     */
    private void showCorrectAdressInfo() {
        List<CartOrderDetails> items = mCartOrder.getCartOrders();

        boolean hasPickUp = false;
        boolean hasDelivery = false;

        // Shipping method "6" marks an order delivered to a pick-up station
        for (CartOrderDetails item : items) {
            if (item.getShippingMethod().equals("6")) {
                hasPickUp = true;
            } else {
                hasDelivery = true;
            }
        }

        if (!hasPickUp || !hasDelivery) {
            if (hasPickUp) {
                mPickUpAddressCard.setVisibility(View.VISIBLE);
                mPickUpAddressLable.setVisibility(View.VISIBLE);

                mAddressCard.setVisibility(View.GONE);
                mAddressLable.setVisibility(View.GONE);
            } else {
                mPickUpAddressCard.setVisibility(View.GONE);
                mPickUpAddressLable.setVisibility(View.GONE);

                mAddressCard.setVisibility(View.VISIBLE);
                mAddressLable.setVisibility(View.VISIBLE);
            }
        }
    }

}
