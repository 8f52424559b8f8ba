/*
 * Shows the shipping fees for one product: the user picks a quantity from 1 to 10, a region and a
 * city, and the fragment asks the server for the fees and lists them. When the view is first
 * created, the fragment requests the regions. The regions response selects a region (the logged-in
 * customer's default address, else the first region) and requests its cities. The cities response
 * selects a city and requests the fee calculation, and that response fills the expandable list.
 * All three responses, and any errors, come back through the shared request callback to
 * onSuccessEvent and onErrorEvent. The selections and loaded lists live in fields and are saved
 * with the instance state, so a recreated view recalculates without fetching the lists again.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CalculateShippingRequest;
import pt.rocket.framework.requests.CustomerAddressCitiesRequest;
import pt.rocket.framework.requests.CustomerAddressRegionsRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.ShippingFeesAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.Address;
import pt.rocket.view.objects.City;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Region;
import pt.rocket.view.objects.ShippingCalculation;
import pt.rocket.view.objects.ShippingFeeCalc;
import pt.rocket.view.objects.ShippingLocation;
import pt.rocket.view.utils.LocationUtils;

/**
 * Acts as the item-selected listener for the quantity spinner only; region and city are picked
 * through dialogs that setLocations attaches to their rows.
 */
public class ShippingCalculatorFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    private CustomExpandableListView mShippingFeesList;
    private ArrayList<String> mQuantities;
    private CustomSpinner mQuantitySpinner;
    private CustomTextView mRegionValue;
    private CustomTextView mCityValue;

    /**
     * Index into mQuantities, so 0 selects quantity "1"; it is saved and restored with the
     * instance state.
     */
    private int mCurrentQuantityPosition = 0;
    /**
     * Starts at -1; it is set from dialog picks, or to 0 when a cities response arrives.
     */
    private int mCurrentCityPosition = -1;
    /**
     * Stays -1 until a region is picked in the dialog; the range check in onRegionSelected does
     * not reject -1.
     */
    private int mCurrentRegionPosition = -1;

    /**
     * Each flag is cleared by the first callback of its picker, and that callback is otherwise
     * ignored; isBeforeFirstUserSelection is true only while all three flags are still set.
     */
    private boolean mFirstTimeRegion = true;
    private boolean mFirstTimeCity = true;
    private boolean mFirstTimeQuantity = true;

    /**
     * Quantity text sent in the fee request, for example "3" when position 2 is selected.
     */
    private String mCurrentQuantity;

    /**
     * Built from the cities and regions responses as id and name pairs, and saved with the
     * instance state so a recreated view can reuse them.
     */
    private ArrayList<GenericObject> mCities;
    private ArrayList<GenericObject> mRegions;

    /**
     * The id of mCurrentCity becomes the location field of the fee request, and the id of
     * mCurrentRegion is the parameter of the cities request.
     */
    private GenericObject mCurrentRegion;
    private GenericObject mCurrentCity;
    private TextView mEmptyShippingsText;

    private View mCitiesView;
    private View mRegionsView;
    private View mShippingFeesContainer;
    private DetailedProduct mCompleteProduct;

    private View mQuantityContainer;
    /**
     * Set once from the customer's addresses on the first regions response; once it is non-null,
     * that branch does not run again, and setLocations reads its region key to search for a
     * matching entry.
     */
    private Address mDefaultAddress;
    /**
     * Label of the city to prefer when the next cities response arrives; calculateShippingCosts
     * clears it when it sends no request.
     */
    private GenericObject mCityFromLocation;
    /**
     * While true, fee responses replace the region and city with the server's location info, and
     * the pickers do not trigger calculations.
     */
    private Boolean mUseGeolocationCoords = false;
    private LinearLayout mLoadingOverlay;

    public ShippingCalculatorFragment() {
        super(R.string.STRING_PDV_SHIPPING_FEES, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.SHIPPING_CALCULATOR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.shipping_calculator_layout, container, false);
        mEmptyShippingsText = (TextView) view.findViewById(R.id.error_message);
        mShippingFeesContainer = view.findViewById(R.id.shipping_fees_container);
        mCitiesView = view.findViewById(R.id.city_container);
        mRegionsView = view.findViewById(R.id.regions_view);
        mQuantityContainer = view.findViewById(R.id.quantity_container);
        mQuantitySpinner = (CustomSpinner) view.findViewById(R.id.quantity_value);
        // Tapping anywhere in the quantity row opens the spinner's dropdown.
        mQuantityContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuantitySpinner.performClick();
            }
        });
        // The product comes from the fragment arguments; without it, generateRequestBundle sends
        // no sku or quantity.
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("product")) {
                mCompleteProduct = extras.getParcelable("product");
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both initializers must run before the region and city state is applied, because
        // setRegionViewContent and setCityViewContent write to the views they look up.
        initializeFeeList(view);
        if (null != savedInstanceState && savedInstanceState.containsKey("quantity_position")) {
            mCurrentQuantityPosition = savedInstanceState.getInt("quantity_position");
        }
        initializeSpinners(view);
        // On recreation the saved lists and selections are reused and the fees are recalculated
        // directly when a city was saved, which skips the regions and cities requests; otherwise
        // the regions request starts the chain that ends in a fee calculation.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey("current_region")) {
                mCurrentRegion = savedInstanceState.getParcelable("current_region");
            }
            if (savedInstanceState.containsKey("current_city")) {
                mCurrentCity = savedInstanceState.getParcelable("current_city");
            }
            if (savedInstanceState.containsKey("regions_list")) {
                mRegions = savedInstanceState.getParcelableArrayList("regions_list");
            }
            if (savedInstanceState.containsKey("cities_list")) {
                mCities = savedInstanceState.getParcelableArrayList("cities_list");
            }
            // When a list was saved, a label that matches no entry falls back to the first item of
            // that list.
            setRegionViewContent(mCurrentRegion != null ? mCurrentRegion.getLabel() : "");
            setCityViewContent(mCurrentCity != null ? mCurrentCity.getLabel() : "");
            setLocations(mRegions, mCurrentRegion, mRegionsView, mCurrentRegionPosition,
                    DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE,
                    getResources().getString(
                            R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_POPUP_TITLE));
            setLocations(mCities, mCurrentCity, mCitiesView, mCurrentCityPosition,
                    DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE,
                    getResources().getString(
                            R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_POPUP_TITLE));
            if (mCurrentCity != null) {
                calculateShipping(false);
            } else if (mCurrentRegion != null) {
                fetchCities();
            }
        } else {
            CustomerAddressRegionsRequest getRegionsRequest = new CustomerAddressRegionsRequest();
            RequestManager.newRequest(getRegionsRequest).setCallback(mResponseCallback).execute();
        }
    }

    /**
     * Looks up the loading overlay and the fee list; the list is set expanded here, before any
     * adapter is attached.
     */
    private void initializeFeeList(View view) {
        mLoadingOverlay = (LinearLayout) view.findViewById(R.id.loading_overlay);
        mShippingFeesList = (CustomExpandableListView) view.findViewById(R.id.shipping_fees_list);
        mShippingFeesList.setExpanded(true);
    }

    /**
     * Wires one picker row: a tap opens a searchable dialog over the given list, and the row is
     * enabled only when there is something to choose. The currentLocationPosition argument is a
     * local copy, so the search below does not change mCurrentRegionPosition or
     * mCurrentCityPosition.
     */
    private void setLocations(final ArrayList<GenericObject> locations,
            final GenericObject currentLocationForDialog, View valueTextView,
            int currentLocationPosition, final DialogGenericFragment.DialogType dialogType,
            final String title) {

        valueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets a shallow copy of the list, so changes to the dialog's list do
                // not reach mRegions or mCities; nothing opens when the fragment UI is no longer
                // active.
                if (locations != null && isFragmentUIActive()) {
                    ArrayList<GenericObject> locationInfo = (ArrayList<GenericObject>) locations
                            .clone();

                    // The pick comes back through mGenericDialogListener with the dialog type
                    // given here, which is how regions are told apart from cities.
                    mDialog = DialogGenericFragment
                            .newInstance(title, null, null, R.layout.dialog_layout_wihout_buttons,
                                    locationInfo, mGenericDialogListener, 1, dialogType,
                                    currentLocationForDialog, null);

                    mDialog.show(getFragmentManager(), null);

                }
            }
        });
        GenericObject currentLocation = null;
        if (locations != null && !locations.isEmpty()) {
            // "-1" means no default-address key was found; the region key is searched for in both
            // the region and the city lists.
            String addressLocation = "-1";
            if (mDefaultAddress != null) {
                if (null != mDefaultAddress.getKeys()) {
                    if (null != mDefaultAddress.getKeys().get("fk_customer_address_region")) {
                        addressLocation = mDefaultAddress.getKeys()
                                .get("fk_customer_address_region");
                    }
                }
            }

            if (!"-1".equalsIgnoreCase(addressLocation)) {

                for (int i = 0; i < locations.size(); i++) {
                    if (addressLocation.equalsIgnoreCase(locations.get(i).getId())) {
                        currentLocationPosition = i;
                        break;
                    }
                }

            }
            valueTextView.setEnabled(true);
            // With several entries the row is enabled and clickable; with exactly one it is
            // disabled because there is nothing to choose; a null or empty list also disables it.
            if (locations.size() > 1) {
                if (-1 != currentLocationPosition) {
                    currentLocation = locations.get(currentLocationPosition);
                }
                valueTextView.setEnabled(true);
                valueTextView.setClickable(true);

            } else if (1 == locations.size()) {
                valueTextView.setEnabled(false);
                valueTextView.setClickable(false);
            }

        } else {
            valueTextView.setEnabled(false);
        }
    }

    /**
     * Fills the quantity spinner with "1" to "10" and selects mCurrentQuantityPosition;
     * mFirstTimeQuantity swallows the spinner's first selection callback.
     */
    private void initializeSpinners(View view) {

        mCityValue = (CustomTextView) view.findViewById(R.id.city_value);
        mRegionValue = (CustomTextView) view.findViewById(R.id.region_value);
        mRegionValue.setClickable(false);
        mQuantitySpinner.setOnItemSelectedListener(this);
        mQuantities = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            mQuantities.add(String.valueOf(i + 1));
        }
        ArrayAdapter<String> cartGenericLocalAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, mQuantities);
        mQuantitySpinner.setAdapter(cartGenericLocalAdapter);
        mCurrentQuantity = mQuantities.get(mCurrentQuantityPosition);
        mQuantitySpinner.setSelection(mCurrentQuantityPosition);
    }

    /**
     * Runs on each regions response and hides the region row until setRegionViewContent shows it
     * again. With several regions the city row is disabled until cities load (setCityViewContent
     * enables it); with a single region, that region becomes current.
     */
    private void initializeSpinnerContent() {
        mRegionValue.setVisibility(View.GONE);
        if (mRegions != null) {
            if (mRegions.size() > 1) {
                mCityValue.setEnabled(false);
                mCityValue.setClickable(false);
            } else if (1 == mRegions.size()) {
                mCurrentRegion = mRegions.get(0);
            }
            // If this string matches no region label, setRegionViewContent falls back to the first
            // region.
            setRegionViewContent(getResources().getString(R.string.STRING_REGION_LABEL));

        }
    }

    /**
     * Receives picks from both searchable dialogs. The chosen item's position is found by a
     * case-insensitive id match, and the old position is kept if nothing matches. The row then
     * shows the item's name, and the region or city handler takes over.
     */
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType type, Object selectedItem,
                int selectedItemPosition) {
            if (DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE == type) {
                GenericObject region = (GenericObject) selectedItem;

                for (int i = 0; i < mRegions.size(); i++) {
                    if (mRegions.get(i).getId().equalsIgnoreCase(region.getId())) {
                        mCurrentRegionPosition = i;
                        break;
                    }
                }
                mCurrentRegion = region;
                mRegionValue.setText(region.getName());
                // A region pick leads to a cities request, whose response selects a city and
                // recalculates the fees.
                onRegionSelected();
            } else if (DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE == type) {
                GenericObject city = (GenericObject) selectedItem;
                for (int i = 0; i < mCities.size(); i++) {
                    if (mCities.get(i).getId().equalsIgnoreCase(city.getId())) {
                        mCurrentCityPosition = i;
                        break;
                    }
                }
                mCurrentCity = city;
                mCityValue.setText(city.getName());
                // A city pick recalculates the fees for the new city.
                onCitySelected();
            }
        }
    };

    /**
     * Hides both the list and its container while a request runs; hideLoading shows only the
     * container again, and showShippingFeesList shows the list.
     */
    private void showLoading() {
        mLoadingOverlay.setVisibility(View.VISIBLE);
        mShippingFeesList.setVisibility(View.GONE);
        mShippingFeesContainer.setVisibility(View.GONE);
    }

    private void hideLoading() {

        mLoadingOverlay.setVisibility(View.GONE);
        mShippingFeesContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Sends the fee request with the form bundle; the result arrives as CALCULATE_SHIPPING in
     * onSuccessEvent or onErrorEvent.
     */
    public void calculateShipping(boolean geolocation) {

        Bundle request = generateRequestBundle(geolocation);
        RequestManager.newRequest(new CalculateShippingRequest()).setParameters(request)
                .setCallback(mResponseCallback).execute();

    }

    /**
     * Returns a Bundle object based on the request type to be executed
     */
    public Bundle generateRequestBundle(boolean geolocation) {

        // Form fields are keyed ShippingCalculatorForm[...] and packed as ContentValues under
        // form_data. For example, quantity "2" and city id "15" give sku, quantity=2 and
        // location=15. Geolocation replaces location with lat, long and use_gps=1, and adds no
        // position fields when no fix is available. If the product or quantity is missing, the
        // form is sent empty.
        Bundle extras = new Bundle();
        ContentValues values = new ContentValues();
        if (null != mCurrentQuantity && null != mCompleteProduct) {
            values.put("ShippingCalculatorForm[sku]", mCompleteProduct.getSku());
            values.put("ShippingCalculatorForm[quantity]", mCurrentQuantity);

            if (geolocation) {

                Location location = LocationUtils.getInstance().getCurrentLocation();

                if (location != null) {
                    values.put("ShippingCalculatorForm[lat]", location.getLatitude());
                    values.put("ShippingCalculatorForm[long]", location.getLongitude());
                    values.put("ShippingCalculatorForm[use_gps]", "1");
                }

            } else {
                // In this mode mCurrentCity must be non-null.
                values.put("ShippingCalculatorForm[location]", mCurrentCity.getId());
            }
        }
        extras.putParcelable("form_data", values);
        return extras;
    }

    /**
     * Returns the last address flagged as default delivery or shipping, else the first address; it
     * needs at least one address, which the caller checks with hasAddresses.
     */
    public Address getDefaultAddress() {

        Address defaultAddress = CustomApplication.CUSTOMER.getAddresses().get(0);
        for (Address address : CustomApplication.CUSTOMER.getAddresses()) {
            if (address.isDefaultDeliveryOrShipping()) {
                defaultAddress = address;
            }
        }
        return defaultAddress;
    }

    /**
     * Requests the cities of mCurrentRegion by its id, so mCurrentRegion must be set; the response
     * arrives as GET_CITIES_EVENT.
     */
    public void fetchCities() {
        Bundle params = new Bundle();
        params.putString("region", mCurrentRegion.getId());
        CustomerAddressCitiesRequest getCitiesRequest = new CustomerAddressCitiesRequest();
        RequestManager.newRequest(getCitiesRequest).setParameters(params)
                .setCallback(mResponseCallback).execute();
    }

    /**
     * Recalculates only when both selections exist and geolocation is off. Otherwise no request is
     * sent, so this method ends the loading state itself and resets mCityFromLocation and the
     * geolocation flag.
     */
    public void calculateShippingCosts() {
        if (mCurrentRegion != null && mCurrentCity != null && !mUseGeolocationCoords) {
            calculateShipping(false);
        } else {
            mCityFromLocation = null;
            hideLoading();
            mUseGeolocationCoords = false;
        }
    }

    /**
     * Selects the city whose label equals the given city's label, falling back to index 0, then
     * recalculates through calculateShippingCosts and shows the name; onCitySelected uses this
     * after a dialog pick.
     */
    public void setCityViewContent(GenericObject city) {
        int currentCityPosition = 0;
        if (mCities != null) {
            for (int i = 0; i < mCities.size(); i++) {
                if (mCities.get(i).getLabel().equals(city.getLabel())) {
                    currentCityPosition = i;
                    break;
                }
            }
        }

        mCurrentCity = mCities.get(currentCityPosition);
        calculateShippingCosts();

        mCityValue.setText(mCurrentCity.getName());
        mCityValue.setEnabled(true);
    }

    /**
     * Selects a city by label without recalculating, so callers send the request themselves. For
     * example, label "B" in [A, B, C] selects index 1, and an unknown label selects A. With no
     * list loaded, or an empty one, only the row is enabled.
     */
    public void setCityViewContent(String label) {
        mCityValue.setEnabled(true);
        int currentCityPosition = 0;
        if (mCities != null && !mCities.isEmpty()) {
            for (int i = 0; i < mCities.size(); i++) {
                if (mCities.get(i).getLabel().equals(label)) {
                    currentCityPosition = i;
                    break;
                }
            }
            mCurrentCity = mCities.get(currentCityPosition);
            mCityValue.setText(mCurrentCity.getName());
        }
    }

    /**
     * Selects a region by label, falling back to the first region, shows its name and makes the
     * row visible; it does nothing while mRegions is null.
     */
    public void setRegionViewContent(String label) {
        int currentRegionPosition = 0;
        if (mRegions != null) {
            for (int i = 0; i < mRegions.size(); i++) {
                if (mRegions.get(i).getLabel().equals(label)) {
                    mCurrentRegion = mRegions.get(i);
                    currentRegionPosition = i;
                    break;
                }
            }
            mCurrentRegion = mRegions.get(currentRegionPosition);

            mRegionValue.setText(mCurrentRegion.getName());
            mRegionValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the three responses of the setup chain: regions lead to a cities request, cities
     * lead to a fee request, and fees fill the list.
     */
    @Override
    protected void onSuccessEvent(BaseRequest baseRequest) {

        switch (baseRequest.getEventType()) {
            case GET_REGIONS_EVENT:
                // The list is rebuilt on every regions response, with each region stored as an id
                // and name pair.
                mRegions = new ArrayList<GenericObject>();
                for (Region region : ((CustomerAddressRegionsRequest) baseRequest).getResponse()) {
                    mRegions.add(new GenericObject(region.getId(), region.getName()));
                }
                initializeSpinnerContent();
                // For a logged-in customer with addresses, the default address seeds the region
                // and city the first time; after that mDefaultAddress stays set, so later
                // responses take the else branch.
                if (CustomApplication.INSTANCE.isLoggedIn() && mDefaultAddress == null
                        && CustomApplication.CUSTOMER != null
                        && CustomApplication.CUSTOMER.hasAddresses()) {
                    mDefaultAddress = getDefaultAddress();
                    mCurrentRegion = new GenericObject(
                            "" + mDefaultAddress.getFkCustomerAddressRegion(),
                            mDefaultAddress.getRegion());
                    mCurrentCity = new GenericObject(
                            "" + mDefaultAddress.getFkCustomerAddressCity(),
                            mDefaultAddress.getCity());
                    // Remembered so that the cities response selects the address's city rather
                    // than the first city.
                    mCityFromLocation = mCurrentCity;
                    // Sent before setRegionViewContent below, so the cities request uses the
                    // address's region id.
                    fetchCities();
                    setLocations(mRegions, mCurrentRegion, mRegionsView, mCurrentRegionPosition,
                            DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE,
                            getResources().getString(
                                    R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_POPUP_TITLE));

                    setRegionViewContent(mDefaultAddress.getRegion());
                    setCityViewContent(mDefaultAddress.getCity());

                } else if (mRegions != null && !mRegions.isEmpty()) {
                    fetchCities();
                    setLocations(mRegions, mCurrentRegion, mRegionsView, mCurrentRegionPosition,
                            DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE,
                            getResources().getString(
                                    R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_POPUP_TITLE));
                    setRegionViewContent(mRegions.get(0).getLabel());

                }
                // On the first response, onRegionSelected only clears mFirstTimeRegion and does
                // not fetch cities again, because a cities request was already sent above.
                if (mFirstTimeRegion) {
                    onRegionSelected();
                }

                break;
            case GET_CITIES_EVENT:
                // The current city and its position are reset to the first city before the
                // preferred city is looked up.
                mCities = new ArrayList<GenericObject>();
                for (City city : ((CustomerAddressCitiesRequest) baseRequest).getResponse()) {
                    mCities.add(new GenericObject(city.getId(), city.getName()));
                }
                mCurrentCity = mCities.isEmpty() ? null : mCities.get(0);
                mCurrentCityPosition = 0;
                setLocations(mCities, mCurrentCity, mCitiesView, mCurrentCityPosition,
                        DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE,
                        getResources().getString(
                                R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_POPUP_TITLE));
                if (mCities != null && !mCities.isEmpty()) {
                    // Prefers the remembered address city label when it is present and non-empty,
                    // else the first city.
                    String selectedCity = (null != mCityFromLocation
                            && null != mCityFromLocation.getLabel()
                            && !mCityFromLocation.getLabel().isEmpty()) ? mCityFromLocation
                            .getLabel() : mCities.get(0).getLabel();
                    setCityViewContent(selectedCity);
                    // setCityViewContent(String) does not recalculate, so the fee request is sent
                    // here.
                    calculateShipping(false);
                }
                break;
            case CALCULATE_SHIPPING:
                ShippingCalculation shippingCalculation = ((CalculateShippingRequest) baseRequest)
                        .getResponse();
                Log.i("SHIPPING_CALCULATION", "4 shippingCalculation result " + mUseGeolocationCoords);
                ArrayList<ShippingFeeCalc> shippingFees = shippingCalculation.getShippingFees();
                ShippingLocation shippingLocation = shippingCalculation.getShippingLocationInfo();
                // In geolocation mode, the region and city the server resolved replace the current
                // selection and are shown in the rows.
                if (mUseGeolocationCoords) {
                    mCurrentCity = new GenericObject(String.valueOf(shippingLocation.getCityId()),
                            shippingLocation.getCityLabel());
                    mCurrentRegion = new GenericObject(
                            String.valueOf(shippingLocation.getRegionId()),
                            shippingLocation.getRegionLabel());
                    setRegionViewContent(mCurrentRegion.getLabel());
                    setCityViewContent(mCurrentCity.getLabel());
                }

                // An empty fee list shows the unavailable-shipping message instead of the list.
                if (!shippingFees.isEmpty()) {
                    mEmptyShippingsText.setVisibility(View.GONE);
                    ShippingFeesAdapter shippingFeeAdapter = new ShippingFeesAdapter(
                            getBaseActivity().getApplicationContext(), shippingFees);
                    mShippingFeesList.setAdapter(shippingFeeAdapter);
                    showShippingFeesList();
                } else {
                    mEmptyShippingsText.setVisibility(View.VISIBLE);
                    mEmptyShippingsText.setText(getString(R.string.STRING_CART_UNAVAILABLE_SHIPPING));
                    mShippingFeesList.setVisibility(View.GONE);
                }
                // The loading state ends whether or not any fees were found.
                hideLoading();
                break;
            default:
                break;
        }

    }

    /**
     * Shows the list and its container, and asks an enclosing product detail fragment to reveal
     * its shipping fee section.
     */
    public void showShippingFeesList() {
        mShippingFeesList.setVisibility(View.VISIBLE);
        mShippingFeesContainer.setVisibility(View.VISIBLE);
        if(getParentFragment() != null && getParentFragment() instanceof  ProductDetailViewFragment) {
            ((ProductDetailViewFragment)getParentFragment()).showShippingFeeSection();
        }
    }

    /**
     * The keys match those read back in onViewCreated and onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("quantity_position", mCurrentQuantityPosition);
        outState.putString("quantity", mCurrentQuantity);
        outState.putParcelable("current_region", mCurrentRegion);
        outState.putParcelable("current_city", mCurrentCity);
        outState.putParcelableArrayList("regions_list", mRegions);
        outState.putParcelableArrayList("cities_list", mCities);
    }

     /**
      * Restores the product, quantity, region and city fields when their keys are present in the
      * bundle.
      */
     @Override
     public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
     super.onViewStateRestored(savedInstanceState);
     if (savedInstanceState != null) {
         if (savedInstanceState.containsKey("product")) {
             Log.i("QUANTITY_ISSUE", " 1");
             mCompleteProduct = savedInstanceState.getParcelable("product");
         }
         if (savedInstanceState.containsKey("quantity")) {
             mCurrentQuantity = savedInstanceState.getString("quantity");
         }
         if (savedInstanceState.containsKey("quantity_position")) {
             mCurrentQuantityPosition = savedInstanceState.getInt("quantity_position");
         }
         if (savedInstanceState.containsKey("current_region")) {
             mCurrentRegion = savedInstanceState.getParcelable("current_region");
         }
         if (savedInstanceState.containsKey("current_city")) {
             mCurrentCity = savedInstanceState.getParcelable("current_city");
         }
     }
     }

    /* Handles server communication errors */
    @Override
    protected boolean onErrorEvent(BaseRequest baseRequest) {

        // Loading ends first, so the overlay does not stay up after a failure.
        hideLoading();

        // Get Bundle from the request
        Bundle bundle = baseRequest.getResponseBundle();

        // Check if it's a generic error; if it is, it is handled by the activity
        if (getBaseActivity().handleErrorResponse(bundle)) {
            // Don't notify user
            return true;
        }
        // Fee failures get specific messages. If geolocation is on and the network is up, the user
        // is told the location could not be fetched and geolocation is turned off. A network
        // error, or any code other than REQUEST_ERROR, shows the no-connection text. REQUEST_ERROR
        // shows the server's detailed message. Errors from other requests go to the activity's
        // generic error.
        if (baseRequest.getEventType() == EventType.CALCULATE_SHIPPING) {

            if (mUseGeolocationCoords && getBaseActivity().isNetworkAvailable()) {
                getBaseActivity().displayInformationMessage(
                        getString(R.string.STRING_CREATE_PRODUCT_SHIPPING_COULDNT_FETCH_LOCATION),
                        true);

                mUseGeolocationCoords = false;
            } else {
                if (baseRequest.getErrorCode().isNetworkError()
                        || ErrorCode.REQUEST_ERROR != baseRequest.getErrorCode()) {

                    getBaseActivity().displayInformationMessage(
                            getResources().getString(R.string.STRING_NO_INTERNET_CONNECTION), true);
                } else {
                    String detailedErrorMsg = bundle.getString("response_error_detailed_message_key");
                    getBaseActivity().displayInformationMessage(detailedErrorMsg, true);
                }

            }

        } else {
            getBaseActivity().showGenericError(bundle);
        }

        // Returning true marks every error as handled by this fragment.
        return true;
    }

    /**
     * Handles a new region choice; the range check rejects positions equal to size and size+1. The
     * first call only clears mFirstTimeRegion. Later calls show loading, select the region at
     * mCurrentRegionPosition, hide the old fees and request that region's cities.
     */
    public void onRegionSelected() {
        if (null != mRegions && mCurrentRegionPosition != mRegions.size() && mCurrentRegionPosition != mRegions.size() + 1) {
            if (!mFirstTimeRegion) {
                showLoading();

                GenericObject region = mRegions.get(mCurrentRegionPosition);
                setRegionViewContent(region.getLabel());
                mCurrentRegion = region;

                fetchCities();
                mShippingFeesList.setVisibility(View.GONE);
                mShippingFeesContainer.setVisibility(View.GONE);
            } else {
                mFirstTimeRegion = false;
            }
        } else {
            // Positions that fail the check end the activity-level loading indicator instead.
            getBaseActivity().hideLoading();
        }
        if (mCurrentRegion != null && mCurrentCity != null && !mUseGeolocationCoords) {
            isBeforeFirstUserSelection();
        }
    }

    /**
     * Follows the same pattern for cities: later calls select the city at mCurrentCityPosition,
     * which recalculates through setCityViewContent, then show loading until the fee response
     * hides it.
     */
    public void onCitySelected() {
        if (null != mCities && mCurrentCityPosition != mCities.size() && mCurrentCityPosition != mCities.size() + 1) {
            if (!mFirstTimeCity) {
                setCityViewContent(mCities.get(mCurrentCityPosition));
                showLoading();
            } else {
                mFirstTimeCity = false;
            }
        } else {
            getBaseActivity().hideLoading();
        }
        // Also recalculates once setup is over, that is, once at least one picker has consumed its
        // first callback.
        if (mCurrentRegion != null && mCurrentCity != null && !mUseGeolocationCoords
                && !isBeforeFirstUserSelection()) {
            calculateShipping(false);
        }
    }

    /**
     * Only the quantity spinner is handled, and its first callback is ignored. Later callbacks
     * store the position and text (position 4 gives quantity "5") and recalculate when region and
     * city are set and geolocation is off.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        int viewID = adapterView.getId();
        switch (viewID) {
            case R.id.quantity_value:
                if (!mFirstTimeQuantity) {
                    showLoading();
                    mCurrentQuantityPosition = position;
                    mCurrentQuantity = mQuantities.get(position);
                    if (mCurrentRegion != null && mCurrentCity != null && !mUseGeolocationCoords) {
                        calculateShipping(false);
                    }
                } else {
                    mFirstTimeQuantity = false;
                }
                break;
        }
    }

    /**
     * True only while all three first-time flags are set, that is, before any picker has consumed
     * its first callback.
     */
    private boolean isBeforeFirstUserSelection() {
        return mFirstTimeCity && mFirstTimeRegion && mFirstTimeQuantity;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
