/*
 * Shows and edits the shipping step of a product listing: the item's location, its weight or
 * volume, the delivery options the server offers for them, free shipping, and a phone number for
 * the seller's address. All edits are written into the shipping object of the listing item passed
 * in the arguments, and this object is the shared state every handler reads. Address, region,
 * shipping-method, edit-form and address-save requests run through the request manager and come
 * back in onSuccessEvent or onErrorEvent. A change of measure or location sends a new
 * shipping-methods request, whose response rebuilds the delivery list and re-runs validation.
 * Leaving the screen pops back to the product creation screen.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductShippingMethodsRequest;
import pt.rocket.framework.requests.CustomerAddressListRequest;
import pt.rocket.framework.requests.CustomerAddressRegionsRequest;
import pt.rocket.framework.requests.CustomerAddressSaveRequest;
import pt.rocket.framework.requests.FormsAddressEditRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CreateProductDeliveryOptionsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.DialogGenericFragment.DialogType;
import pt.rocket.view.components.DialogGenericFragment.GenericDialogListener;
import pt.rocket.view.createproduct.objects.PriceQualityObject;
import pt.rocket.view.createproduct.objects.ShippingObject;
import pt.rocket.view.createproduct.objects.ShippingObject.MeasureType;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.fragments.dialogs.ChangeItemLocationDialogFragment;
import pt.rocket.view.objects.Address;
import pt.rocket.view.objects.DatasetShippingObject;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.Region;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingScreen;

public class CreateProductShippingFragment extends BaseFragment {
    
    
    /**
     * Parent type passed to screens opened from here; onCreate falls back to CREATE_PRODUCT when
     * the arguments carry none.
     */
    private FragmentType mParentFragmentType;
    private ListingItem mProductItem;
    private TextView mItemLocationValue;
    private TextView mChangeLocation;
    private CustomExpandableListView mDeliveryOptionsList;
    private CreateProductDeliveryOptionsAdapter mDeliveryOptionsListAdapter;
    
    private View mItemLocationValueContainer;
    
    private ScrollView mRootView;
    
    private TextView mWeightValue;
    private TextView mTitleItemLocationUnfilled;
    private TextView mTitleItemShippingUnfilled;
    private TextView mTitleItemDeliveryUnfilled;
    private TextView mTitleItemAdressUnfilled;
    private TextView mVolumeValue;

    private ViewGroup mVolumeViewGroup;
    private RadioGroup mVolumeRadioGroup;
    private RadioButton mVolumeRadioButton;
    private RadioGroup mWeightRadioGroup;
    private RadioButton mWeightRadioButton;
    private SwitchCompat mFreeShippingSwitch;

    private View mDeliveryOptionsIsEmptyMessage;
    private TextView mDeliveryOptionsEmptyMessage;
    private EditText mNoVolumeWeightEditText;
    
    /**
     * Counts responses that must arrive before the view is filled; hideLoadingAndResumeFragment
     * decrements it and loads the view when it reaches zero.
     */
    private int mNumberOfPendingRequests = 0;

    private Form mEditAddressForm;
    private DynamicForm mEditAddressDynamicForm;
    /**
     * Set when the current address has no phone but the edit-address form has not arrived yet, so
     * the GET_EDIT_ADDRESS_FORM_EVENT handler shows the phone field later.
     */
    private boolean mShowPhoneNumberAfter = false;
    /**
     * Once true, validateContent always reports invalid and instead validates the dial code and
     * saves the address.
     */
    private boolean mPhoneNumberVisible = false;
    /**
     * Marks that an address save was sent from validateContent; a successful EDIT_ADDRESS_EVENT
     * clears it and leaves the screen.
     */
    private boolean mEditedPhoneNumber = false;
    /**
     * Taken from the first entry of the customer's address list in loadingAddressInformation;
     * validateContent treats null as a missing address.
     */
    private Address mCurrentAddress = null;
    private LinearLayout mAddressContainer;
    private TextView mCustomerAddressView;
    private View mAddAddressButton;
    private LinearLayout mPhoneContainer;

    /**
     * Region list from the last regions response, handed to the change-location dialog.
     */
    private ArrayList<Region> mRegions;

    /**
     * Set just before a programmatic setText on the weight field so the watcher skips one debounce
     * run of mAddUnitTask.
     */
    private boolean mIgnoreNextTextChange = false;

    /**
     * Callback the delivery-options adapter gets so a change of option re-runs validateContent.
     */
    public static interface ShippingOptionsClick{
        void onClick();
    }
    
    /**
     * Receives the region and city picked in the change-location dialog.
     */
    private final ChangeItemLocationDialogFragment.ChangeItemLocationDialogListener mChangeItemLocDialogListener = new ChangeItemLocationDialogFragment.ChangeItemLocationDialogListener() {

        @Override
        public void onChangedLocation(final GenericObject region, final GenericObject city) {
            // With no shipping object the pick is dropped; otherwise the stored location, the
            // label and the delivery options are all refreshed, the last through a new request.
            if(null != mProductItem.getShippingObject()) {
                mProductItem.getShippingObject().setRegion(region);
                mProductItem.getShippingObject().setCity(city);
                updateItemLocationText(region, city);
                reloadShippingMethods();
            }
        }

        @Override
        public void onInternetConnectionLost(Bundle requestBundle) {
            // Flags the bundle as a cached request before the activity handles the lost
            // connection.
            requestBundle.putBoolean("cached_request", true);
            getBaseActivity().handleErrorResponse(requestBundle);
        }
    };
    
    /**
     * Handles the weight and volume dialogs: index 0 confirms the entered value, index 1 is the
     * clear action.
     */
    private final GenericDialogListener mGenericDialogListener = new GenericDialogListener() {

        @Override
        public void onDialogItemSelected(final DialogGenericFragment.DialogType type, final Object value, final int index) {
            
            if(DialogType.DIALOG_WEIGHT == type) {
                final ShippingObject shippingObject = mProductItem.getShippingObject();
                // The confirmed weight replaces any stored volume, since the shipping object holds
                // one measure type and one value.
                if(index == 0) {
                    
                    shippingObject.setMeasureType(MeasureType.WEIGHT);
                    shippingObject.setMeasureValue((String) value);
                    
                    // The weight unit is appended with no space, so a value of 3 with unit "kg"
                    // shows "3kg"; a missing country or unit gives just the number.
                    String kgUnitStr = ((null != CustomApplication.INSTANCE.getCountry()) && (null != CustomApplication.INSTANCE.getCountry().getWeightMetric())) ? CustomApplication.INSTANCE.getCountry().getWeightMetric() : "";
                    mWeightValue.setText(value + kgUnitStr);
                    
                    mWeightValue.setVisibility(View.VISIBLE);
                    mVolumeValue.setVisibility(View.GONE);
                    reloadShippingMethods();

                }
                else if (index == 1) { // clear
                    // Clearing the weight dialog only restores the radio selection to volume when
                    // a volume value is stored; the stored measure itself is left as it was.
                    if (MeasureType.VOLUME == shippingObject.getMeasureType() && null != shippingObject.getMeasureValue()) { // only clear if was set before
                        mWeightRadioGroup.clearCheck();
                        mVolumeRadioButton.setChecked(true);

                    }

                }
                getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            else if(DialogType.DIALOG_VOLUME == type) {
                final ShippingObject shippingObject = mProductItem.getShippingObject();
                if (index == 0) {

                    // Unlike weight, the volume unit is separated by a space, e.g. "2 m3".
                    shippingObject.setMeasureType(MeasureType.VOLUME);
                    shippingObject.setMeasureValue((String) value);
                    
                    String volumeUnitStr = ((null != CustomApplication.INSTANCE.getCountry()) && (null != CustomApplication.INSTANCE.getCountry().getVolumeMetric())) ? CustomApplication.INSTANCE.getCountry().getVolumeMetric() : "";
                    mVolumeValue.setText(value + " " + volumeUnitStr);
                    
                    mVolumeValue.setVisibility(View.VISIBLE);
                    mWeightValue.setVisibility(View.GONE);
                    reloadShippingMethods();

                }
                else if (index == 1) { // clear
                    // Mirror of the weight case: the radio goes back to weight only when a weight
                    // value is stored.
                    if (MeasureType.WEIGHT == shippingObject.getMeasureType() && null != shippingObject.getMeasureValue()) { // only clear if was set before
                        mVolumeRadioGroup.clearCheck();
                        mWeightRadioButton.setChecked(true);

                    }

                }
                getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
        
    };
    
    public CreateProductShippingFragment () {
        super(R.string.STRING_SHIPPING_DETAILS, null, true);
    }
    
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CREATE_PRODUCT_SHIPPING;
    }

    /**
     * Sets the location of the Product using default user saved address.
     * @param productItem
     * @param addresses
     */
    public static void setProductItemLocationWithAdress(final ListingItem productItem, 
            final ArrayList<Address> addresses){
        // Leaves the item untouched when the list is null, no address is flagged as default
        // selling, or a region with an id is already set, so a location the user picked is not
        // overwritten.
        if(addresses != null){
            final Address address = getSellingAddress(addresses);
            if (address != null && null != productItem.getShippingObject() && 
                    (null == productItem.getShippingObject().getRegion() || null == productItem.getShippingObject().getRegion().getId())) { // only set if yet not set.
                    // Region and city are built from the address's foreign-key ids turned into
                    // strings plus their display names.
                    final GenericObject region = new GenericObject(String.valueOf(address.getFkCustomerAddressRegion()),
                            address.getRegion());
                    productItem.getShippingObject().setRegion(region);
                    final GenericObject city = new GenericObject(String.valueOf(address.getFkCustomerAddressCity()),
                            address.getCity());
                    productItem.getShippingObject().setCity(city);
            }
        }
    }

    
    /**
     * Returns the first address flagged as default selling, or null when none is flagged or the
     * list is empty.
     */
    private static Address getSellingAddress(ArrayList<Address> addressList) {
        Address ret = null;
        for (Address address : addressList) {
            if (address.isDefaultSelling()) {
                ret = address;
                break;
            }
        }
        return ret;
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time later sent with the timing event in loadViewInformation.
        mBeginRequestMillis = System.currentTimeMillis();
        // The edit-address form is requested before anything else so it is likely to be ready when
        // an address without a phone needs it.
        RequestManager.newRequest(new FormsAddressEditRequest())
        .setCallback(mResponseCallback).execute();
        final Bundle args = getArguments();
        // The listing item is shared with the screen that opened this one; edits here change that
        // object directly.
        mProductItem = (ListingItem)args.getParcelable("product_item_key");
        mParentFragmentType = (FragmentType) args.getSerializable("NavDrawerFragment");
        if(null == mParentFragmentType) {
            mParentFragmentType = FragmentType.CREATE_PRODUCT;
        }
    }
    
    @Override
    public void onResume () {
        super.onResume();
        // Keeps the navigation drawer closed while this step is shown.
        getBaseActivity().lockNavigationDrawerClosed(Gravity.START);
        // Must run first: it may start the address request and show loading, or fill the view at
        // once.
        checkShipObjInfoAvailAndResumeFrag();
        dispatchOnResumeTracking();
        // Each resume scrolls back to the top of the form.
        mRootView.smoothScrollTo(0, 0);
        // Shows the "unfilled" markers straight away; with the phone field visible this call can
        // also send an address save.
        validateContent();
    }
    
    
    @Override
    public void onPause() {
        // Hides the keyboard opened for the weight or volume dialog when the screen pauses with a
        // dialog still visible.
        if((null != mDialog) && (mDialog.isVisible())) {
            getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        getBaseActivity().hideSoftKeyboard();
        super.onPause();
    };

    @Override
    public boolean onBackPressed() {
        getBaseActivity().hideSoftKeyboard();
        // Pops everything above the product creation screen before tracking, so back never returns
        // to intermediate screens.
        ScreenManager.popBackStackUntilTag(getBaseActivity(), FragmentType.CREATE_PRODUCT);
        trackAddShippingDetails();
        return super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        
        // Dispatches each response by its event type; the address and default cases feed the
        // pending-request counter.
        switch (request.getEventType()) {
        case GET_CUSTOMER_ADDRESSES_EVENT:
            final ArrayList<Address> addresses = ((CustomerAddressListRequest)request).getResponse();
            // The stored list is replaced, then the location is taken from the default selling
            // address when the response holds a list.
            mProductItem.getShippingObject().setCustomerAddresses(addresses);
            
            if(addresses != null) {
                setProductItemLocationWithAdress(mProductItem, addresses);
            }
            hideLoadingAndResumeFragment();
            break;
            
        case GET_CREATE_PRODUCT_SHIPPING_METHODS_EVENT:
            // A null list keeps no delivery options; an empty list means no shipping is available
            // for the measure and location sent.
            final ArrayList<DatasetShippingObject> shippingMethods = ((CreateProductShippingMethodsRequest)request).getResponse();
            mProductItem.getShippingObject().setShippingMethods(shippingMethods);
            loadShippingMethodsInformation();
            getBaseActivity().hideLoading();
            
            // feedback that shipping is not available
            if(shippingMethods != null && shippingMethods.isEmpty()) {
                // Shows the inline empty marker and a message telling the user no shipment fits
                // the weight or volume.
                mDeliveryOptionsIsEmptyMessage.setVisibility(View.VISIBLE);
                getBaseActivity().displayInformationMessage(getString(R.string.ERROR_CREATE_PRODUCT_NO_SHIPMENT_WEIGHT_VOLUME), true);
            } else { // available
                mDeliveryOptionsIsEmptyMessage.setVisibility(View.GONE);
            }
            
            // Re-validation follows so the delivery marker reflects the new list.
            validateContent();
            break;
            
        case GET_REGIONS_EVENT:
            // Loading is hidden before the dialog opens; the dialog gets this region list.
            mRegions = ((CustomerAddressRegionsRequest)request).getResponse();
            getBaseActivity().hideLoading();
            createChangeItemLocationPopup();
            break;
            
        case GET_EDIT_ADDRESS_FORM_EVENT:
            final ArrayList<Form> forms = ((FormsAddressEditRequest) request)
                    .getResponse();
            // When the form list is empty the previous form, possibly null, is passed on to the
            // factory.
            if (!forms.isEmpty()) {
                mEditAddressForm = forms.get(0);
            }

            // Builds the dynamic form from the first form; validateContent and showPhoneNumber
            // read its dial_code item.
            mEditAddressDynamicForm = FormFactory.getSingleton().createForm(
                    6, getActivity(),
                    mEditAddressForm);

            // Completes a phone prompt deferred by loadingAddressInformation because the form had
            // not arrived yet.
            if (mShowPhoneNumberAfter) {
                showPhoneNumber();
                mAddressContainer.setVisibility(View.VISIBLE);
                mShowPhoneNumberAfter = false;
            }
            break;
            
        case EDIT_ADDRESS_EVENT:
            getBaseActivity().hideLoading();
            // Only a save sent from validateContent closes the screen; other saves just hide
            // loading.
            if(mEditedPhoneNumber) {
                mEditedPhoneNumber = false;
                onBackPressed();
            }
            break;
        default:
            // Other events count as one of the pending requests checked in
            // hideLoadingAndResumeFragment.
            hideLoadingAndResumeFragment();
            break;
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        
        final Bundle errorBundle = request.getResponseBundle();

        // Server errors arrive as a map from key to messages; only the "error" list is checked for
        // codes.
        HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) errorBundle.getSerializable("responseerrormessage");
        List<String> errorCodes = null;
        if (errorMessages != null) {
            errorCodes = errorMessages.get("error");
        }

        // This code is handled here even when the activity could handle the error, clearing the
        // stored methods and measure.
        if (errorCodes != null && errorCodes.contains("CREATE_PRODUCT_NO_SHIPMENT_TYPE")) {
            onErrorWhenReceiveShipMethods();

            getBaseActivity().hideLoading();
            getBaseActivity().displayInformationMessage(getString(R.string.ERROR_CREATE_PRODUCT_NO_SHIPMENT_TYPE), true);

        } else if (!getBaseActivity().handleErrorResponse(errorBundle)) {
            // Reached only when the activity did not handle the error itself.
            switch (request.getEventType()) {
            case GET_CREATE_PRODUCT_SHIPPING_METHODS_EVENT:
                onErrorWhenReceiveShipMethods();
                break;
                
            case EDIT_ADDRESS_EVENT:
                // Field errors keyed by form item id are shown on the edit-address form.
                HashMap<Integer, List<String>> errorResultMessagesWithIds = (HashMap<Integer, List<String>>) errorBundle
                        .getSerializable("responseerrormessagewithids");
                if (errorResultMessagesWithIds != null) {
                    mEditAddressDynamicForm
                            .setFormErrors(errorResultMessagesWithIds);
                }
                // Returns before the generic error, so for address errors the user sees only the
                // field errors.
                return true;

            default:
                break;
            }
        
            // Shared ending for the remaining errors: hide loading and show the generic error.
            getBaseActivity().hideLoading();
            getBaseActivity().showGenericError(errorBundle);
        }
        // Every branch reports the error as handled.
        return true;
    }

    /**
     * Clear params.
     * 
     */
    private void onErrorWhenReceiveShipMethods() {
        // Dropping the measure as well means the next reloadShippingMethods sends nothing until a
        // new weight or volume is entered.
        mProductItem.getShippingObject().setShippingMethods(null);
        mProductItem.getShippingObject().setMeasureValue(null); 
    }

    private void dispatchOnResumeTracking() {
        final Bundle tracker = new Bundle();
        tracker.putString("screen_name", "Listing Shipping");
        TrackingManager.trackScreen(TrackingScreen.LISTING_CREATION_SHIPPING, tracker);
    }
    
    private void checkShipObjInfoAvailAndResumeFrag(){
        // Reset on every resume so stale counts from earlier requests do not keep the view from
        // loading.
        mNumberOfPendingRequests = 0; 
        // Addresses are fetched only when none are stored; the response sets the default location
        // and then loads the view.
        if (mProductItem.getShippingObject().getCustomerAddresses() == null || mProductItem.getShippingObject().getCustomerAddresses().isEmpty()) {
            RequestManager.newRequest(new CustomerAddressListRequest())
            .setCallback(mResponseCallback).execute();
            mNumberOfPendingRequests++;
        }
        
        // A stored empty list shows the empty marker; a null list, meaning not loaded yet, hides
        // it.
        if (mProductItem.getShippingObject().getShippingMethods() != null && mProductItem.getShippingObject().getShippingMethods().isEmpty()) {
            mDeliveryOptionsIsEmptyMessage.setVisibility(View.VISIBLE);
        } else { // available
            mDeliveryOptionsIsEmptyMessage.setVisibility(View.GONE);
        }
        
        // Example: no stored addresses gives a count of 1, loading is shown, and
        // loadViewInformation runs after the address response; with addresses stored it runs now.
        if(mNumberOfPendingRequests > 0) {
            getBaseActivity().showLoading(true);
        } else {
            loadViewInformation();
        }
    }
    
    private void loadViewInformation(){
        
        // Groups exist only in volume mode; clearing both before prefilling keeps a single radio
        // checked.
        if (mVolumeRadioGroup != null) {
            mVolumeRadioGroup.clearCheck();
        }
        if (mWeightRadioGroup != null) {
            mWeightRadioGroup.clearCheck();
        }
        
        if (null != mProductItem.getShippingObject()) {
            
            final String weightUnit = ((null != CustomApplication.INSTANCE.getCountry()) && (null != CustomApplication.INSTANCE.getCountry().getWeightMetric())) ? CustomApplication.INSTANCE.getCountry().getWeightMetric() : "";
            
            // A weight is prefilled only when weight is the stored type and a value exists.
            if (MeasureType.WEIGHT == mProductItem.getShippingObject().getMeasureType() && null != mProductItem.getShippingObject().getMeasureValue()) {
                final String weightValue = mProductItem.getShippingObject().getMeasureValue() + weightUnit; 
                // prefill text view
                if (CustomApplication.INSTANCE.getCountry().isVolumeUnitBaseEnabled()) {
                    // Volume mode shows the weight as text with its radio selected; weight-only
                    // mode writes it into the edit field.
                    mVolumeRadioGroup.clearCheck();
                    mWeightValue.setText(weightValue);
                    mWeightValue.setVisibility(View.VISIBLE);
                    mWeightRadioButton.setChecked(true);
                } else {
                    // Set first so the watcher does not post mAddUnitTask for this programmatic
                    // text, which already carries the unit.
                    mIgnoreNextTextChange = true;
                    mNoVolumeWeightEditText.setText(weightValue);
                }
                
            } else if (MeasureType.VOLUME == mProductItem.getShippingObject().getMeasureType() && null != mProductItem.getShippingObject().getMeasureValue()) {
                // Unlike the dialog listener, a missing volume unit here falls back to the weight
                // unit.
                final String volumeUnit = ((null != CustomApplication.INSTANCE.getCountry()) && (null != CustomApplication.INSTANCE.getCountry().getVolumeMetric())) ? CustomApplication.INSTANCE.getCountry().getVolumeMetric() : weightUnit;
                // prefill text view
                mWeightRadioGroup.clearCheck();
                mVolumeValue.setText(mProductItem.getShippingObject().getMeasureValue() + " " + volumeUnit);
                mVolumeValue.setVisibility(View.VISIBLE);
                mVolumeRadioButton.setChecked(true);
                
            } 
            
            // Refreshes the location label and the delivery options from the stored state.
            updateItemLocationText(mProductItem.getShippingObject().getRegion(), mProductItem.getShippingObject().getCity());
            loadShippingMethodsInformation();
        }

        // Timing is measured from onCreate to the moment the view is filled.
        final Bundle tracker = new Bundle();
        tracker.putString("screen_name", "ListingCreationShipping");
        tracker.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackTiming(TrackingScreen.LISTING_CREATION_SHIPPING, tracker);
        
        getBaseActivity().hideLoading();
    }
    
    private void updateItemLocationText(final GenericObject region, final GenericObject city) {
        // Builds "Region - City"; with only a region the label ends in " - ", with only a city it
        // is the city alone.
        String locationStr = "";
        
        if (region != null && null != region.getName() && !region.getName().isEmpty()) {
            locationStr += region.getName() + " - ";
        }
        
        if (city != null && null != city.getName() && !city.getName().isEmpty()) {
            locationStr += city.getName();
        }
        
        // When both names are missing the label and its container are left as they were.
        if (!locationStr.isEmpty()) {
            mChangeLocation.setText(getResources().getString(R.string.STRING_USE_DIFFERENT_LOCATION));
            mItemLocationValue.setText(locationStr);
            mItemLocationValueContainer.setVisibility(View.VISIBLE);
        }
    }
    
    private void reloadShippingMethods() {
        final String measureValue = mProductItem.getShippingObject().getMeasureValue();
        final GenericObject region = mProductItem.getShippingObject().getRegion(); 
        final GenericObject city = mProductItem.getShippingObject().getCity(); 

        // A request is sent only when measure value, region and city are all set; otherwise the
        // current options stay.
        if ((measureValue != null) && (region != null) && (city != null)) {
            // Set to 1 directly, not incremented, so any earlier count is replaced.
            mNumberOfPendingRequests = 1;
            getBaseActivity().showLoading();
            final Bundle data = new Bundle();
            data.putString("attribute_set", mProductItem.getType().getId());
            // With neither measure type set, no measure_type entry is sent.
            if (MeasureType.WEIGHT == mProductItem.getShippingObject()
                    .getMeasureType()) {
                data.putString("measure_type", "weight");

            } else if (MeasureType.VOLUME == mProductItem.getShippingObject()
                    .getMeasureType()) {
                data.putString("measure_type", "volume");
            }
            data.putString("measure_value", measureValue);
            data.putString("fk_customer_address_region",
                    region.getId());
            data.putString("fk_customer_address_city",
                    city.getId());
            // The price range of the item's price entries goes with the request, as strings from
            // getMinimumPrice and getMaximumPrice.
            data.putString("min_price",
                    getMinimumPrice(mProductItem.getPriceQualityObjectList()));
            data.putString("max_price",
                    getMaximumPrice(mProductItem.getPriceQualityObjectList()));
            data.putParcelableArrayList(
                    "payment_methods",
                    mProductItem
                            .getPaymentObject().getSelectedPaymentMethods());
            
            // The response comes back as GET_CREATE_PRODUCT_SHIPPING_METHODS_EVENT in
            // onSuccessEvent.
            RequestManager.newRequest(new CreateProductShippingMethodsRequest())
                .setParameters(data)
                .setCallback(mResponseCallback)
                .execute();
        }
    }

    public static String getMinimumPrice(
            ArrayList<PriceQualityObject> priceQualityObjects) {
        // 0.0 is the "not set yet" marker, so an empty list returns "0.0".
        Double min = 0.0;

        for (PriceQualityObject priceQualityObject : priceQualityObjects) {
            Double price = priceQualityObject.getPriceDouble();

            // Example: prices 30, 10, 20 give min 30, then 10, and 10 stays, so "10.0" is
            // returned.
            if (min == 0.0) {
                min = price;
            } else if (min > price) {
                min = price;
            }
        }

        return min.toString();

    }

    public static String getMaximumPrice(
            ArrayList<PriceQualityObject> priceQualityObjects) {
        // Same pattern as the minimum: an empty list gives "0.0", and prices 30, 10, 20 give
        // "30.0".
        Double max = 0.0;

        for (PriceQualityObject priceQualityObject : priceQualityObjects) {
            Double price = priceQualityObject.getPriceDouble();

            if (max == 0.0) {
                max = price;
            } else if (max < price) {
                max = price;
            }
        }

        return max.toString();

    }

    private void loadShippingMethodsInformation() {
        // A new adapter is built on each call over the shipping object, which holds both the
        // methods and the selection.
        if (null != mProductItem.getShippingObject().getShippingMethods()) {
            mDeliveryOptionsEmptyMessage.setVisibility(View.GONE);
            mDeliveryOptionsListAdapter = new CreateProductDeliveryOptionsAdapter(getBaseActivity(),
                    mProductItem.getShippingObject(), mShippingOptionsClick);
            mDeliveryOptionsList.setAdapter(mDeliveryOptionsListAdapter);
            mDeliveryOptionsList.setOnItemClickListener(mOnItemClickListener);
        }
        // Runs even when no methods are stored, so the address section is always refreshed here.
        loadingAddressInformation();
    }
    
    private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            // Clicks from views other than the delivery list are ignored.
            if (R.id.delivery_options_list == parent.getId()) {
                loadingAddressInformation();
                final DatasetShippingObject shippingObject = mDeliveryOptionsListAdapter.getItem(position);
                // Only ellipsized labels open a dialog with the full info text, and only while the
                // fragment's UI is active.
                if (shippingObject.isEllipsized() && isFragmentUIActive()) {
                    
                    mDialog = DialogGenericFragment.newInstance(shippingObject.getLabel(), getResources().getString(R.string.STRING_OK), 
                            shippingObject.getInfo(), mGenericDialogListener, DialogType.DIALOG_TEXT);
                    mDialog.show(getFragmentManager(), null);
                    
                }
                
            }
        }
    };
    
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int id = v.getId();
            // Routes clicks by view id: weight, volume, change location, add address, done.
            if (R.id.weight_container == id) {
                
                // The volume group is visible only in volume mode, so this radio switch happens
                // only there.
                if (mVolumeViewGroup.getVisibility() == View.VISIBLE) {
                    mVolumeRadioGroup.clearCheck();
                    mWeightRadioButton.setChecked(true);
                }
                final ShippingObject shippingObject = mProductItem.getShippingObject();
                String weight = null;
                if (shippingObject != null) {
                    if (MeasureType.WEIGHT == shippingObject.getMeasureType() && null != shippingObject.getMeasureValue()) {
                        weight = shippingObject.getMeasureValue();
                    }
                }
                // With no stored weight the dialog starts from the category's default weight.
                if ((weight == null) || (weight.isEmpty())) {
                    weight = String.valueOf(mProductItem.getCategory().getDefaultWeight());
                }
                
                mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_WEIGHT), getResources().getString(R.string.STRING_OK), 
                        weight, R.layout.dialog_shipping_details_info, mGenericDialogListener, DialogType.DIALOG_WEIGHT);
                // The dialog is built either way but shown, with a forced keyboard, only while the
                // UI is active.
                if(isFragmentUIActive()) {
                    mDialog.show(getFragmentManager(), null);
                    getBaseActivity().toggleSoftInput(InputMethodManager.SHOW_FORCED);
                }
                
            } else if (R.id.volume_container == id) {
                // The volume dialog has no default; it starts empty unless a volume is stored.
                mWeightRadioGroup.clearCheck();
                mVolumeRadioButton.setChecked(true);

                final ShippingObject shippingObject = mProductItem.getShippingObject();
                String volume = null;
                if ((shippingObject != null) && (MeasureType.VOLUME == shippingObject.getMeasureType() && null != shippingObject.getMeasureValue())) {
                    volume = shippingObject.getMeasureValue();
                }
                
                mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_VOLUME), getResources().getString(R.string.STRING_OK), 
                        volume, R.layout.dialog_shipping_details_info, mGenericDialogListener, DialogType.DIALOG_VOLUME);
                if(isFragmentUIActive()) {
                    mDialog.show(getFragmentManager(), null);
                    getBaseActivity().toggleSoftInput(InputMethodManager.SHOW_FORCED);
                }
            } else if (R.id.change_location == id) {
                // Regions are fetched first; the change-location dialog opens from the
                // GET_REGIONS_EVENT response.
                getBaseActivity().showLoading(false, false);
                RequestManager.newRequest(new CustomerAddressRegionsRequest())
                .setCallback(mResponseCallback).execute();
            } else if (R.id.add_address_button == id) {
                // The add-address screen is opened as a selling address, prefilled with the
                // current region and city.
                final Bundle parameters = new Bundle();
                parameters.putBoolean("is_selling_address", true);
                parameters.putParcelable("current_region", mProductItem.getShippingObject().getRegion());
                parameters.putParcelable("current_city", mProductItem.getShippingObject().getCity());
                ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS)
                .setParent(mParentFragmentType).setParameters(parameters).addToBackstack().show(getBaseActivity());
            } else if (R.id.done_button == id) {
                // validateContent also refreshes every marker, and with the phone field visible it
                // returns false after sending an address save.
                if (validateContent()) {
                    
                    
                    // Region and city are read without null checks here; this relies on
                    // validateContent having passed its location check.
                    Bundle locationProperties = new Bundle();
                    locationProperties.putString("region", mProductItem
                            .getShippingObject().getRegion().getName());
                    locationProperties.putString("city",
                            mProductItem.getShippingObject().getCity().getName());
                    locationProperties.putString("shopCountry",
                            CustomApplication.INSTANCE.getCountry().getName());
                    TrackingManager.trackEvent(TrackingEvent.CREATE_LISTING_LOCATION,
                            locationProperties);
                    
                    // The same bundle is reused, so the second event carries the location fields
                    // plus the shipping methods.
                    locationProperties.putString("shippingMethod", mProductItem.getShippingObject()
                            .getSelectedShippingMethodsStr());
                    TrackingManager.trackEvent(TrackingEvent.LISTING_ADD_SHIPPING,
                            locationProperties);
                    
                    // Leaves through onBackPressed, which also pops to the product screen and
                    // tracks the details.
                    onBackPressed();
                } else {
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_FILL_MANDATORY), true);
                }
            }
        }
        
    };
    
    private final CompoundButton.OnCheckedChangeListener mOnFreeShippSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // The switch writes straight to the shipping object; no request is sent.
            mProductItem.getShippingObject().setHasFreeShipping(isChecked);
        }
    };
    
    /**
     * Debounced handler for the weight-only edit field: it normalises the text so it ends in the
     * country's weight unit and stores the number as the weight.
     */
    private final Runnable mAddUnitTask = new Runnable() {

        @Override
        public void run() {
            // The run is posted with a delay, so it may fire after the view is gone.
            if (!isFragmentUIActive()) {
                return;
            }

            boolean shouldReloadShippingMethods = true;
            String weightText = mNoVolumeWeightEditText.getText().toString();
            String unit = "";
            if (null != CustomApplication.INSTANCE.getCountry()
                    && null != CustomApplication.INSTANCE.getCountry()
                            .getWeightMetric()) {
                unit = CustomApplication.INSTANCE.getCountry().getWeightMetric();
            }

            boolean isRepeatedUnit = false;

            // String.split treats the unit as a regular expression and drops trailing empty parts,
            // so "2kg".split("kg") has one part, while "2kg kg" has two and counts as a repeated
            // unit.
            Log.i(TAG, "code1unit " + weightText.split(unit).length);
            if (weightText.split(unit).length > 1) {
                isRepeatedUnit = true;
            }

            // Example: "2kg kg" with unit "kg" becomes "2 " and is then rebuilt below as "2 kg".
            if (isRepeatedUnit) {
                weightText = weightText.replace(unit, "");
            }
            
            // Example: typed "2.5" with unit "kg" has no unit, no letters and a digit, so the
            // field becomes "2.5kg"; that setText posts this task again, and the next run stores
            // 2.5 and reloads methods.
            if (!weightText.contains(unit)
                    && !weightText.matches(".*[aA-zZ].*")
                    && weightText.matches(".*[0-9].*")) {

                mNoVolumeWeightEditText.setText(weightText + unit);
                // shouldReloadShippingMethods becomes false whenever the text was rewritten, so shipping
                // methods are reloaded only in the run where the text was already in its final
                // form.
                shouldReloadShippingMethods = false;
                if (CustomApplication.INSTANCE.isRTL()) {
                    mNoVolumeWeightEditText.setGravity(Gravity.RIGHT);
                }
    
                Log.i("FOCUS_ISSUE", "1");
            } else if (!weightText.matches(".*[0-9].*") && !weightText.isEmpty()) { // no number, clear the field
                Log.i("FOCUS_ISSUE", "2");
                // Text with no digit at all is wiped, which in turn re-triggers the watcher with
                // empty text.
                mNoVolumeWeightEditText.setText("");
                shouldReloadShippingMethods = false;

            } else if (!weightText.contains(unit)
                    && weightText.matches(".*[aA-zZ].*")
                    && weightText.matches(".*[0-9].*")) { // letter case
                Log.i("FOCUS_ISSUE", "3");
                // Example: "3ab" becomes "3" plus the unit, keeping only digits and dots.
                mNoVolumeWeightEditText.setText(weightText.replaceAll("[^\\d.]", "") + unit); // remove letters and append the unit
                shouldReloadShippingMethods = false;


            }
            
            // The checks below use the text as it was before any setText above, with whitespace
            // removed.
            String unitStringNoSpaces = weightText.replaceAll("\\s+","");
            // Empty after removing unit and spaces means no value: the measure is cleared further
            // down.
            if (!unitStringNoSpaces.replace(unit, "").replaceAll("\\s+", "").isEmpty()) { // if not empty

                final ShippingObject shippingObject = mProductItem.getShippingObject();
                shippingObject.setMeasureType(MeasureType.WEIGHT);

                String weightValueText = unitStringNoSpaces.replace(unit,
                        "").replaceAll("\\s+", "");

                // Unparsable text leaves fValue at 0, which is handled as an invalid weight.
                float fValue = 0;
                try {
                    fValue = Float.parseFloat(weightValueText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Example: "2.5kg" gives "2.5", parses to 2.5 > 0, so the text turns black and
                // "2.5" is stored; "0kg" gives 0 and clears the measure.
                if (fValue > 0) {
                    if (mNoVolumeWeightEditText != null
                            && !isDetached()) {
                        mNoVolumeWeightEditText.setTextColor(Color.BLACK);

                    }
                    shippingObject.setMeasureValue(weightValueText);
                    if (shouldReloadShippingMethods) {
                        reloadShippingMethods();
                        getBaseActivity().hideSoftKeyboard();
                    }

                } else {
                    // Zero, negative or unparsable weights clear the value and mark the field with
                    // a different text colour.
                    shippingObject.setMeasureValue(null);
                    if (mNoVolumeWeightEditText != null
                            && !isDetached()) {
                        mNoVolumeWeightEditText.setTextColor(0xFFE31711);

                    }

                }

            } else {

                // With empty text the cleared measure still triggers a reload call, which sends
                // nothing because the value is null.
                mProductItem.getShippingObject().setMeasureValue(null);
                if (shouldReloadShippingMethods) {
                    reloadShippingMethods();
                    getBaseActivity().hideSoftKeyboard();
                }
            }
        }

    };

    private final TextWatcher mWeightTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Each keystroke cancels the pending run so the task fires only after typing pauses.
            CustomApplication.HANDLER.removeCallbacks(mAddUnitTask);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            
            // Removed again so at most one run is pending.
            CustomApplication.HANDLER.removeCallbacks(mAddUnitTask);
                    
            // Posts the task one second after the last change, or skips one change when the ignore
            // flag was set by code.
            if (!mIgnoreNextTextChange) {               
                CustomApplication.HANDLER.postDelayed(mAddUnitTask, 1000);
            } else {
                mIgnoreNextTextChange = false;
            }
            
        }

    };
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Country settings pick the layout mode: radio rows with dialogs for weight and volume, or
        // a single weight edit field.
        final View mainView = inflater.inflate(R.layout.create_product_shipping_fragment_layout, container, false);

        mItemLocationValueContainer = mainView.findViewById(R.id.item_location_value_container);
        mItemLocationValue = (TextView) mItemLocationValueContainer.findViewById(R.id.item_location_value);
        mChangeLocation = (TextView) mainView.findViewById(R.id.change_location);
        mChangeLocation.setOnClickListener(mOnClickListener);
        
        final ViewGroup weightContainer = (ViewGroup) mainView.findViewById(R.id.weight_container);
        
        
        mVolumeViewGroup = (ViewGroup) mainView.findViewById(R.id.volume_container);
        final ViewGroup noVolumeWeightContainer =(ViewGroup) mainView.findViewById(R.id.no_volume_weight_container);
        final TextView tipValue = (TextView) mainView.findViewById(R.id.tip_value);

        // Volume mode wires both radio rows to the click listener; the radio fields and value
        // views are only bound here.
        if (CustomApplication.INSTANCE.getCountry().isVolumeUnitBaseEnabled()) {

            mVolumeViewGroup.setOnClickListener(mOnClickListener);
            mVolumeRadioGroup = (RadioGroup) mVolumeViewGroup.findViewById(R.id.radio_group);
            mVolumeRadioButton = (RadioButton) mVolumeViewGroup.findViewById(R.id.radio_button);
            ((TextView) mVolumeViewGroup.findViewById(R.id.radio_button_text))
                    .setText(getResources().getString(R.string.STRING_VOLUME));

            mVolumeValue = (TextView) mainView.findViewById(R.id.volume_value);

            tipValue.setText(getString(R.string.STRING_LISTING_SHIPPING_DETAILS_TIP));

            weightContainer.setOnClickListener(mOnClickListener);
            mWeightRadioGroup = (RadioGroup) weightContainer.findViewById(R.id.radio_group);
            mWeightRadioButton = (RadioButton) mWeightRadioGroup.findViewById(R.id.radio_button);
            ((TextView) weightContainer.findViewById(R.id.radio_button_text))
                    .setText(getResources().getString(R.string.STRING_WEIGHT));
            mWeightValue = (TextView) mainView.findViewById(R.id.weight_value);
        } else {
            // Weight-only mode: the radio rows are hidden and the edit field with the unit-adding
            // watcher is used.
            weightContainer.setVisibility(View.GONE);
            mVolumeViewGroup.setVisibility(View.GONE);

            noVolumeWeightContainer.setVisibility(View.VISIBLE); 
            tipValue.setText(getString(R.string.STRING_LISTING_SHIPPING_DETAILS_WEIGHT_TIP));

                
            // Only this mode binds the edit field, so mNoVolumeWeightEditText is null in volume
            // mode.
            mNoVolumeWeightEditText = (EditText) mainView.findViewById(R.id.no_volume_edit_text_value);
            mNoVolumeWeightEditText.addTextChangedListener(mWeightTextWatcher);

            String unit = "";
            if (null != CustomApplication.INSTANCE.getCountry()
                    && null != CustomApplication.INSTANCE.getCountry()
                            .getWeightMetric()) {
                unit = CustomApplication.INSTANCE.getCountry()
                        .getWeightMetric();
            }

            // Appends the unit to the layout's hint, e.g. hint "Weight" with unit "kg" gives
            // "Weight kg".
            mNoVolumeWeightEditText.setHint(mNoVolumeWeightEditText.getHint()
                    + " " + unit);

            if (!CustomApplication.INSTANCE.getCountry()
                    .isVolumeUnitBaseEnabled()) {

                // Prefill with the category default weight and unit, or empty when the default is
                // not above zero.
                String defaultWeightText = "";
                if (mProductItem.getCategory().getDefaultWeight() > 0) {
                    defaultWeightText = String.valueOf(mProductItem
                            .getCategory().getDefaultWeight())
                            + " "
                            + unit;
                }

                // This setText fires the watcher; a saved weight set later in loadViewInformation
                // replaces it and cancels that pending run.
                mNoVolumeWeightEditText.setText(defaultWeightText);
            }

        }
        
        mDeliveryOptionsEmptyMessage = (TextView) mainView.findViewById(R.id.delivery_options_empty_message);
        mDeliveryOptionsIsEmptyMessage = mainView.findViewById(R.id.delivery_options_is_empty_message);
        
        mDeliveryOptionsList = (CustomExpandableListView) mainView.findViewById(R.id.delivery_options_list);
        // The delivery list is expanded so all options show inside the scroll view.
        mDeliveryOptionsList.setExpanded(true);
        
        mTitleItemLocationUnfilled = (TextView) mainView.findViewById(R.id.title_item_location_unfilled);
        mTitleItemShippingUnfilled = (TextView) mainView.findViewById(R.id.title_item_shipping_unfilled);
        mTitleItemDeliveryUnfilled = (TextView) mainView.findViewById(R.id.title_item_delivery_unfilled);
        mTitleItemAdressUnfilled = (TextView) mainView.findViewById(R.id.title_item_address_unfilled);
        
        mAddressContainer = (LinearLayout) mainView
                .findViewById(R.id.addresses_container);

        mPhoneContainer = (LinearLayout) mainView
                .findViewById(R.id.address_phone_container);

        mCustomerAddressView = (TextView) mainView.findViewById(R.id.address);
        mAddAddressButton = mainView.findViewById(R.id.add_address_button);
        mAddAddressButton.setOnClickListener(mOnClickListener);
        mRootView = (ScrollView) mainView.findViewById(R.id.shipping_root);
        final View doneButton = mainView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(mOnClickListener);
        
        // Free Shipping
        
        if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) { // RTL on older APIs uses the custom switch container
            // This path uses a custom switch whose whole container toggles it on click.
            final ViewGroup freeShipppingContainer = (ViewGroup) mainView.findViewById(R.id.switch_container);
            mFreeShippingSwitch = (SwitchCompat) freeShipppingContainer.findViewById(R.id.switch_custom);

            freeShipppingContainer.setVisibility(CustomApplication.INSTANCE.getCountry().hasFreeShipping() ? View.VISIBLE : View.GONE);

            
            OnClickListener freeShipSwitchClick = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling through setChecked also runs the change listener attached below, so
                    // the shipping object stays in step.
                    mFreeShippingSwitch.setChecked(!mFreeShippingSwitch.isChecked());
                    
                }
            };

            freeShipppingContainer.setOnClickListener(freeShipSwitchClick);
        } else {

            // Either switch is shown only when the country offers free shipping.
            mFreeShippingSwitch = ((SwitchCompat) mainView.findViewById(R.id.free_shipping_switch));
            mFreeShippingSwitch
                    .setVisibility(CustomApplication.INSTANCE.getCountry()
                            .hasFreeShipping() ? View.VISIBLE : View.GONE);
        }

        
        // Checked state is set before the listener is attached, so restoring it does not write
        // back to the shipping object.
        mFreeShippingSwitch.setChecked(mProductItem.getShippingObject().hasFreeShipping());
        mFreeShippingSwitch.setOnCheckedChangeListener(mOnFreeShippSwitchChangeListener);
        
        return mainView;
    }
    
    private boolean validateContent() {
        // Runs all checks, showing or hiding each "unfilled" marker, and returns true only if
        // every one passes.
        boolean isValid = true;
        
        if (!mProductItem.getShippingObject().validateLocation()) {
            mTitleItemLocationUnfilled.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            mTitleItemLocationUnfilled.setVisibility(View.GONE);
        }
        
        if (!mProductItem.getShippingObject().validateShippingOptions()) {
            mTitleItemShippingUnfilled.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            mTitleItemShippingUnfilled.setVisibility(View.GONE);
        }
        
        if (!mProductItem.getShippingObject().validateShippingMethods()) {
            mTitleItemDeliveryUnfilled.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            mTitleItemDeliveryUnfilled.setVisibility(View.GONE);
        }
        
        // With the phone field shown the result is always false; a valid dial code sends the
        // address save instead, and that response closes the screen.
        if(mPhoneNumberVisible){
            isValid = false;
            if(mEditAddressDynamicForm.getItemByKey("dial_code").validate()){
                mTitleItemAdressUnfilled.setVisibility(View.GONE);
                saveCurrentAddress();
            } else {
                mTitleItemAdressUnfilled.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a current address the address marker is shown and the form is invalid.
            if(mCurrentAddress == null){
                isValid = false;
                mTitleItemAdressUnfilled.setVisibility(View.VISIBLE);
            }
        }
        
        return isValid;
    }
    
    private void loadingAddressInformation() {
        // Fills the address section and uses the first address as the current one, also as
        // fallback for region, city and selling address.
        final ArrayList<Address> addresses = mProductItem.getShippingObject().getCustomerAddresses();

        if (addresses == null || addresses.isEmpty()) {
            mCustomerAddressView.setText(getString(R.string.STRING_TRANSACTION_DETAILS_NO_ADDRESES));
            mAddAddressButton.setVisibility(View.VISIBLE);
            mAddressContainer.setVisibility(View.VISIBLE);
        } else {
            // The first list entry is taken as the current address, whichever entry is flagged as
            // default selling.
            final Address address = addresses.get(0);
            mCurrentAddress = address;

            // Only missing values are filled in, so a location chosen earlier is kept.
            if(mProductItem.getShippingObject().getRegion() == null) {
                mProductItem.getShippingObject().setRegion(new GenericObject(String.valueOf(address.getFkCustomerAddressRegion()), address.getRegion()));
            }
            if(mProductItem.getShippingObject().getCity() == null) {
                mProductItem.getShippingObject().setCity(new GenericObject(String.valueOf(address.getFkCustomerAddressCity()), address.getCity()));
            }
            if(mProductItem.getShippingObject().getSellingAddress() == null) {
                mProductItem.getShippingObject().setSellingAddress(address);
            }
            
            updateItemLocationText(mProductItem.getShippingObject().getRegion(), mProductItem.getShippingObject().getCity());

            // An address without a phone shows the phone field, now or once the edit form arrives;
            // with a phone the section is hidden.
            if (address.getPhone().isEmpty()) {
                if (mEditAddressDynamicForm != null) {
                    showPhoneNumber();
                    mAddressContainer.setVisibility(View.VISIBLE);
                } else {
                    mShowPhoneNumberAfter = true;
                }
            } else {
                mAddressContainer.setVisibility(View.GONE);
            }
        }
    }
    
    private void showPhoneNumber() {
        // Cleared first so repeated calls do not stack phone fields.
        mPhoneContainer.removeAllViews();
        mEditAddressDynamicForm.fillItemsWithValues(mCurrentAddress.getKeys());

        mEditAddressDynamicForm.setCheckboxesState();
        // The dial_code control is taken out of its form parent, since a view attached elsewhere
        // cannot be added to another container.
        ViewGroup item = (ViewGroup) mEditAddressDynamicForm.getItemByKey("dial_code").getControl().getParent();
        if(item != null){
            item.removeView(mEditAddressDynamicForm.getItemByKey("dial_code").getControl());
        }
        ViewGroup phoneViewGroup = (ViewGroup) mEditAddressDynamicForm.getItemByKey("dial_code").getControl();

        final EditText codeEditText = (EditText) phoneViewGroup.findViewById(R.id.form_dial_code_value);
        // The dial code comes from the logged-in customer, not from the address.
        codeEditText.setText(CustomApplication.CUSTOMER.getDialCode());
        // Relies on the control nesting two layouts deep at child 0; their horizontal padding is
        // removed and vertical padding kept.
        final RelativeLayout phoneRelativeLayout = (RelativeLayout) ((RelativeLayout) phoneViewGroup.getChildAt(0)).getChildAt(0); 
        phoneRelativeLayout.setPadding(0, phoneViewGroup.getPaddingTop(), 0, phoneViewGroup.getPaddingBottom());
        
        mPhoneContainer.addView(phoneViewGroup);
        mPhoneContainer.setVisibility(View.VISIBLE);
        mAddAddressButton.setVisibility(View.GONE);
        
        // From now on validateContent goes through the dial-code validation and save path.
        mPhoneNumberVisible = true;
    }
    
    private void saveCurrentAddress(){
        // Saves the form, filled from the current address keys plus the typed phone, into request
        // values.
        final ContentValues address = mEditAddressDynamicForm.save();
        
        for (Map.Entry<String, Object> entry : address.valueSet()) {
            String key = entry.getKey();
            // Region, city and district keys are matched by substring and replaced with the
            // current address ids whenever those ids are not 0.
            if(mCurrentAddress.getFkCustomerAddressRegion() != 0 && key.contains("fk_customer_address_region")){
                address.put(key, mCurrentAddress.getFkCustomerAddressRegion());
            } else if(mCurrentAddress.getFkCustomerAddressCity() != 0 && key.contains("fk_customer_address_city")){
                address.put(key, mCurrentAddress.getFkCustomerAddressCity());
            } else if(mCurrentAddress.getFkCustomerAddressDistrict() != 0 && key.contains("fk_customer_address_district")){
                address.put(key, mCurrentAddress.getFkCustomerAddressDistrict());
            }
        }
        
        final Bundle bundle = new Bundle();
        bundle.putParcelable("form_data", address);
        // The response arrives as EDIT_ADDRESS_EVENT; field errors go to the form in onErrorEvent.
        RequestManager.newRequest(new CustomerAddressSaveRequest())
        .setParameters(bundle).setCallback(mResponseCallback).execute();
        
        // Set after sending, so a successful save leaves the screen through onBackPressed.
        mEditedPhoneNumber = true;
    }
    
    private void hideLoadingAndResumeFragment(){

        // Example: one pending address request drops the count from 1 to 0 and the view is filled;
        // a count above 1 waits for more responses.
        mNumberOfPendingRequests--;
        if(mNumberOfPendingRequests == 0){
            getBaseActivity().hideLoading();
            loadViewInformation();
        }
    }
    private void createChangeItemLocationPopup() {
        // Nothing opens when the fragment UI is not active; the regions response is then simply
        // kept.
        if(null != mProductItem.getShippingObject() && isFragmentUIActive()) {
            final Bundle parameters = new Bundle();
            final GenericObject region = mProductItem.getShippingObject().getRegion();
            parameters.putParcelable("city", mProductItem.getShippingObject().getCity());
            parameters.putParcelable("region", region);
            parameters.putParcelableArrayList("regions", mRegions);
            final ChangeItemLocationDialogFragment dialog = (ChangeItemLocationDialogFragment) ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_CHANGE_ADDRESS)
            .setParent(mParentFragmentType).setParameters(parameters).addToBackstack().show(getBaseActivity());
            // The listener is attached after the dialog is shown, through the instance returned by
            // the screen manager.
            dialog.setChangeItemLocDialogListener(mChangeItemLocDialogListener);
            
        }
    }
    
    /**
     * Each delivery-option change re-runs validation so the markers follow the selection.
     */
    private ShippingOptionsClick mShippingOptionsClick = new ShippingOptionsClick() {
        public void onClick() {
            validateContent();
        }
    };
    
    private void trackAddShippingDetails() {
        // The tracking event is sent only when the whole shipping object validates.
        if (mProductItem.getShippingObject().validate()) {
            final Bundle eventInfo = new Bundle();
            eventInfo.putParcelable("listing_product_obj",
                    mProductItem);
            TrackingManager.trackEvent(
                    TrackingEvent.LISTING_ADD_SHIPPING_DETAILS, eventInfo);
        }
    }

}
