/*
 * Loads the server-defined edit-address form, fills it with the address passed in the fragment
 * arguments, runs cascading region, city and district pickers, and submits the edited values.
 * onCreateView requests the form description, and its success in onSuccessEvent builds the form
 * through loadForm, which wires the three spinners and requests the region list once. Each level's
 * response rebuilds its spinner and empties the levels below it. Picking a region requests cities,
 * and picking a city requests districts, through the item-selected listeners or the searchable
 * dialogs. The save button sends the form values, with the current selections written over them,
 * and a success closes the screen at once or on the next onResume.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddressCitiesRequest;
import pt.rocket.framework.requests.CustomerAddressDistrictsRequest;
import pt.rocket.framework.requests.CustomerAddressRegionsRequest;
import pt.rocket.framework.requests.CustomerAddressSaveRequest;
import pt.rocket.framework.requests.FormsAddressEditRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.GenericSpinnerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.FormField;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.forms.pojo.DynamicFormItem;
import pt.rocket.view.objects.Address;
import pt.rocket.view.objects.City;
import pt.rocket.view.objects.District;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Region;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Fragment that presents the user with a view to edit an existing address.
 */
public class EditAddressFragment extends BaseFragment {

    /** Position value meaning that nothing is selected. */
    private static final int INITIAL_VALUE = -1;

    /**
     * Form built by loadForm from mEditAddressForm; it stays null until the form response arrives,
     * and the save button does nothing while it is null.
     */
    private DynamicForm mEditAddressDynamicForm;

    /**
     * Form description taken from the first entry of the form response; its field key map also
     * supplies the regions request URL and the districts URL template.
     */
    private Form mEditAddressForm = null;

    /**
     * Address read from the "address" argument; loadForm and each set* method dereference it, so
     * the fragment needs that argument before the form response arrives.
     */
    private Address mAddress;

    /**
     * Index into mRegions of the chosen region, or INITIAL_VALUE when none; it is set from the
     * address's saved region id, from the spinner listener, or from the search dialog.
     */
    private int mCurrentRegionPosition = INITIAL_VALUE;

    /**
     * Region whose id replaces the region value on save and which is handed to the search dialog
     * as its current item.
     */
    private GenericObject mCurrentRegion = null;

    /**
     * Regions behind the region spinner; null until the regions response arrives, and loadForm
     * requests regions only while it is still null.
     */
    private ArrayList<GenericObject> mRegions = null;

    private CustomSpinner mRegionsSpinner = null;

    /**
     * Index into mCities of the chosen city; the region listener resets it to INITIAL_VALUE before
     * each cities request.
     */
    private int mCurrentCityPosition = INITIAL_VALUE;

    /**
     * Index into mDistricts of the chosen district; the city listener resets it to INITIAL_VALUE
     * before each districts request.
     */
    private int mCurrentDistrictPosition = INITIAL_VALUE;

    /**
     * City whose id replaces the city value on save; cleared whenever a new region is chosen.
     */
    private GenericObject mCurrentCity = null;

    /**
     * Cities of the current region; an empty list stands for no region chosen yet.
     */
    private ArrayList<GenericObject> mCities = null;

    private CustomSpinner mCitiesSpinner = null;

    /**
     * District whose id replaces the district value on save; cleared whenever a new city is
     * chosen.
     */
    private GenericObject mCurrentDistrict = null;

    private ArrayList<GenericObject> mDistricts = null;

    private CustomSpinner mDistrictsSpinner = null;

    /**
     * Number of addresses from the arguments, 0 when absent; exactly 1 makes loadForm force both
     * checkboxes to false.
     */
    private int mAddressesCount = 0;

    /**
     * Set when a save succeeds while the UI cannot navigate; onResume then closes the screen and
     * clears it.
     */
    private boolean mSuccessfullyEditAddress = false;

    /**
     * Public constructor.
     */
    public EditAddressFragment() {
        super(R.string.STRING_EDIT_ADDRESS, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.EDIT_ADDRESS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time later sent with the timing event once the region list is shown, so the
        // measured span runs from fragment creation to regions loaded.
        mBeginRequestMillis = System.currentTimeMillis();
        Bundle args = getArguments();
        // Without arguments mAddress stays null and mAddressesCount stays 0.
        if (null != args) {
            mAddress = (Address) args.getParcelable("address");
            mAddressesCount = args.getInt("address_count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.add_new_address_fragment_layout, container, false);

        final Button saveButton = (Button) view.findViewById(R.id.add_new_address_save_button);
        // The label is shown upper-cased, using the default locale that toUpperCase applies.
        String buttonText = saveButton.getText().toString().toUpperCase();
        saveButton.setText(buttonText);
        saveButton.setOnClickListener(mOnClickListener);

        // Loading stays visible until a response handler hides it; this form request starts the
        // chain, and its success leads to loadForm.
        getBaseActivity().showLoading(true, false);
        RequestManager.newRequest(new FormsAddressEditRequest()).setCallback(mResponseCallback)
                .execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A save that completed while the fragment was not active closes the screen now
        if (mSuccessfullyEditAddress) {
            // Posting the back press runs it on a later pass of the main-thread queue, after
            // onResume has returned, instead of inside the lifecycle callback.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    getBaseActivity().onBackPressed();
                }
            });
        }
        // Cleared on every resume so that a later resume does not close the screen a second time.
        mSuccessfullyEditAddress = false;

        Bundle bundleTracking = new Bundle();
        getResources();
        bundleTracking.putString("screen_name", "Settings Edit Address");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.EDIT_ADDRESS, bundleTracking);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the fragment as closing, so a save success arriving after the state has been saved
        // sets mSuccessfullyEditAddress instead of calling onBackPressed.
        mIsClosing = true;
        super.onSaveInstanceState(outState);

    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // submit data
            switch (v.getId()) {
                case R.id.add_new_address_save_button:
                    // A click that comes before the form has loaded is ignored.
                    if (null == mEditAddressDynamicForm) {
                        break;
                    }

                    // Old field errors are cleared before resubmitting; new ones come back through
                    // onErrorEvent.
                    mEditAddressDynamicForm.clearFormErrors();
                    getBaseActivity().hideSoftKeyboard();
                    getBaseActivity().showLoading(false);

                    // Form values, with region, city and district replaced by the current
                    // selections, go under "form_data"; the reply comes back to onSuccessEvent or
                    // onErrorEvent as EDIT_ADDRESS_EVENT.
                    ContentValues data = createContentValues(mEditAddressDynamicForm);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("form_data", data);
                    RequestManager.newRequest(new CustomerAddressSaveRequest())
                            .setParameters(bundle)
                            .setCallback(mResponseCallback)
                            .execute();

                    break;
            }
        }

    };

    /**
     * Forces every form view that gains or loses focus to VISIBLE.
     */
    final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View focusedView, boolean isFocused) {
            focusedView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Builds the form from mEditAddressForm and places it in the layout; it uses getView(), so it
     * must run after onCreateView. On the first run mRegions, mCities and mDistricts are null, so
     * all three spinners come up disabled, and the regions request sent here rebuilds them when it
     * answers.
     */
    private void loadForm() {
        mEditAddressDynamicForm = FormFactory.getSingleton().createForm(6,
                getActivity(), mEditAddressForm);
        mEditAddressDynamicForm.setOnFocusChangeListener(mOnFocusChangeListener);

        // An empty or "0" dial code is replaced with the app's country code before the address
        // keys are copied into the form.
        if (mAddress.getDialCode().isEmpty() || mAddress.getDialCode().equals("0")) {
            mAddress.setDialCode(CustomApplication.INSTANCE.getCountry().getCountryCode());
        }
        boolean isDefaultAddress = false;
        boolean isSellingAddress = false;

        // With a single address both checkboxes are forced to false; otherwise the form sets them
        // from the filled values.
        if (mAddressesCount == 1) {
            /*
             * this is the only address, so both checkboxes are set to false.
             */
            mEditAddressDynamicForm.fillItemsWithValues(mAddress
                    .getKeys());
            mEditAddressDynamicForm.setCheckboxesValues(isDefaultAddress, isSellingAddress);
        } else {
            /*
             * fill the values and let the form set the checkboxes state.
             */
            mEditAddressDynamicForm
                    .fillItemsWithValues(mAddress
                            .getKeys());
            mEditAddressDynamicForm.setCheckboxesState();
        }

        LinearLayout linearLayout = (LinearLayout) getView().findViewById(
                R.id.add_new_address_form_container);

        // The spinners are wired after fillItemsWithValues, and each set* method looks up the
        // saved id in mAddress's keys to preselect its item.
        setRegions(mEditAddressDynamicForm, mRegions);
        setCities(mEditAddressDynamicForm, mCities);
        setDistricts(mEditAddressDynamicForm, mDistricts);

        // Regions are requested only while none are loaded; the URL is the region field's
        // "api_call" data call, sent as a full path.
        if (null == mRegions) {
            String url = mEditAddressForm
                    .getFieldKeyMap().get(
                    "fk_customer_address_region").getDataCalls().get("api_call");
            Bundle regionsRequestParams = new Bundle();
            regionsRequestParams.putString("url", url);
            regionsRequestParams.putBoolean("use_full_path", true);
            RequestManager.newRequest(new CustomerAddressRegionsRequest())
                    .setParameters(regionsRequestParams).setCallback(mResponseCallback).execute();
        }

        // Clearing the container first keeps a rebuilt form from being stacked under an old one;
        // an IllegalArgumentException here is only printed.
        try {
            linearLayout.removeAllViews();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        linearLayout.addView(mEditAddressDynamicForm.getContainer());
    }

    /**
     * Maps a search dialog's chosen item back to its list index by case-insensitive id and moves
     * the matching spinner there. When that position differs from the spinner's current one,
     * Android calls the spinner's OnItemSelectedListener, which records the item and, for regions
     * and cities, loads the next level. If no id matches, the stored position keeps its previous
     * value and the spinner is set to it.
     */
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType dialogType, Object selectedItem,
                int selectedPosition) {

            if (DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE == dialogType) {

                GenericObject genericObject = (GenericObject) selectedItem;
                for (int index = 0; index < mRegions.size(); index++) {
                    if (mRegions.get(index).getId()
                            .equalsIgnoreCase(genericObject.getId())) {
                        mCurrentRegionPosition = index;
                        break;
                    }
                }
                mRegionsSpinner.setSelection(mCurrentRegionPosition);

            } else if (DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE == dialogType) {

                GenericObject genericObject = (GenericObject) selectedItem;

                for (int index = 0; index < mCities.size(); index++) {
                    if (mCities.get(index).getId()
                            .equalsIgnoreCase(genericObject.getId())) {
                        mCurrentCityPosition = index;
                        break;
                    }
                }
                mCitiesSpinner.setSelection(mCurrentCityPosition);

            } else if (DialogGenericFragment.DialogType.DIALOG_DISTRICT == dialogType) {

                GenericObject genericObject = (GenericObject) selectedItem;

                for (int index = 0; index < mDistricts.size(); index++) {
                    if (mDistricts.get(index).getId()
                            .equalsIgnoreCase(genericObject.getId())) {
                        mCurrentDistrictPosition = index;
                        break;
                    }
                }
                mDistrictsSpinner.setSelection(mCurrentDistrictPosition);
            }
        }

    };

    /**
     * Wires the region spinner and its search overlay for the given list. Null or empty lists
     * leave the spinner disabled at 0. A single region is chosen automatically and locked. With
     * several regions the saved region is preselected or the spinner is set to position
     * regions.size(). For example, regions [A, B, C] and a saved id equal to B's give position 1,
     * and mCurrentRegion becomes B.
     */
    private void setRegions(DynamicForm dynamicForm, final ArrayList<GenericObject> regions) {

        DynamicFormItem item = dynamicForm
                .getItemByKey("fk_customer_address_region");
        if (null != item) {
            ViewGroup itemContainer = (ViewGroup) item.getControl();
            mRegionsSpinner = (CustomSpinner) itemContainer
                    .findViewById(R.id.form_spinner_value);
            // The overlay view over the spinner opens a searchable dialog instead of the plain
            // spinner list.
            final View glossView = itemContainer.findViewById(R.id.form_spinner_view);
            glossView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The dialog only opens when a list exists and the UI is active; it receives a
                    // shallow copy made by ArrayList.clone, so changes to the dialog's list do not
                    // alter the list behind the spinner.
                    if (null != regions && isFragmentUIActive()) {
                        @SuppressWarnings("unchecked")
                        final ArrayList<GenericObject> clone = (ArrayList<GenericObject>) regions
                                .clone();

                        mDialog = DialogGenericFragment
                                .newInstance(
                                        getResources()
                                                .getString(
                                                        R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_POPUP_TITLE),
                                        null,
                                        null,
                                        R.layout.dialog_layout_wihout_buttons,
                                        clone,
                                        mGenericDialogListener,
                                        1,
                                        DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE,
                                        mCurrentRegion,
                                        null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });

            final GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(getBaseActivity(),
                    getResources().getString(
                            R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_HINT), regions);
            
            mRegionsSpinner.setAdapter(adapter);
            
            // With no regions the spinner shows position 0 and is disabled.
            if (null == regions || regions.isEmpty()) {
                // set disabled
                mRegionsSpinner.setSelection(0);
                mRegionsSpinner.setEnabled(false);
            } else {

                // "-1" stands for no saved region; a saved id that matches none of the regions
                // leaves mCurrentRegionPosition unchanged.
                final String id; 
                if (null != mAddress.getKeys() && null != mAddress.getKeys().get("fk_customer_address_region")) {
                    id = mAddress.getKeys().get("fk_customer_address_region");
                } else {
                    id = "-1";
                }

                if (!"-1".equalsIgnoreCase(id)) {
                    for (int i = 0; i < regions.size(); i++) {
                        if (id.equalsIgnoreCase(regions.get(i).getId())) {
                            mCurrentRegionPosition = i;
                            break;
                        }
                    }
                } else {
                    mRegionsSpinner.setSelection(regions.size());
                }

                // enable and select if necessary
                mRegionsSpinner.setEnabled(true);
                // With more than one region the user chooses: the saved or earlier choice is shown
                // if known, otherwise position regions.size(), and the overlay is made visible so
                // that the search dialog can open.
                if (1 < regions.size()) {

                    if (INITIAL_VALUE != mCurrentRegionPosition) {
                        mRegionsSpinner.setSelection(mCurrentRegionPosition);
                        mCurrentRegion = regions.get(mCurrentRegionPosition);
                    } else {
                        mRegionsSpinner.setSelection(regions.size());
                    }

                    mRegionsSpinner.setEnabled(true);
                    mRegionsSpinner.setClickable(true);
                    mRegionsSpinner.setOnItemSelectedListener(mOnRegionsSelectedListener);
                    glossView.setVisibility(View.VISIBLE);
                } else if (1 == regions.size()) {
                    // select it
                    mCurrentRegionPosition = 0;
                    mCurrentRegion = regions.get(0);
                    mRegionsSpinner.setSelection(0);
                    mRegionsSpinner.setEnabled(false);
                    mRegionsSpinner.setClickable(false);
                    mRegionsSpinner.setOnItemSelectedListener(mOnRegionsSelectedListener);
                }
            }
        }
    }

    /**
     * Same flow as setRegions for the city field. It receives null on the first load, an empty
     * list after regions arrive, and the fetched cities after a region is picked. The saved city
     * id is read from mAddress again on each call, so when the cities of the saved region arrive,
     * the saved city is preselected.
     */
    private void setCities(DynamicForm dynamicForm, final ArrayList<GenericObject> cities) {

        DynamicFormItem item = dynamicForm.getItemByKey("fk_customer_address_city");
        if (null != item) {
            ViewGroup itemContainer = (ViewGroup) item.getControl();
            mCitiesSpinner = (CustomSpinner) itemContainer
                    .findViewById(R.id.form_spinner_value);
            final View glossView = itemContainer.findViewById(R.id.form_spinner_view);

            glossView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the city search dialog with a shallow copy of the list, and only when
                    // the UI is active.
                    if (null != cities && isFragmentUIActive()) {
                        @SuppressWarnings("unchecked")
                        final ArrayList<GenericObject> clone = (ArrayList<GenericObject>) cities
                                .clone();

                        mDialog = DialogGenericFragment
                                .newInstance(
                                        getResources()
                                                .getString(
                                                        R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_POPUP_TITLE),
                                        null,
                                        null,
                                        R.layout.dialog_layout_wihout_buttons,
                                        clone,
                                        mGenericDialogListener,
                                        1,
                                        DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE,
                                        mCurrentCity,
                                        null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });

            final GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(getBaseActivity(),
                    getResources()
                            .getString(R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_HINT), cities);

            mCitiesSpinner.setAdapter(adapter);

            // With no cities the spinner shows position 0 and is disabled; this is its state until
            // a region has been chosen.
            if (null == cities || cities.isEmpty()) {
                // set disabled
                mCitiesSpinner.setSelection(0);
                mCitiesSpinner.setEnabled(false);
            } else {

                final String id; 
                if (null != mAddress.getKeys() && null != mAddress.getKeys().get("fk_customer_address_city")) {
                    id = mAddress.getKeys().get("fk_customer_address_city");
                } else {
                    id = "-1";
                }

                // "-1" stands for no saved city; an unmatched id leaves mCurrentCityPosition
                // unchanged.
                if (!"-1".equalsIgnoreCase(id)) {
                    for (int i = 0; i < cities.size(); i++) {
                        if (id.equalsIgnoreCase(cities.get(i).getId())) {
                            mCurrentCityPosition = i;
                            break;
                        }
                    }
                } else {
                    mCitiesSpinner.setSelection(cities.size());
                }

                mCitiesSpinner.setSelection(cities.size());
                mCitiesSpinner.setEnabled(true);
                // With more than one city the saved or earlier choice is shown if known, and the
                // listener is attached so that a choice loads districts.
                if (1 < cities.size()) {

                    if (INITIAL_VALUE != mCurrentCityPosition) {
                        mCitiesSpinner.setSelection(mCurrentCityPosition);
                        mCurrentCity = cities.get(mCurrentCityPosition);
                    } else {
                        mCitiesSpinner.setSelection(cities.size());
                    }

                    mCitiesSpinner.setEnabled(true);
                    mCitiesSpinner.setClickable(true);
                    mCitiesSpinner.setOnItemSelectedListener(mOnCitiesSelectedListener);
                    glossView.setVisibility(View.VISIBLE);
                } else if (1 == cities.size()) {
                    // select it
                    mCurrentCityPosition = 0;
                    mCurrentCity = cities.get(0);
                    mCitiesSpinner.setSelection(0);
                    mCitiesSpinner.setEnabled(false);
                    mCitiesSpinner.setClickable(false);
                    mCitiesSpinner.setOnItemSelectedListener(mOnCitiesSelectedListener);
                }
            }
        }
    }

    /**
     * Same flow as setCities for the district field, keyed by "fk_customer_address_district". The
     * dialog here receives the districts list itself rather than a copy, and its guard checks
     * mCities instead of the districts list.
     */
    private void setDistricts(DynamicForm dynamicForm, final ArrayList<GenericObject> districts) {

        DynamicFormItem item = dynamicForm.getItemByKey("fk_customer_address_district");
        if (null != item) {
            ViewGroup itemContainer = (ViewGroup) item.getControl();
            mDistrictsSpinner = (CustomSpinner) itemContainer
                    .findViewById(R.id.form_spinner_value);
            final View glossView = itemContainer.findViewById(R.id.form_spinner_view);

            glossView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (null != mCities && isFragmentUIActive()) {

                        mDialog = DialogGenericFragment
                                .newInstance(
                                        getResources()
                                                .getString(
                                                        R.string.STRING_SHIPPING_FEE_CALCULATION_DISTRICT_POPUP_TITLE),
                                        null,
                                        null,
                                        R.layout.dialog_layout_wihout_buttons,
                                        districts,
                                        mGenericDialogListener,
                                        1,
                                        DialogGenericFragment.DialogType.DIALOG_DISTRICT,
                                        mCurrentDistrict,
                                        null);

                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });

            final GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(getBaseActivity(),
                    getResources().getString(
                            R.string.STRING_SHIPPING_FEE_CALCULATION_DISTRICT_HINT), districts);
            mDistrictsSpinner.setAdapter(adapter);

            // With no districts the spinner shows position 0 and is disabled until a city is
            // chosen.
            if (null == districts || districts.isEmpty()) {
                // set disabled
                mDistrictsSpinner.setSelection(0);
                mDistrictsSpinner.setEnabled(false);
            } else {
                
                final String id; 
                if (null != mAddress.getKeys() && null != mAddress.getKeys().get("fk_customer_address_district")) {
                    id = mAddress.getKeys().get("fk_customer_address_district");
                } else {
                    id = "-1";
                }

                // "-1" stands for no saved district; an unmatched id leaves
                // mCurrentDistrictPosition unchanged.
                if (!"-1".equalsIgnoreCase(id)) {
                    for (int i = 0; i < districts.size(); i++) {
                        if (id.equalsIgnoreCase(districts.get(i).getId())) {
                            mCurrentDistrictPosition = i;
                            break;
                        }
                    }
                } else {
                    mDistrictsSpinner.setSelection(districts.size());
                }

                mDistrictsSpinner.setSelection(districts.size());
                mDistrictsSpinner.setEnabled(true);
                // With more than one district the saved or earlier choice is shown if known, and
                // the listener records later choices.
                if (1 < districts.size()) {

                    if (INITIAL_VALUE != mCurrentDistrictPosition) {
                        mDistrictsSpinner.setSelection(mCurrentDistrictPosition);
                        mCurrentDistrict = districts.get(mCurrentDistrictPosition);
                    } else {
                        mDistrictsSpinner.setSelection(districts.size());
                    }

                    mDistrictsSpinner.setEnabled(true);
                    mDistrictsSpinner.setClickable(true);
                    mDistrictsSpinner.setOnItemSelectedListener(mOnDistrictsSelectedListener);
                    glossView.setVisibility(View.VISIBLE);
                } else if (1 == districts.size()) {
                    // select it
                    mCurrentDistrictPosition = 0;
                    mCurrentDistrict = districts.get(0);
                    mDistrictsSpinner.setSelection(0);
                    mDistrictsSpinner.setEnabled(false);
                    mDistrictsSpinner.setClickable(false);
                }
            }
        }
    }

    /**
     * Records a chosen region and requests its cities. Positions equal to the list size or one
     * past it are not real regions and only hide loading; with three regions, positions 3 and 4
     * end here. The cities request goes out only when the form has a city field.
     */
    final AdapterView.OnItemSelectedListener mOnRegionsSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(final AdapterView<?> parent, View view, int position,
                long id) {
            if (null != parent) {
                parent.setSelected(false);
            }

            if (null == mRegions || position == mRegions.size()
                    || position == mRegions.size() + 1) {
                getBaseActivity().hideLoading();
                return;
            }

            GenericObject region = mRegions.get(position);
            if (null != region) {

                mCurrentRegionPosition = position;
                mCurrentRegion = region;

                FormField formField = mEditAddressForm.getFieldKeyMap().get(
                        "fk_customer_address_city");
                if (null != formField) {
                    Bundle bundle = new Bundle();
                    // The region id is sent under "region" rather than as a URL from the form's
                    // data calls.
                    bundle.putString("region", region.getId());
                    bundle.putBoolean("use_full_path", true);

                    getBaseActivity().showLoading(false);

                    // The old city is cleared before the request, so a city from the previous
                    // region is not written into the saved values.
                    mCurrentCity = null;
                    mCurrentCityPosition = INITIAL_VALUE;
                    RequestManager.newRequest(new CustomerAddressCitiesRequest())
                            .setParameters(bundle).setCallback(mResponseCallback).execute();
                } else {
                    getBaseActivity().hideLoading();
                }
            } else {
                getBaseActivity().hideLoading();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Records a chosen city and requests its districts. The districts URL comes from the district
     * field's "api_call" template, where the literal text "fk_customer_address_city" is replaced
     * by the city id. A template segment ".../fk_customer_address_city" with city id "12"
     * therefore becomes ".../12".
     */
    final AdapterView.OnItemSelectedListener mOnCitiesSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(final AdapterView<?> parent, View view, int position,
                long id) {
            if (null != parent) {
                parent.setSelected(false);
            }

            if (null == mCities || position == mCities.size()
                    || position == mCities.size() + 1) {
                getBaseActivity().hideLoading();
                return;
            }

            GenericObject city = mCities.get(position);
            if (null != city) {

                mCurrentCityPosition = position;
                mCurrentCity = city;

                FormField formField = mEditAddressForm.getFieldKeyMap().get(
                        "fk_customer_address_district");
                if (null != formField) {
                    String districtsURL = formField.getDataCalls().get("api_call");
                    districtsURL = districtsURL.replace("fk_customer_address_city",
                            city.getId());
                    Bundle bundle = new Bundle();
                    bundle.putString("url", districtsURL);
                    bundle.putBoolean("use_full_path", true);

                    getBaseActivity().showLoading(false);

                    // The old district is cleared before the request, so a district from the
                    // previous city is not saved.
                    mCurrentDistrict = null;
                    mCurrentDistrictPosition = INITIAL_VALUE;
                    RequestManager.newRequest(new CustomerAddressDistrictsRequest())
                            .setParameters(bundle).setCallback(mResponseCallback).execute();
                } else {
                    getBaseActivity().hideLoading();
                }
            } else {
                getBaseActivity().hideLoading();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Only records the chosen district; no further request follows, so the loading indicator is
     * left alone. Positions at or one past the list end are ignored.
     */
    final AdapterView.OnItemSelectedListener mOnDistrictsSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(final AdapterView<?> parent, View view, int position,
                long id) {
            if (null != parent) {
                parent.setSelected(false);
            }

            if (null == mDistricts || position == mDistricts.size()
                    || position == mDistricts.size() + 1) {
                return;
            }

            GenericObject district = mDistricts.get(position);
            if (null != district) {
                mCurrentDistrictPosition = position;
                mCurrentDistrict = district;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Collects the form data, replacing region, city and district values with the current
     * selections.
     * 
     * @param dynamicForm
     *            The {@link DynamicForm} representing the form.
     * @return The original form data updated with the user input values.
     */
    private ContentValues createContentValues(DynamicForm dynamicForm) {
        ContentValues values = dynamicForm.save();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();

            if (null != mCurrentRegion && key.contains("fk_customer_address_region")) {
                values.put(key, mCurrentRegion.getId());
            } else if (null != mCurrentCity && key.contains("fk_customer_address_city")) {
                values.put(key, mCurrentCity.getId());
            } else if (null != mCurrentDistrict
                    && key.contains("fk_customer_address_district")) {
                values.put(key, mCurrentDistrict.getId());
            }
        }

        return values;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        // Each response handler rebuilds the spinners for its level and hides the loading that the
        // matching request showed.
        switch (request.getEventType()) {

        case GET_EDIT_ADDRESS_FORM_EVENT:
            // An empty form response leaves mEditAddressForm null, and no form is built.
            mEditAddressForm = null;
            ArrayList<Form> forms = ((FormsAddressEditRequest) request).getResponse();

            if (!forms.isEmpty()) {
                mEditAddressForm = forms.get(0);
            }

            if (null != mEditAddressForm) {
                loadForm(); // Load the form
            }
            break;
        case GET_REGIONS_EVENT:
            Log.d(TAG, "RECEIVED GET_REGIONS_EVENT");
            ArrayList<Region> regions = ((CustomerAddressRegionsRequest) request).getResponse();

            // Regions are turned into id and name pairs for the spinner adapter.
            mRegions = new ArrayList<GenericObject>();
            for (Region region : regions) {
                mRegions.add(new GenericObject(region.getId(), region.getName()));
            }

            setRegions(mEditAddressDynamicForm, mRegions);

            // Cities and districts are reset to empty lists, so their spinners show disabled until
            // a region selection loads them.
            mCities = new ArrayList<GenericObject>();
            setCities(mEditAddressDynamicForm, mCities);

            mDistricts = new ArrayList<GenericObject>();
            setDistricts(mEditAddressDynamicForm, mDistricts);

            Bundle bundle = new Bundle();

            getResources();
            bundle.putString("screen_name",
                    "EditAddress");
            bundle.putLong("begin_time", mBeginRequestMillis);
            // Timing event spanning from mBeginRequestMillis, set in onCreate, to the region list
            // being shown.
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.EDIT_ADDRESS, bundle);
            getBaseActivity().hideLoading();
            break;

        case GET_CITIES_EVENT:
            ArrayList<City> cities = ((CustomerAddressCitiesRequest) request).getResponse();

            // A null city list gives an empty, disabled city spinner.
            mCities = new ArrayList<GenericObject>();

            if (cities != null) {
                for (City city : cities) {
                    mCities.add(new GenericObject(city.getId(), city.getName()));
                }
            }

            setCities(mEditAddressDynamicForm, mCities);

            // Districts belong to the previous city, so they are emptied whenever new cities
            // arrive.
            mDistricts = new ArrayList<GenericObject>();
            setDistricts(mEditAddressDynamicForm, mDistricts);
            getBaseActivity().hideLoading();
            break;

        case GET_DISTRICTS_EVENT:
            ArrayList<District> districts = ((CustomerAddressDistrictsRequest) request)
                    .getResponse();

            mDistricts = new ArrayList<GenericObject>();

            // A null district list gives an empty, disabled district spinner.
            if (districts != null) {
                for (District district : districts) {
                    mDistricts.add(new GenericObject(district.getId(), district.getName()));
                }
            }

            setDistricts(mEditAddressDynamicForm, mDistricts);
            getBaseActivity().hideLoading();
            break;

        case EDIT_ADDRESS_EVENT:
            // The screen closes at once only when the UI is active and not closing; otherwise the
            // flag defers it to onResume.
            if (isFragmentUIActive() && !mIsClosing) {
                getBaseActivity().onBackPressed();
            } else {
                mSuccessfullyEditAddress = true;
            }

            // Tracking
            trackingEditAddress();
            break;
        default:
            break;
        }

    }

    /**
     * The base activity's generic handling runs first, and only when it declines does this method
     * hide loading and handle the error by event type. It returns true in every case.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected boolean onErrorEvent(BaseRequest request) {

        Bundle bundle = request.getResponseBundle();
        // First we check for a generic error and display it
        if (!getBaseActivity().handleErrorResponse(bundle)) {

            getBaseActivity().hideLoading();

            switch (request.getEventType()) {
            case EDIT_ADDRESS_EVENT:

                // Field errors come back keyed by field and are shown on the matching form items.
                HashMap<String, List<String>> fieldErrorMessages = (HashMap<String, List<String>>) bundle
                        .getSerializable("responseerrormessagewithids");

                if (null != fieldErrorMessages) {
                    mEditAddressDynamicForm.setFormErrors(fieldErrorMessages);
                }

                getBaseActivity().displayInformationMessage(
                        getResources().getString(R.string.STRING_SAVE_ADDRESS_ERROR), true);

                // error tracking
                Bundle trackingInfo = new Bundle();
                getResources();
                trackingInfo.putString("category",
                        "MyAccount");

                // The label joins every error field key, each followed by ';'; keys "city" and
                // "phone" give "city;phone;" in the HashMap's key order, and no field errors give
                // an empty label.
                StringBuilder label = new StringBuilder();

                if (fieldErrorMessages != null) {
                    final Set<String> keySet = fieldErrorMessages.keySet();
                    for (String key : keySet) {
                        label.append(key);
                        label.append(';');
                    }
                }

                trackingInfo.putString("label", label.toString());
                // One failure event is sent per default flag set on the address, reusing the same
                // bundle with "action" overwritten. An address that is default for billing and
                // delivery sends two events.
                if (mAddress.isDefaultBilling()) {
                    getResources();
                    trackingInfo.putString("action",
                            "BillingAddress");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_ADDRESS_FAILED,
                            trackingInfo);
                }
                if (mAddress.isDefaultDeliveryOrShipping()) {
                    getResources();
                    trackingInfo.putString("action",
                            "DeliveryAddress");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_ADDRESS_FAILED,
                            trackingInfo);
                }
                if (mAddress.isDefaultSelling()) {
                    getResources();
                    trackingInfo.putString("action",
                            "AddressInfo");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_ADDRESS_FAILED,
                            trackingInfo);
                }

                break;

            // Errors from the form, region, city and district requests are shown from the response
            // bundle.
            default:
                // Everything else we will take the error message that the
                // service returned
                getBaseActivity().showGenericError(bundle);
                break;
            }
        }

        return true;
    }

    /**
     * Tracking the event of "Edit Address"
     * 
     */

    private static void trackingEditAddress() {
        Bundle trackingInfo = new Bundle();
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.EDIT_ADDRESS, trackingInfo);
    }
}
