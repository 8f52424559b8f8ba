/*
 * Shows the shopping cart kept in the local cart table, with its items in a RecyclerView, a total
 * and a header about the item limit, and drives the start of checkout. When the view is created,
 * the local entries are loaded and a CartRefreshRequest is sent with each item's simple SKU. On
 * success the refreshed items are written back to the table and the list is rebuilt with the
 * proceed and price-changed flags. The proceed button sends the same refresh with proceed set to
 * true, and setupProceedButton then either moves on to checkout or shows a warning popup.
 * mCartProducts, mProceed and mDialog are shared by these steps.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CartRefreshRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CartListAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.MabayaProductsTableHelper;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;

public class CartFragment extends BaseFragment implements CartListAdapter.IRemoveFromCart,
        AdapterView.OnItemClickListener, CartListAdapter.IGoToPDV, View.OnClickListener,
        CartListAdapter.IUpdateCartQuantities {

    public static String SHARED_PREFS_CART_KEY = "tips_cart";

    private View mContentScreen;
    private View mEmptyScreen;

    private TextView mTopMessage;
    private TextView mTotalTextView;
    private RecyclerView mCartList;

    private View mProceedButton;

    /**
     * Replaced as a whole by each read of CartTableHelper.getCartEntries(). It starts as an empty
     * list so that cartCheck and calculateTotal in onCreateView, and later readers, always find a
     * list.
     */
    private ArrayList<ProductCartObject> mCartProducts = new ArrayList<>();

    /**
     * True while a refresh started by the proceed button is being handled. It is cleared before a
     * warning popup is shown, so the popup's ok button goes straight to clickToProceed instead of
     * through another refresh.
     */
    private boolean mProceed = false;

    CartListAdapter mCartListAdapter;

    public CartFragment() {
        // Passes the cart title string resource to BaseFragment.
        super(R.string.STRING_CART, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CART;
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen name sent with the tracking event is the localized cart screen string.
        Bundle data = new Bundle();
        data.putString("screen_name", getString(R.string.gtm_screen_cart));
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.CART, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View _rootInflatedView = inflater.inflate(R.layout.cart_fragment_layout, container, false);

        mEmptyScreen = _rootInflatedView.findViewById(R.id.empty_screen);
        mContentScreen = _rootInflatedView.findViewById(R.id.content_screen);

        mCartList = (RecyclerView) _rootInflatedView.findViewById(R.id.cart_list);
        mTotalTextView = (TextView) _rootInflatedView.findViewById(R.id.cart_total);
        mTopMessage = (TextView) _rootInflatedView.findViewById(R.id.cart_top_message_label);

        mProceedButton = _rootInflatedView.findViewById(R.id.proceed_checkout);
        mProceedButton.setOnClickListener(this);

        View _shopButton = _rootInflatedView.findViewById(R.id.explore_button);
        _shopButton.setOnClickListener(this);

        // Get products from cart table.
        updateCart(false, false);
        // Must run after updateCart so the SKUs taken from mCartProducts are the local entries.
        // With an empty cart the request carries no product keys.
        cartCheck(false);

        getBaseActivity().getResources();
        mCartList.addItemDecoration(new SpacesItemDecoration(0, 10, 0, 0));
        mCartList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        setRecyclerView(mCartList, 1);

        // Needed for the empty case: updateCart computes the total only when the cart has items,
        // so this sets the total text to a formatted zero.
        calculateTotal();

        return _rootInflatedView;
    }

    @Override
    protected void onSuccessEvent(BaseRequest baseRequest) {
        switch (baseRequest.getEventType()) {
            case REFRESH_CART:
                ArrayList<ProductCartObject> _refreshedItemCart = ((CartRefreshRequest) baseRequest).getResponse();
                // The proceed flag is read back from the response bundle and defaults to false
                // when absent.
                mProceed              = baseRequest.getResponseBundle().getBoolean("proceed", false);
                // The boolean returned after storing the refreshed items becomes priceChanged.
                // When it is true, a proceed attempt stops at the cart-changed popup instead of
                // opening checkout.
                boolean _priceChanged = CartTableHelper.updateCartItem(_refreshedItemCart);
                updateCart(mProceed,_priceChanged);
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest baseRequest) {
        // Errors are delegated to the activity, and its result is returned as this handler's
        // result.
        return getBaseActivity().handleErrorResponse(baseRequest.getResponseBundle());
    }

    private void setTextHeader() {
        // Exact equality: the red limit message appears only when the count equals the country's
        // limit. A count above the limit falls into the gray branch.
        if (mCartProducts.size() == CustomApplication.INSTANCE.getCountry().getCartMaxItems()) {
            mTopMessage.setText(getString(R.string.STRING_CART_MAX_PRODS));
            getResources();
            // Red
            mTopMessage.setTextColor(0xFFE31711);
        } else {
            // The format string receives the country's cart limit as its argument.
            mTopMessage.setText(String.format(getString(R.string.STRING_CART_TOP_MESSAGE), CustomApplication.INSTANCE.getCountry().getCartMaxItems()));
            getResources();
            // Gray
            mTopMessage.setTextColor(0xFF747474);
        }
    }

    private void calculateTotal() {
        // A special price of 0 means the regular price is used. For example, price 100, special
        // price 80 and quantity 2 add 160, while special price 0 adds 200.
        Double _total = 0d;

        for (ProductCartObject productCart : mCartProducts) {
            if (productCart.getSpecialPrice() != 0) {
                _total = _total + (productCart.getSpecialPrice() * productCart.getCartItemQuantity());
            } else {
                _total = _total + (productCart.getPrice() * productCart.getCartItemQuantity());
            }
        }

        mTotalTextView.setText(String.format(getResources().getString(R.string.STRING_CART_TOTAL_PRODUCTS), CurrencyFormatter.formatCurrency(_total)));
    }

    @Override
    public void updateCartQuantities() {
        // Called by the adapter after a quantity edit and by updateCart. It rereads the table so
        // the total reflects the stored quantities, not the adapter's copy.
        mCartProducts = CartTableHelper.getCartEntries();
        calculateTotal();
    }

    private void deleteFromCart(String sku) {

        // Tracking must come before the delete because it reads the item back from the cart table.
        GTMTracker.pushRemoveFromCart(CartTableHelper.getCartItem(sku));
        CartTableHelper.deleteProductFromCart(sku);
        // The SKU is also removed from the second product table so both stay in step with the
        // cart.
        MabayaProductsTableHelper.removeFromMabayaTable(sku);
        // Rebuilds the list without proceeding. If this was the last item, the empty screen is
        // shown.
        updateCart(false, false);

        getBaseActivity().displayInformationMessage(getString(R.string.STRING_REMOVE_FROM_CART), false);
        getBaseActivity().hideLoading();
    }

    /**
     * Rebuilds a new adapter on every call. In the empty branch, neither the header, the proceed
     * button nor hideLoading is touched.
     */
    private void updateCart(boolean proceed, boolean priceChanged) {
        mCartProducts = CartTableHelper.getCartEntries();

        if (mCartProducts.isEmpty()) {
            showEmptyScreen();
        } else {
            hideEmptyScreen();
            CartListAdapter.Builder _cartListBuilder = new CartListAdapter.Builder();

            mCartListAdapter = _cartListBuilder.withDataSet(mCartProducts)
                    .withUpdateCartQuantitesListener(this)
                    .withRemoveFromCartListener(this)
                    .markForRemoveEnabled(false)
                    .withPDVListener(this)
                    .withDividerEnabled(false)
                    .setEditable(true)
                    .setToProceed(proceed)
                    .setAdjustedQuantityLayout(false)
                    .build(getBaseActivity());

            mCartList.setAdapter(mCartListAdapter);
            mCartListAdapter.notifyDataSetChanged();

            // Rereads the table and recalculates the total for the list that was just bound.
            updateCartQuantities();
            setTextHeader();

            // Set before setupProceedButton, which reads mProceed to decide between a popup,
            // continuing to checkout, or doing nothing.
            mProceed = proceed;
            setupProceedButton(priceChanged);

            getBaseActivity().hideLoading();
        }
    }

    public void cartCheck(boolean proceed) {

        Bundle _bundle = new Bundle();
        ContentValues _values = new ContentValues();
        ProductCartObject _productCartObject;

        int _size = mCartProducts.size();
        for (int i = 0; i < _size; i++) {
            _productCartObject = mCartProducts.get(i);
            // Keys come from formatting CartRefreshRequest.PRODUCT_INDEX with the list position.
            // Three items give keys for 0, 1 and 2, each mapped to the item's simple SKU.
            _values.put(String.format(CartRefreshRequest.PRODUCT_INDEX, i), _productCartObject.getSimpleSku());
        }

        _bundle.putParcelable("form_data", _values);
        _bundle.putBoolean("proceed", proceed);

        RequestManager.newRequest(new CartRefreshRequest())
                .setParameters(_bundle)
                .setCallback(mResponseCallback)
                .execute();
    }

    @Override
    public void removeFromCart(String sku) {
        // Removal waits for the user to confirm in a popup.
        showRemovePopup(sku);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle _bundle = new Bundle();
        // The position indexes mCartProducts directly, so it relies on the list order matching the
        // displayed rows.
        _bundle.putString("productSKU", mCartProducts.get(position).getSku());

        ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParameters(_bundle).addToBackstack().show(getBaseActivity());
    }

    @Override
    public void goToPDV(String sku) {
        Bundle _bundle = new Bundle();
        _bundle.putString("productSKU", sku);

        ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParameters(_bundle).addToBackstack().show(getBaseActivity());
    }

    @Override
    public void onClick(View v) {
        // Also receives the checkout popup's buttons, because showCheckoutPopup registers this
        // fragment as the dialog's click listener.
        switch (v.getId()) {
            case R.id.proceed_checkout:
                cartCheck(true);
                break;
            case R.id.explore_button:
                ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true).show(getBaseActivity());
                break;

            case R.id.ok_button:
                // The user accepted the warning, so checkout opens without another refresh.
                clickToProceed();
                mDialog.dismiss();
                break;

            case R.id.cancel_button:
                if((mDialog!=null) && mDialog.isVisible()) {
                    mDialog.dismiss();
                }
                break;
        }
    }

    private void showEmptyScreen() {
        mContentScreen.setVisibility(View.GONE);
        mEmptyScreen.setVisibility(View.VISIBLE);
        // Resets the application's selected address position to -1 while the cart is empty.
        CustomApplication.INSTANCE.setCurrentSelectedAddressPosition(-1);
    }

    private void hideEmptyScreen() {
        mContentScreen.setVisibility(View.VISIBLE);
        mEmptyScreen.setVisibility(View.GONE);
    }

    private void setupProceedButton(boolean priceChanged) {
        // Over the list, _allValid is true only if every item is buyable and _someValid is true if
        // at least one is. With two items where one is buyable, the button is enabled and a
        // pending proceed shows the unavailable-items popup.
        boolean _allValid = true;
        boolean _someValid = false;

        for (ProductCartObject product : mCartProducts) {
            _allValid = _allValid && product.isBuyable();
            _someValid = _someValid || product.isBuyable();
        }

        mProceedButton.setEnabled(_someValid);
        if (!_allValid) {
            // If all the items are unavailable, disable proceed button.
            if (!_someValid) {
                mProceedButton.setEnabled(false);
                // If only some items are available, warn before proceeding.
            } else {
                if (mProceed) {
                    mProceed = false;
                    showCheckoutPopup(R.string.STRING_UNAVAILABLE_ITEMS_POPUP);
                }

            }
            // If all items are available, proceed unless the cart changed.

        } else if (mProceed) {
                if(priceChanged){
                    mProceed = false;
                    showCheckoutPopup(R.string.STRING_CART_CHANGED_POPUP);
                }else{
                    clickToProceed();
                }
        }

    }

    /**
     * Three routes: a logged-in customer with addresses goes to checkout step one and a
     * checkout-step event is tracked. A logged-in customer without addresses goes to the
     * add-address screen flagged as coming from checkout. A guest goes to login.
     */
    private void clickToProceed(){
        Bundle _bundle = new Bundle();
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            if (!CustomApplication.CUSTOMER.getAddresses().isEmpty()) {
                ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE)
                        .setParameters(_bundle)
                        .addToBackstack()
                        .setIsSingleInstance(true)
                        .show(getBaseActivity(), new BaseFragment.Builder().
                                withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING)
                                .withBackButtonEnabled(true));

                GTMTracker.pushCheckoutSteps(mCartProducts, 1, "", null);

            } else {
                Bundle addAddressArgs = new Bundle();
                addAddressArgs.putBoolean("from_checkout_step_one", true);
                ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
                        .setParent(FragmentType.ADDRESSES)
                        .setParameters(addAddressArgs).show(getBaseActivity());
            }
        } else {
            Bundle loginArgs = new Bundle();
            loginArgs.putBoolean("builder", true);
            loginArgs.putInt("title", R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING);
            // The next step and its bundle are stored on the application so that, after login, the
            // flow can continue to checkout step one with the shipping title.
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CHECKOUT_STEP_ONE);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(loginArgs);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(loginArgs).show(getBaseActivity());
        }

    }

    private void showCheckoutPopup(int messageId){
        // Both branches build the same two-button dialog, replace mDialog and show it only while
        // isFragmentUIActive() is true. Its title always uses the unavailable-items title,
        // whatever the message.
        String _message = getString(messageId);
        if ((mDialog==null) || mDialog.isVisible()) {
            mDialog = DialogGenericFragment.newInstance(
                    getString(R.string.STRING_UNAVAILABLE_ITEMS_TITLE),
                    _message,
                    getString(R.string.STRING_USERVALIDATION_PROCEED),
                    getString(R.string.STRING_CANCEL),
                    this,
                    R.layout.dialog_generic_2buttons,
                    DialogGenericFragment.DialogType.DIALOG_GENERIC);
            if (isFragmentUIActive()) {
                mDialog.show(getFragmentManager(), null);
            }
        } else {
            mDialog = DialogGenericFragment.newInstance(
                    getString(R.string.STRING_UNAVAILABLE_ITEMS_TITLE),
                    _message,
                    getString(R.string.STRING_USERVALIDATION_PROCEED),
                    getString(R.string.STRING_CANCEL),
                    this,
                    R.layout.dialog_generic_2buttons,
                    DialogGenericFragment.DialogType.DIALOG_GENERIC);
            if (isFragmentUIActive()) {
                mDialog.show(getFragmentManager(), null);
            }

        }
    }

    private void showRemovePopup(final String sku) {
        // Uses its own listener that captures the SKU: ok deletes the item and then dismisses, and
        // cancel only dismisses. The dialog's message text is empty.
        mDialog = DialogGenericFragment.newInstance(
                getString(R.string.STRING_REMOVE_PRODUCT),
                "",
                getString(R.string.STRING_OK),
                getString(R.string.STRING_CANCEL),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.ok_button:
                                deleteFromCart(sku);
                                mDialog.dismiss();
                                break;
                            case R.id.cancel_button:
                                mDialog.dismiss();
                                break;
                        }

                    }

                },
                R.layout.dialog_generic_2buttons,
                DialogGenericFragment.DialogType.DIALOG_GENERIC);
        // The new dialog is shown only while the fragment's UI is active.
        if (!mDialog.isVisible() && isFragmentUIActive()) {
            mDialog.show(getFragmentManager(), null);
        }
    }

}
