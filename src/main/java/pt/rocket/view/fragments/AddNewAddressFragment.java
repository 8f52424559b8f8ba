/*
 * Drives the screen that creates a new customer address: it fetches a form description from the
 * server, builds the form views from it, and fills three cascading spinners for region, city and
 * district from further requests. Picking a region requests that region's cities, and each cities
 * reply empties the district list; picking a city requests its districts, so each level is loaded
 * only after its parent is chosen. The chosen objects and their spinner indexes live in fields
 * shared by the listeners, the set* builders and createContentValues, which writes the chosen ids
 * into the values sent to the server. Saving sends a create request, then reloads the customer's
 * address list and either goes back or opens the first checkout step. Typed values and spinner
 * indexes survive a saved instance state through onSaveInstanceState and resetValuesAfterRotation.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddressCitiesRequest;
import pt.rocket.framework.requests.CustomerAddressCreateRequest;
import pt.rocket.framework.requests.CustomerAddressDistrictsRequest;
import pt.rocket.framework.requests.CustomerAddressListRequest;
import pt.rocket.framework.requests.CustomerAddressRegionsRequest;
import pt.rocket.framework.requests.FormsAddressCreateRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.GenericSpinnerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.DialogGenericFragment.DialogType;
import pt.rocket.view.components.DialogGenericFragment.GenericDialogListener;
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
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Every request issued here is given the same mResponseCallback, and onSuccessEvent and
 * onErrorEvent tell the replies apart by event type rather than by request object.
 */
public class AddNewAddressFragment extends BaseFragment {

    /**
     * Form items of the three cascading fields, looked up again by key each time setDistricts,
     * setCities or setRegions runs, so they point at the items of the current form; null when the
     * form has no such key.
     */
    DynamicFormItem mDistrictDynamicFormItem;
    DynamicFormItem mCityDynamicFormItem;
    DynamicFormItem mRegionDynamicFormItem;

    /**
     * Handed to the dynamic form in loadForm; a focus change in either direction makes the view
     * visible.
     */
    final OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Built by loadForm from mCreateAddressForm and null until the form reply arrives, which is
     * why the save click and onSaveInstanceState test it before use.
     */
    private DynamicForm mCreateAddressDynamicForm;
    /**
     * Kept from onCreateView because the form it describes does not exist yet; loadForm reads it
     * once the form has been built.
     */
    private Bundle mSavedInstanceState;
    /**
     * First form of the form reply; loadForm and the listeners read the cascading fields' data
     * calls from its key map.
     */
    private Form mCreateAddressForm = null;
    private final OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.add_new_address_save_button:
                // Starts empty, so a click before the form exists still sends a create request,
                // just without field values.
                ContentValues values = new ContentValues();
                if (mCreateAddressDynamicForm != null) {
                    mCreateAddressDynamicForm.clearFormErrors();
                    // Old field errors are cleared first so only errors from the coming reply are
                    // shown; createContentValues then swaps in the ids of the chosen region, city
                    // and district.
                    values = createContentValues(mCreateAddressDynamicForm);
                }
                // Loading is hidden again when the address list returns or in onErrorEvent.
                getBaseActivity().hideSoftKeyboard();
                getBaseActivity().showLoading(false);

                // The values travel as a Parcelable under the key form_data.
                Bundle formData = new Bundle();
                formData.putParcelable("form_data", values);
                RequestManager.newRequest(new CustomerAddressCreateRequest()).setParameters(formData).setCallback(mResponseCallback).execute();

                break;
            default:
                break;
            }
        }
    };

    /**
     * Index of the chosen region in mRegions, or -1 when none; restored from saved state and used
     * by setRegions to reselect that region when the list is bound.
     */
    private int mCurrentRegionPosition = -1;
    /**
     * Chosen region; its id replaces the region value in createContentValues and it marks the
     * current item in the region dialog.
     */
    private GenericObject mCurrentRegion = null;
    /**
     * Region from the launch arguments; setRegions matches it by id once and then clears it, so
     * later region loads keep the user's choice.
     */
    private GenericObject mDefaultRegion = null;
    /**
     * True when opened from checkout; it only decides the addressCorrect value that is tracked.
     */
    private boolean mFromCheckout;
    /**
     * Region list from the regions reply, null until it arrives; loadForm reads null as a sign
     * that regions must still be requested.
     */
    private ArrayList<GenericObject> mRegions = null;
    private CustomSpinner mRegionsSpinner = null;
    /**
     * Index of the chosen city, or -1 when none; reset when a new region is picked unless a
     * restored index is waiting.
     */
    private int mCurrentCityPosition = -1;
    private GenericObject mCurrentCity = null;
    /**
     * Set by resetValuesAfterRotation so the next region selection keeps the restored city index
     * instead of clearing it; that selection clears the flag again.
     */
    private boolean mPreviouslyChosenCity = false;
    /**
     * Set when the address list returns while the UI is inactive or closing; onResume then leaves
     * the screen.
     */
    private boolean mSuccessfullySavedAddress = false;
    /**
     * When true, a saved address leads on to checkout step one instead of going back.
     */
    private boolean mFromCheckoutStepOne = false;
    /**
     * Passed together with mIsSellingAddress to setCheckboxesValues when the form is built.
     */
    private boolean mHasAddresses;
    private boolean mIsSellingAddress;
    /**
     * Runs when a region spinner item is selected, whether by the user, by setSelection in
     * setRegions or through the region dialog; a real region clears the city state and requests
     * that region's cities.
     */
    final OnItemSelectedListener mOnRegionsSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

            if (parent != null) {
                parent.setSelected(false);
            }
            // Positions past the list belong to the spinner hint
            if (null == mRegions || position == mRegions.size() || position == (mRegions.size() + 1)) {
                return;
            }
            // A real region has been picked, so the field is no longer flagged as mandatory.
            if (null != mRegionDynamicFormItem) {
                mRegionDynamicFormItem.setMandatory(false);
            }
            final GenericObject regionObject = mRegions.get(position);

            if (regionObject != null) {

                mCurrentRegionPosition = position;
                mCurrentRegion = regionObject;

                // Cities are requested only when the form has a city field; without one the region
                // is stored and nothing else happens.
                FormField currentField = mCreateAddressForm.getFieldKeyMap().get("fk_customer_address_city");

                if (currentField != null) {
                    Bundle formData = new Bundle();
                    // Unlike districts, cities are fetched by region id, not by a URL taken from
                    // the form's data calls.
                    formData.putString("region", regionObject.getId());
                    formData.putBoolean("use_full_path", true);
                    getBaseActivity().showLoading(false);
                    // The old city does not belong to the new region, so it is dropped; its index
                    // survives only when mPreviouslyChosenCity says a restored index is waiting,
                    // and that flag is spent here.
                    mCurrentCity = null;
                    Log.i("INDEXES", " RESETTING CITY");
                    if (!mPreviouslyChosenCity) {
                        mCurrentCityPosition = -1;
                    } else {
                        mPreviouslyChosenCity = false;
                    }

                    // The reply is handled under GET_CITIES_EVENT, which also empties the district
                    // list.
                    RequestManager.newRequest(new CustomerAddressCitiesRequest()).setParameters(formData).setCallback(mResponseCallback).execute();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * City from the launch arguments; consumed once by setCities, in the same way as
     * mDefaultRegion.
     */
    private GenericObject mDefaultCity = null;
    /**
     * City list of the current region; replaced by an empty list whenever regions are loaded.
     */
    private ArrayList<GenericObject> mCities = null;
    private CustomSpinner mCitiesSpinner = null;
    /**
     * Index of the chosen district, or -1 when none; reset whenever a new city is picked.
     */
    private int mCurrentDistrictPosition = -1;
    /**
     * Receives the item picked in a searchable dialog and moves the matching spinner to it, so the
     * spinner's selection listener handles it like a normal pick.
     */
    private final GenericDialogListener mGenericDialogListener = new GenericDialogListener() {
        @Override
        public void onDialogItemSelected(final DialogType type, final Object item, final int position) {
            if (DialogType.DIALOG_REGION_SEARCHABLE == type) {
                final GenericObject obj = (GenericObject) item;
                // Matches by id ignoring case; if no id matches, the previous index stays and the
                // spinner is set to it again. Example: a picked region whose id equals that of
                // mRegions entry 3 sets mCurrentRegionPosition to 3.
                for (int i = 0; i < mRegions.size(); i++) {
                    final GenericObject listObj = mRegions.get(i);
                    if (listObj.getId().equalsIgnoreCase(obj.getId())) {
                        mCurrentRegionPosition = i;
                        break;
                    }
                }
                mRegionsSpinner.setSelection(mCurrentRegionPosition);
            } else if (DialogType.DIALOG_CITY_SEARCHABLE == type) {
                final GenericObject obj = (GenericObject) item;
                for (int i = 0; i < mCities.size(); i++) {
                    final GenericObject listObj = mCities.get(i);
                    if (listObj.getId().equalsIgnoreCase(obj.getId())) {
                        mCurrentCityPosition = i;
                        break;
                    }
                }
                mCitiesSpinner.setSelection(mCurrentCityPosition);
            } else if (DialogType.DIALOG_DISTRICT == type) {
                // District picks use the same id lookup, against mDistricts.
                final GenericObject obj = (GenericObject) item;
                for (int i = 0; i < mDistricts.size(); i++) {
                    final GenericObject listObj = mDistricts.get(i);
                    if (listObj.getId().equalsIgnoreCase(obj.getId())) {
                        mCurrentDistrictPosition = i;
                        break;
                    }
                }
                mDistrictsSpinner.setSelection(mCurrentDistrictPosition);
            }
        }
    };
    /**
     * Chosen district; its id is written by createContentValues and it marks the current item in
     * the district dialog.
     */
    private GenericObject mCurrentDistrict = null;
    /**
     * The region listener one level down: a real city resets the district state and requests that
     * city's districts.
     */
    final OnItemSelectedListener mOnCitiesSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (parent != null) {
                parent.setSelected(false);
            }
            // Positions past the list belong to the spinner hint
            if (null == mCities || position == mCities.size() || position == (mCities.size() + 1)) {
                return;
            }
            if (null != mCityDynamicFormItem) {
                mCityDynamicFormItem.setMandatory(false);
            }

            final GenericObject cityObject = mCities.get(position);

            if (cityObject != null) {

                mCurrentCityPosition = position;
                mCurrentCity = cityObject;

                // Districts are requested only when the form has a district field.
                FormField currentField = mCreateAddressForm.getFieldKeyMap().get("fk_customer_address_district");

                if (currentField != null) {
                    // The district field's api_call is a URL template; every occurrence of the
                    // text fk_customer_address_city in it is replaced by the chosen city id.
                    // Example: a template ending in /fk_customer_address_city becomes one ending
                    // in /42 for city id 42.
                    String url = currentField.getDataCalls().get("api_call");
                    String newUrl = url.replace("fk_customer_address_city", cityObject.getId());

                    Bundle formData = new Bundle();
                    formData.putString("url", newUrl);
                    formData.putBoolean("use_full_path", true);
                    getBaseActivity().showLoading(false);
                    // Districts of the old city no longer apply, so the district and its index are
                    // both cleared; unlike the city there is no restore flag here.
                    mCurrentDistrict = null;
                    mCurrentDistrictPosition = -1;

                    // The reply is handled under GET_DISTRICTS_EVENT.
                    RequestManager.newRequest(new CustomerAddressDistrictsRequest()).setParameters(formData).setCallback(mResponseCallback).execute();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * District from the launch arguments; consumed once by setDistricts.
     */
    private GenericObject mDefaultDistrict = null;
    private ArrayList<GenericObject> mDistricts = null;
    /**
     * Last level of the cascade: a real pick only records the district and its index, with no
     * further request.
     */
    final OnItemSelectedListener mOnDistrictsSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (parent != null) {
                parent.setSelected(false);
            }
            // Positions past the list belong to the spinner hint
            if (null == mDistricts || position == mDistricts.size() || position == (mDistricts.size() + 1)) {
                return;
            }
            if (null != mDistrictDynamicFormItem) {
                mDistrictDynamicFormItem.setMandatory(false);
            }
            final GenericObject districtObject = mDistricts.get(position);

            if (districtObject != null) {
                mCurrentDistrictPosition = position;
                mCurrentDistrict = districtObject;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Spinner inside the district item's control, looked up again on each setDistricts.
     */
    private CustomSpinner mDistrictsSpinner = null;

    public AddNewAddressFragment() {
        super(R.string.STRING_NEW_ADDRESS, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.ADD_NEW_ADDRESS;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start time for the timing event sent when the regions arrive.
        mBeginRequestMillis = System.currentTimeMillis();
        final Bundle args = getArguments();

        // Without arguments the flags stay false and the three defaults stay null.
        if (args != null) {
            mHasAddresses = args.getBoolean("has_address", false);
            mIsSellingAddress = args.getBoolean("is_selling_address", false);
            mDefaultRegion = args.getParcelable("current_region");
            mDefaultCity = args.getParcelable("current_city");
            mDefaultDistrict = args.getParcelable("current_district");
            mFromCheckout = args.getBoolean("from_checkout", false);
            mFromCheckoutStepOne = args.getBoolean("from_checkout_step_one", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the fragment as closing, so an address-list reply arriving now sets
        // mSuccessfullySavedAddress instead of pressing back at once.
        mIsClosing = true;
        Log.i(TAG, "code1fb onSaveInstanceState");
        // Saves the values with the chosen ids already swapped in, then the three indexes, which
        // resetValuesAfterRotation reads back under the same keys.
        if (mCreateAddressDynamicForm != null) {
            outState.putParcelable("content", createContentValues(mCreateAddressDynamicForm));
        }

        outState.putInt("current_district", mCurrentDistrictPosition);
        outState.putInt("current_city", mCurrentCityPosition);
        outState.putInt("current_region", mCurrentRegionPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting the back press runs it after onResume returns rather than inside the lifecycle
        // call.
        if (mSuccessfullySavedAddress) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getBaseActivity().onBackPressed();
                }
            });
        }
        // Cleared at once so the deferred back press happens a single time.
        mSuccessfullySavedAddress = false;

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Settings Add Address");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.ADD_ADDRESS, bundle);
    }

    /**
     * Moves the screen forward by event type: form, region, city and district replies fill the
     * form and its spinners, a create reply triggers an address-list request, and the address list
     * ends the flow.
     */
    @Override
    protected void onSuccessEvent(BaseRequest request) {
        Bundle eventData = null;
        switch (request.getEventType()) {
        case GET_CREATE_ADDRESS_FORM_EVENT:
            ArrayList<Form> forms = ((FormsAddressCreateRequest) request).getResponse();
            mCreateAddressForm = null;
            // Only the first form is used; an empty reply leaves the form null and nothing is
            // built.
            if (!forms.isEmpty()) {
                mCreateAddressForm = forms.get(0);
            }
            if (mCreateAddressForm != null) {
                loadForm();
            }

            break;
        case GET_REGIONS_EVENT:
            Log.d(TAG, "RECEIVED GET_REGIONS_EVENT");
            ArrayList<Region> receivedRegions = ((CustomerAddressRegionsRequest) request).getResponse();
            // Each region is reduced to an id and name pair, the shape the spinner adapter and
            // dialogs take.
            mRegions = new ArrayList<GenericObject>();
            for (Region region : receivedRegions) {
                mRegions.add(new GenericObject(region.getId(), region.getName()));
            }

            setRegions(mCreateAddressDynamicForm, mRegions);
            // New regions invalidate any city and district lists, so both are bound as empty
            // lists, which disables their spinners until a region is picked.
            mCities = new ArrayList<GenericObject>();
            setCities(mCreateAddressDynamicForm, mCities);
            mDistricts = new ArrayList<GenericObject>();
            setDistricts(mCreateAddressDynamicForm, mDistricts);
            Bundle screenData = new Bundle();
            screenData.putString("screen_name", "AddAddress");
            // The timing covers the span from onCreate to the arrival of the regions.
            screenData.putLong("begin_time", mBeginRequestMillis);
            TrackingManager.trackTiming(TrackingManager.TrackingScreen.ADD_ADDRESS, screenData);
            getBaseActivity().hideLoading();
            break;
        case GET_CITIES_EVENT:
            ArrayList<City> receivedCities = ((CustomerAddressCitiesRequest) request).getResponse();
            mCities = new ArrayList<GenericObject>();
            // A null city reply counts as an empty list, which disables the city spinner; new
            // cities also empty the district list below.
            if (receivedCities != null) {
                for (City city : receivedCities) {
                    mCities.add(new GenericObject(city.getId(), city.getName()));
                }
            }
            setCities(mCreateAddressDynamicForm, mCities);
            mDistricts = new ArrayList<GenericObject>();
            setDistricts(mCreateAddressDynamicForm, mDistricts);
            getBaseActivity().hideLoading();
            break;
        case GET_DISTRICTS_EVENT:
            ArrayList<District> receivedDistricts = ((CustomerAddressDistrictsRequest) request).getResponse();
            mDistricts = new ArrayList<GenericObject>();
            // A null district reply likewise counts as an empty list.
            if (receivedDistricts != null) {
                for (District district : receivedDistricts) {
                    mDistricts.add(new GenericObject(district.getId(), district.getName()));
                }
            }
            setDistricts(mCreateAddressDynamicForm, mDistricts);
            getBaseActivity().hideLoading();
            break;
        case CREATE_ADDRESS_EVENT:
            eventData = new Bundle();
            // Both branches send the same event; only addressCorrect differs, yes when opened from
            // checkout and no otherwise.
            if (mFromCheckout) {
                eventData.putString("addressCorrect", "yes");
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_ADDRESS_CHECKOUT, eventData);
            } else {
                eventData.putString("addressCorrect", "no");
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_ADDRESS_CHECKOUT, eventData);
            }
            // Records in the application that an address was added, then reloads the customer's
            // addresses so the stored customer includes the new one.
            CustomApplication.setAddressAdded(true);
            getBaseActivity().showLoading();
            RequestManager.newRequest(new CustomerAddressListRequest()).setCallback(mResponseCallback).execute();
            break;
        case GET_CUSTOMER_ADDRESSES_EVENT:
            ArrayList<Address> addresses = ((CustomerAddressListRequest) request).getResponse();
            // The returned list replaces the addresses held on the shared customer object.
            CustomApplication.CUSTOMER.setAddresses(addresses);
            getBaseActivity().hideLoading();
            if (!mFromCheckoutStepOne) {
                // When the fragment cannot take a back press now, the flag defers it to onResume.
                if (isFragmentUIActive() && !mIsClosing) {
                    getBaseActivity().onBackPressed();
                } else {
                    mSuccessfullySavedAddress = true;
                }

            } else {
                // Opens checkout step one with an empty bundle, on the back stack and as a single
                // instance.
                Bundle bundle = new Bundle();

                ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE).setParameters(bundle).addToBackstack()
                             .setIsSingleInstance(true)
                             .show(getBaseActivity(), new Builder().withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING).withBackButtonEnabled(true));
            }
            break;

        default:
            break;

        }
    }

    /**
     * Errors that the activity's handleErrorResponse takes on are left to it; otherwise loading is
     * hidden and the error shown here. Returns true in both cases.
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        Bundle responseBundle = request.getResponseBundle();
        if (!getBaseActivity().handleErrorResponse(responseBundle)) {
            getBaseActivity().hideLoading();
            switch (request.getEventType()) {
            case CREATE_ADDRESS_EVENT:
                // A failed save from checkout is tracked with addressCorrect set to no.
                if (mFromCheckout) {
                    Bundle eventData = new Bundle();
                    eventData.putString("addressCorrect", "no");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_ADDRESS_CHECKOUT, eventData);
                }
                // Field messages arrive as a map from form field to text; when present they are
                // shown on the matching fields, besides the general save error below.
                @SuppressWarnings("unchecked")
                HashMap<FormField, String> errorsMap = (HashMap<FormField, String>) responseBundle.getSerializable("responseerrormessagewithids");
                if (errorsMap != null) {
                    mCreateAddressDynamicForm.setFormErrors(errorsMap);
                }
                getBaseActivity().displayInformationMessage(getResources().getString(R.string.STRING_SAVE_ADDRESS_ERROR), true);

                break;
            default:
                // Any other failed request gets the generic error display.
                getBaseActivity().showGenericError(responseBundle);
                break;
            }
        }
        return true;
    }

    /**
     * Builds only the static layout and the save button; the form itself is added later by
     * loadForm once the form reply arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.add_new_address_fragment_layout, container, false);
        Button addButton = (Button) view.findViewById(R.id.add_new_address_save_button);
        addButton.setText(addButton.getText().toString().toUpperCase());
        addButton.setOnClickListener(mOnClickListener);
        // The loading shown here is hidden again by the regions reply.
        getBaseActivity().showLoading(true, false);
        RequestManager.newRequest(new FormsAddressCreateRequest()).setCallback(mResponseCallback).execute();

        // Stored for loadForm, since the form that the saved values refer to does not exist yet.
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
        }

        return view;
    }

    /**
     * Builds the dynamic form from mCreateAddressForm, so it must run only after that field is
     * set, and attaches it to the layout.
     */
    private void loadForm() {
        mCreateAddressDynamicForm = FormFactory.getSingleton().createForm(1, getActivity(), mCreateAddressForm);
        mCreateAddressDynamicForm.setOnFocusChangeListener(mOnFocusChangeListener);

        // The dial code field is prefilled with the code of the app's country.
        mCreateAddressDynamicForm.getItemByKey("dial_code").setValue(CustomApplication.INSTANCE.getCountry().getCountryCode());
        mCreateAddressDynamicForm.setCheckboxesValues(mHasAddresses, mIsSellingAddress);

        // Without a view the form is built but not attached, its spinners are not bound and no
        // regions request goes out.
        if (getView() != null) {
            LinearLayout container = (LinearLayout) getView().findViewById(R.id.add_new_address_form_container);
            // The spinners are bound to whatever lists are already loaded; on the first build
            // these are null, which leaves all three disabled.
            setRegions(mCreateAddressDynamicForm, mRegions);
            setCities(mCreateAddressDynamicForm, mCities);
            setDistricts(mCreateAddressDynamicForm, mDistricts);
            // Regions are requested only while the list is null; the URL is the region field's
            // api_call data call.
            if (mRegions == null) {
                FormField currentField = mCreateAddressForm.getFieldKeyMap().get("fk_customer_address_region");
                String url = currentField.getDataCalls().get("api_call");
                Bundle formData = new Bundle();
                formData.putString("url", url);
                formData.putBoolean("use_full_path", true);
                RequestManager.newRequest(new CustomerAddressRegionsRequest()).setParameters(formData).setCallback(mResponseCallback).execute();
            }

            // A failure while clearing the container is logged and the form is added anyway.
            try{
                container.removeAllViews();
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            container.addView(mCreateAddressDynamicForm.getContainer());

            // Restoring after the form is attached lets the saved values overwrite the fresh ones;
            // the restored indexes take effect the next time the region and city lists are bound.
            if (mSavedInstanceState != null && mSavedInstanceState.containsKey("content")) {

                Log.i(TAG, "1 code1fb onSaveInstanceState " + mSavedInstanceState.getParcelable("content"));
                ContentValues savedValues = mSavedInstanceState.getParcelable("content");

                if (mCreateAddressDynamicForm != null) {
                    resetValuesAfterRotation(savedValues);
                }
            }
        }
    }

    /**
     * Expects mSavedInstanceState and mCreateAddressDynamicForm to be non-null, as loadForm checks
     * before calling.
     */
    public void resetValuesAfterRotation(ContentValues values) {
        Log.i("INDEXES", " currentCityPosition " + mSavedInstanceState);

        // Values are matched to form items by name, using the string map from createMap.
        mCreateAddressDynamicForm.fillItemsWithValuesByName(createMap(values));

        // Each index is read only if present under the key onSaveInstanceState wrote it with.
        if (mSavedInstanceState.containsKey("current_region")) {
            mCurrentRegionPosition = mSavedInstanceState.getInt("current_region");
        }

        if (mSavedInstanceState.containsKey("current_district")) {
            mCurrentDistrictPosition = mSavedInstanceState.getInt("current_district");
        }

        if (mSavedInstanceState.containsKey("current_city")) {
            mCurrentCityPosition = mSavedInstanceState.getInt("current_city");
            // Tells the next region selection to keep this city index, which it would otherwise
            // reset to -1.
            mPreviouslyChosenCity = true;
        }
    }

    /**
     * Binds a region list to the region spinner and sets its state by size: null or empty disables
     * it and drops the mandatory flag, one entry is chosen and locked, more entries enable the
     * spinner and dialog and reselect the default or stored region. It runs again whenever the
     * list changes, rebinding the adapter and click handler each time.
     */
    private void setRegions(DynamicForm form, final ArrayList<GenericObject> regions) {
        mRegionDynamicFormItem = form.getItemByKey("fk_customer_address_region");

        if (mRegionDynamicFormItem != null) {
            ViewGroup control = (ViewGroup) mRegionDynamicFormItem.getControl();
            mRegionsSpinner = (CustomSpinner) control.findViewById(R.id.form_spinner_value);
            final View dropDown = control.findViewById(R.id.form_spinner_view);
            dropDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The dialog opens only with a list and an active UI; it gets a shallow copy
                    // of the list and the current region as its marked item.
                    if (regions != null && isFragmentUIActive()) {
                        final ArrayList<GenericObject> regionsClone = (ArrayList<GenericObject>) regions.clone();
                        mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_POPUP_TITLE), null,
                                                                    null, pt.rocket.view.R.layout.dialog_layout_wihout_buttons, regionsClone, mGenericDialogListener, 1,
                                                                    DialogType.DIALOG_REGION_SEARCHABLE, mCurrentRegion, null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });

            // The adapter takes the hint text besides the items; selecting index regions.size()
            // shows the hint, which the region listener ignores.
            GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(getBaseActivity(), getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_HINT),
                                                                      regions);
            mRegionsSpinner.setAdapter(adapter);

            // With no regions, index 0 is selected and the spinner disabled, and the field is no
            // longer mandatory, so an empty spinner is not required.
            if (regions == null || regions.isEmpty()) {
                mRegionsSpinner.setSelection(0);

                mRegionsSpinner.setEnabled(false);
                if (null != mRegionDynamicFormItem) {
                    if (mRegionDynamicFormItem.getMandatory()) {
                        mRegionDynamicFormItem.setMandatory(false);
                    }
                }
            } else {
                mRegionsSpinner.setSelection(regions.size());

                mRegionsSpinner.setEnabled(true);
                if (null != mRegionDynamicFormItem) {
                    if (mRegionDynamicFormItem.getMandatory()) {
                        mRegionDynamicFormItem.setMandatory(true);
                    }
                }
                // With several regions, a default from the arguments applies once: its index is
                // found by id ignoring case and the default is cleared. Example: a default whose
                // id equals that of the third region gives index 2, which is selected and stored
                // as mCurrentRegion.
                if (regions.size() > 1) {
                    if (null != mDefaultRegion) {
                        for (int i = 0; i < regions.size(); i++) {
                            final GenericObject listObj = regions.get(i);
                            if (mDefaultRegion.getId().equalsIgnoreCase(listObj.getId())) {
                                mCurrentRegionPosition = i;
                                break;
                            }
                        }
                        mDefaultRegion = null;
                    }
                    if (-1 != mCurrentRegionPosition) {
                        mRegionsSpinner.setSelection(mCurrentRegionPosition);
                        mCurrentRegion = regions.get(mCurrentRegionPosition);
                    } else {
                        // With neither a default nor a stored index, the hint stays selected and
                        // no region is current.
                        mRegionsSpinner.setSelection(regions.size());
                    }

                    mRegionsSpinner.setEnabled(true);
                    mRegionsSpinner.setClickable(true);
                    mRegionsSpinner.setOnItemSelectedListener(mOnRegionsSelectedListener);

                    dropDown.setVisibility(View.VISIBLE);
                } else if (1 == regions.size()) {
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
     * Same rules as setRegions for the city spinner, with mDefaultCity and mCurrentCityPosition;
     * the empty list bound after each new region disables the spinner until the cities reply
     * arrives.
     */
    private void setCities(DynamicForm form, final ArrayList<GenericObject> cities) {
        mCityDynamicFormItem = form.getItemByKey("fk_customer_address_city");

        if (null != mCityDynamicFormItem) {
            ViewGroup control = (ViewGroup) mCityDynamicFormItem.getControl();
            mCitiesSpinner = (CustomSpinner) control.findViewById(R.id.form_spinner_value);
            final View dropDown = control.findViewById(R.id.form_spinner_view);
            dropDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (cities != null && isFragmentUIActive()) {
                        final ArrayList<GenericObject> citiesClone = (ArrayList<GenericObject>) cities.clone();
                        mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_POPUP_TITLE), null, null,
                                                                    pt.rocket.view.R.layout.dialog_layout_wihout_buttons, citiesClone, mGenericDialogListener, 1,
                                                                    DialogType.DIALOG_CITY_SEARCHABLE, mCurrentCity, null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });
            final GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(getBaseActivity(), getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_HINT),
                                                                            cities);
            mCitiesSpinner.setAdapter(adapter);

            if (cities == null || cities.isEmpty()) {
                mCitiesSpinner.setSelection(0);
                mCitiesSpinner.setEnabled(false);
                if (null != mCityDynamicFormItem) {
                    if (mCityDynamicFormItem.getMandatory()) {
                        mCityDynamicFormItem.setMandatory(false);
                    }
                }
            } else {
                mCitiesSpinner.setSelection(cities.size());
                mCitiesSpinner.setEnabled(true);
                if (null != mCityDynamicFormItem) {
                    if (mCityDynamicFormItem.getMandatory()) {
                        mCityDynamicFormItem.setMandatory(true);
                    }
                }
                if (cities.size() > 1) {
                    if (null != mDefaultCity) {
                        for (int i = 0; i < cities.size(); i++) {
                            final GenericObject listObj = cities.get(i);
                            if (mDefaultCity.getId().equalsIgnoreCase(listObj.getId())) {
                                mCurrentCityPosition = i;
                                break;
                            }
                        }
                        mDefaultCity = null;
                    }
                    // A stored index, such as a restored one kept through the region selection by
                    // mPreviouslyChosenCity, is reselected here once the cities arrive.
                    if (-1 != mCurrentCityPosition) {
                        mCitiesSpinner.setSelection(mCurrentCityPosition);
                        mCurrentCity = cities.get(mCurrentCityPosition);
                    } else {
                        mCitiesSpinner.setSelection(cities.size());
                    }

                    mCitiesSpinner.setEnabled(true);
                    mCitiesSpinner.setClickable(true);
                    mCitiesSpinner.setOnItemSelectedListener(mOnCitiesSelectedListener);

                    dropDown.setVisibility(View.VISIBLE);
                    dropDown.setEnabled(true);
                } else if (1 == cities.size()) {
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
     * Same rules as setRegions for the district spinner, with mDefaultDistrict and
     * mCurrentDistrictPosition; in the single-entry case the district is set as current directly
     * here.
     */
    private void setDistricts(DynamicForm form, final ArrayList<GenericObject> districts) {
        mDistrictDynamicFormItem = form.getItemByKey("fk_customer_address_district");

        if (null != mDistrictDynamicFormItem) {
            ViewGroup control = (ViewGroup) mDistrictDynamicFormItem.getControl();
            mDistrictsSpinner = (CustomSpinner) control.findViewById(R.id.form_spinner_value);
            final View dropDown = control.findViewById(R.id.form_spinner_view);
            dropDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (null != mCities && isFragmentUIActive()) {
                        // Unlike the other two dialogs, this one receives the district list itself
                        // rather than a copy.
                        mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_DISTRICT_POPUP_TITLE), null, null,
                                                                    pt.rocket.view.R.layout.dialog_layout_wihout_buttons, districts, mGenericDialogListener, 1,
                                                                    DialogType.DIALOG_DISTRICT, mCurrentDistrict, null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });
            GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(getBaseActivity(), getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_DISTRICT_HINT),
                                                                      districts);
            mDistrictsSpinner.setAdapter(adapter);
            if (districts == null || districts.isEmpty()) {

                if (null != mDistrictDynamicFormItem) {
                    if (mDistrictDynamicFormItem.getMandatory()) {
                        mDistrictDynamicFormItem.setMandatory(false);
                    }
                }
                mDistrictsSpinner.setSelection(0);
                mDistrictsSpinner.setEnabled(false);
            } else {
                mDistrictsSpinner.setSelection(districts.size());

                mDistrictsSpinner.setEnabled(true);
                if (null != mDistrictDynamicFormItem) {

                    if (mDistrictDynamicFormItem.getMandatory()) {
                        mDistrictDynamicFormItem.setMandatory(true);
                    }
                }
                if (districts.size() > 1) {
                    if (null != mDefaultDistrict) {
                        for (int i = 0; i < districts.size(); i++) {
                            final GenericObject listObj = districts.get(i);
                            if (mDefaultDistrict.getId().equalsIgnoreCase(listObj.getId())) {
                                mCurrentDistrictPosition = i;
                                break;
                            }
                        }
                        mDefaultDistrict = null;
                    }
                    if (-1 != mCurrentDistrictPosition) {
                        mDistrictsSpinner.setSelection(mCurrentDistrictPosition);
                        mCurrentDistrict = districts.get(mCurrentDistrictPosition);
                    } else {
                        mDistrictsSpinner.setSelection(districts.size());
                    }
                    mDistrictsSpinner.setEnabled(true);
                    mDistrictsSpinner.setClickable(true);
                    mDistrictsSpinner.setOnItemSelectedListener(mOnDistrictsSelectedListener);
                    dropDown.setVisibility(View.VISIBLE);
                } else if (1 == districts.size()) {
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
     * Starts from the form's own saved values and, for each key containing a cascading field's
     * name, puts in the id of the current region, city or district; when that selection is null
     * the form's value is kept.
     */
    private ContentValues createContentValues(DynamicForm form) {
        ContentValues values = form.save();
        for (Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            // contains rather than equals lets keys that merely include the field name match too.
            if (mCurrentRegion != null && key.contains("fk_customer_address_region")) {
                values.put(key, mCurrentRegion.getId());
            } else if (mCurrentCity != null && key.contains("fk_customer_address_city")) {
                values.put(key, mCurrentCity.getId());
            } else if (mCurrentDistrict != null && key.contains("fk_customer_address_district")) {
                values.put(key, mCurrentDistrict.getId());
            }
        }
        return values;
    }

    /**
     * Turns saved values into the string map that fillItemsWithValuesByName takes; each value must
     * be non-null, since toString is called on it.
     */
    private HashMap<String, String> createMap(ContentValues values) {
        HashMap<String, String> valuesMap = new HashMap<String, String>();
        for (Entry<String, Object> entry : values.valueSet()) {
            valuesMap.put(entry.getKey(), entry.getValue().toString());
        }
        Log.i(TAG, "2 code1fb onSaveInstanceState " + valuesMap);
        return valuesMap;
    }

}
