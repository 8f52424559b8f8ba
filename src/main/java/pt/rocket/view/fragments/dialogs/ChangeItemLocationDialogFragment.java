/*
 * Lets the user pick a region and then a city for an item's location, or take the region and city
 * found from the device's current coordinates. The fragment arguments supply the region list and
 * an optional preselected region and city. Choosing a region requests that region's cities. Both
 * the cities request and the coordinates lookup report through one shared response callback, which
 * dispatches on the event type. Each picker opens a searchable DialogGenericFragment over a copy
 * of its list, and that dialog's listener writes the choice back into the current region and city
 * fields. Confirm hands both to the registered listener and closes the screen.
 */
package pt.rocket.view.fragments.dialogs;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddressCitiesRequest;
import pt.rocket.framework.requests.GetLocationByCoordinatesRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.City;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.LocationByCoordinates;
import pt.rocket.view.objects.Region;
import pt.rocket.view.utils.LocationUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

public class ChangeItemLocationDialogFragment extends BaseFragment {

    private final static String TAG = ChangeItemLocationDialogFragment.class.getSimpleName();

    private Button mOkButton;
    private Button mCancelButton;
    private View mCitiesView;
    private View mRegionsView;
    private CustomTextView mRegionsSpinner;
    private CustomTextView mCitiesSpinner;
    /**
     * Index of the current region in mRegions; -1 means no region argument matched and no region
     * has been chosen yet.
     */
    private int mCurrentRegionsPosition = -1;
    private GenericObject mCurrentRegion;
    private int mCurrentCityPosition = -1;
    /**
     * City passed in the arguments; once a city list arrives it is matched by id to preselect the
     * city.
     */
    private GenericObject mDefaultCity;
    private GenericObject mCurrentCity;
    private ChangeItemLocationDialogListener mChangeItemLocDialogListener;
    private ArrayList<GenericObject> mRegions;
    private ArrayList<GenericObject> mCities;
    private View mLoading;
    private CustomTextView mUseCurrentLocationButton;
    /**
     * Result of the last successful coordinates lookup; it stays null until one succeeds, and
     * until then taps on the use-current-location button do nothing.
     */
    private LocationByCoordinates mLocationByCoordinates;
    /**
     * Set when the user taps the use-current-location button, so the next cities response shows
     * the looked-up city instead of the default one; it is cleared after that single use.
     */
    private Boolean mUseAlreadySelectedCity = false;

    public ChangeItemLocationDialogFragment() {
        super(R.string.STRING_ITEM_LOCATION, null, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent; the returned view becomes the fragment's view.
        View v = inflater.inflate(R.layout.change_item_location_dialog_layout,null);

        mCitiesView = v.findViewById(R.id.city_spinner_container);
        mRegionsView = v.findViewById(R.id.region_spinner_container);
        mLoading = v.findViewById(R.id.loading_bar_view);

        mRegionsSpinner = (CustomTextView) v.findViewById(R.id.region_spinner);
        mRegionsSpinner.setSelected(false);
        mCitiesSpinner = (CustomTextView) v.findViewById(R.id.city_spinner);

        mUseCurrentLocationButton = (CustomTextView) v.findViewById(R.id.use_current_location_button);
        mUseCurrentLocationButton.setOnClickListener(mOnClickListener);

        mOkButton = (CustomButton) v.findViewById(R.id.confirm);
        mOkButton.setOnClickListener(mOnClickListener);
        // Confirm starts disabled. It is enabled when there is only one region, when a city list
        // has been applied, or when the user picks a city.
        mOkButton.setEnabled(false);

        mCancelButton = (CustomButton) v.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mOnClickListener);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GenericObject currentRegion = null;

        // The arguments must be set, because containsKey is called on them directly; each key
        // inside them is optional.
        final Bundle bundle = getArguments();

        if (bundle.containsKey("regions")) {
            ArrayList<Region> regionsTemp = bundle.getParcelableArrayList("regions");
            mRegions = new ArrayList<GenericObject>();
            // Regions are converted to GenericObject so that the same picker dialog can show both
            // regions and cities.
            for (Region r : regionsTemp) {
                mRegions.add(new GenericObject(r.getId(), r.getName()));
            }
        }
        if (bundle.containsKey("region")) {
            currentRegion = bundle.getParcelable("region");
        }
        if (bundle.containsKey("city")) {
            mDefaultCity = bundle.getParcelable("city");
        }
        if (null != mRegions) {
            if (null != currentRegion) {

                // The preselected region is matched by id, ignoring case. On a match, the argument
                // object itself becomes mCurrentRegion.
                for (int i = 0; i < mRegions.size(); i++) {
                    GenericObject temp = mRegions.get(i);
                    if (currentRegion.getId().equalsIgnoreCase(temp.getId())) {
                        mCurrentRegionsPosition = i;
                        mCurrentRegion = currentRegion;
                        break;
                    }
                }
                // Cities are requested as soon as a region argument matches, so the city picker
                // fills without any user action.
                if (null != mCurrentRegion) {
                    requestCities();
                }
            }


            if (null != mRegions) {
                int size = mRegions.size();

                // With three regions and no match, the spinner shows the last region's name but
                // mCurrentRegion stays unset. With exactly one region, that region is selected and
                // confirm is enabled.
                if (size > 1) {
                    if (-1 != mCurrentRegionsPosition) {
                        mCurrentRegion = mRegions.get(mCurrentRegionsPosition);
                        mRegionsSpinner.setText(mCurrentRegion.getName());
                    } else {
                        mRegionsSpinner.setText(mRegions.get(mRegions.size() - 1).getName());
                    }
                } else if (1 == size) {
                    mCurrentRegionsPosition = 0;
                    mCurrentRegion = mRegions.get(0);
                    mRegionsSpinner.setText(mCurrentRegion.getName());
                    mOkButton.setEnabled(true);
                }

            }
        }
        // The region picker is wired even when mRegions is null; its click handler ignores a null
        // list.
        setLocations(mRegions, mCurrentRegion, mRegionsView, DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE,
                getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_STATE_POPUP_TITLE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The coordinates lookup runs on every resume, so coming back from the location settings
        // refreshes the button.
        setupUseCurrentLocationButton();
    }

    /**
     * Applies a fresh city list. The default city is matched by id, or the first city is used when
     * nothing matches, and the city picker is rebound to the new list. For cities [A, B, C] and a
     * default id equal to B's id in any case, the position is 1 and B becomes current.
     */
    private void resetCitySpinner() {

        if (null != mCities) {
            if (null != mDefaultCity) {
                for (int i = 0; i < mCities.size(); i++) {
                    GenericObject temp = mCities.get(i);
                    if (mDefaultCity.getId().equalsIgnoreCase(temp.getId())) {
                        mCurrentCityPosition = i;
                        mCurrentCity = mDefaultCity;
                        break;
                    }
                }
            }

            int size = mCities.size();
            if (size > 1) {
                if (-1 != mCurrentCityPosition) {
                    mCurrentCity = mCities.get(mCurrentCityPosition);
                    mCitiesSpinner.setText(mCurrentCity.getName());
                } else {
                    mCurrentCity = mCities.get(0);
                    mCitiesSpinner.setText(mCurrentCity.getName());
                }
            } else if (1 == size) {
                mCurrentCityPosition = 0;
                mCurrentCity = mCities.get(0);
                mCitiesSpinner.setText(mCurrentCity.getName());
            }
        }else{
            mCitiesSpinner.setText(mCities.get(0).getName());
        }


        // Confirm is enabled whenever a city list has been applied.
        mOkButton.setEnabled(true);
        setLocations(mCities, mCurrentCity, mCitiesView, DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE, getResources().getString(R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_POPUP_TITLE));
        // Balances the showLoading made on region selection. The initial request has no matching
        // showLoading, so the counter can go below zero, but hideLoading still hides the bar at or
        // below zero.
        hideLoading();
    }

    /**
     * The visible text changes here and mCurrentRegion takes the looked-up region.
     */
    private void setRegionSpinnerSelectionWith(LocationByCoordinates locationByCoordinates) {
        Region region = locationByCoordinates.getRegion();
        GenericObject regionObject = new GenericObject(region.getId(), region.getName());
        mCurrentRegion = regionObject;
        mRegionsSpinner.setText(regionObject.getName());
    }

    /**
     * The visible text changes here and mCurrentCity takes the looked-up city.
     */
    private void setCitySpinnerSelectionWith(LocationByCoordinates locationByCoordinates) {
        City city = locationByCoordinates.getCity();
        GenericObject cityObject = new GenericObject(city.getId(), city.getName());
        mCurrentCity = cityObject;
        mCitiesSpinner.setText(cityObject.getName());
    }

    /**
     * When location is on and a current fix exists, the coordinates are tracked and a lookup
     * request is sent; the button text is updated when the response arrives. Otherwise the button
     * is shown disabled with text that explains why.
     */
    private void setupUseCurrentLocationButton() {
        boolean locationEnabled = LocationUtils.isLocationEnabled();

        if (locationEnabled) {
            Location currentLocation = LocationUtils.getInstance().getCurrentLocation();

            if (currentLocation != null) {
                // The request takes the coordinates as doubles under "lat" and "long", while the
                // tracking bundle below takes them as strings.
                Bundle args = new Bundle();
                args.putDouble("lat", currentLocation.getLatitude());
                args.putDouble("long", currentLocation.getLongitude());

                Bundle bundle = new Bundle();
                bundle.putString("latitude",String.valueOf(currentLocation.getLatitude()));
                bundle.putString("longitude",String.valueOf(currentLocation.getLongitude()));

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.CREATE_LISTING_LOCATION_COORDS, bundle);

                RequestManager.newRequest(new GetLocationByCoordinatesRequest())
                        .setParameters(args)
                        .setCallback(mResponseCallback)
                        .execute();
            } else {
                mUseCurrentLocationButton.setText(getString(R.string.STRING_CREATE_PRODUCT_SHIPPING_COULDNT_FETCH_LOCATION));
                mUseCurrentLocationButton.setEnabled(false);
                mUseCurrentLocationButton.setVisibility(View.VISIBLE);
            }
        } else {
            mUseCurrentLocationButton.setText(getString(R.string.STRING_CREATE_PRODUCT_SHIPPING_LOCATION_SETTINGS_DISABLED));
            mUseCurrentLocationButton.setEnabled(false);
            mUseCurrentLocationButton.setVisibility(View.VISIBLE);
        }
    }

    private void trackUsageOfUseCurLocationButton(Location locationRef) {
        if (locationRef != null) {
            String latitude = String.valueOf(locationRef.getLatitude());
            String longitude = String.valueOf(locationRef.getLongitude());

            Bundle bundle = new Bundle();
            // The label has the form latitude_longitude, for example "38.7_-9.1".
            String label = "" + latitude + "_" + longitude;
            bundle.putString("category", "Listing");
            bundle.putString("action", "Geolocation");
            bundle.putString("label", label);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_CLICK_USE_CURRENT_LOCATION, bundle);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == mOkButton.getId()) {
                // Sends the current region and city, either of which may still be null. The
                // listener must have been set beforehand, because it is called without a null
                // check.
                mChangeItemLocDialogListener.onChangedLocation(mCurrentRegion, mCurrentCity);
                getBaseActivity().onBackPressed();
            } else if (id == mCancelButton.getId()) {
                getBaseActivity().onBackPressed();
                return;
            } else if (id == R.id.use_current_location_button) {
                // Does nothing until a coordinates lookup has succeeded.
                if (mLocationByCoordinates != null) {
                    mUseAlreadySelectedCity = true;
                    setRegionSpinnerSelectionWith(mLocationByCoordinates);
                    setCitySpinnerSelectionWith(mLocationByCoordinates);
                    LocationUtils locationUtils = LocationUtils.getInstance();
                    Location locationRef = locationUtils.getCurrentLocation();
                    trackUsageOfUseCurLocationButton(locationRef);
                }
            }
        }
    };

    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(final DialogGenericFragment.DialogType type, final Object selectedObj, final int pos) {
            if (DialogGenericFragment.DialogType.DIALOG_REGION_SEARCHABLE == type) {
                if (null != mRegions) {
                    final int regionSize = mRegions.size();
                    // A position equal to the list size is ignored rather than treated as a
                    // region.
                    if (pos != regionSize) {

                        mCurrentRegion = (GenericObject) selectedObj;
                        mCurrentRegionsPosition = pos;
                        mRegionsSpinner.setText(mCurrentRegion.getName());

                        // Shows the loading bar until the cities response arrives; that response
                        // clears the current city and picks a new one.
                        showLoading();
                        requestCities();

                    }
                }
            } else if (DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE == type) {
                mCurrentCity = (GenericObject) selectedObj;
                mCurrentCityPosition = pos;
                mCitiesSpinner.setText(mCurrentCity.getName());
                // A picked city always makes confirm available.
                mOkButton.setEnabled(true);
            }
        }
    };

    private void requestCities() {
        Bundle bundle = new Bundle();
        // mCurrentRegion must be set; its id is sent under "region".
        bundle.putString("region", mCurrentRegion.getId());
        RequestManager.newRequest(new CustomerAddressCitiesRequest())
                .setParameters(bundle)
                .setCallback(mResponseCallback)
                .execute();
    }

    /**
     * The click handler keeps the list and the current item passed in at call time, so the city
     * picker must be rebound each time mCities is replaced, as resetCitySpinner does.
     */
    private void setLocations(final ArrayList<GenericObject> locations, final GenericObject currentLocation, View v, final DialogGenericFragment.DialogType dialogType, final String title) {

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                ArrayList<GenericObject> copyList = null;
                if (null != locations) {
                    if (isFragmentUIActive()) {
                        // The dialog receives a shallow copy of the list, so changes made to the
                        // list in the dialog do not reach this fragment's list.
                        copyList = (ArrayList<GenericObject>) locations.clone();
                        mDialog = DialogGenericFragment.newInstance(title, null, null,
                                R.layout.dialog_layout_wihout_buttons, copyList, mGenericDialogListener, 1,
                                dialogType, currentLocation, null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            }
        });
    }

    /**
     * Responses that arrive after the fragment has left the UI are logged and dropped, so no views
     * are touched.
     */
    protected final IResponseCallback mResponseCallback = new IResponseCallback() {

        @Override
        public void onRequestComplete(BaseRequest request) {
            if (isFragmentUIActive()) {
                onSuccessEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestComplete ui fragment not active");
            }
        }

        @Override
        public void onRequestError(BaseRequest request) {
            if (isFragmentUIActive()) {
                onErrorEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestError ui fragment not active");
            }
        }
    };

    @Override
    public boolean isFragmentUIActive() {
        // The fragment counts as active only while it is added, not detached and not being
        // removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        EventType eventType = request.getEventType();
        switch (eventType) {
            case GET_CITIES_EVENT:
                final CustomerAddressCitiesRequest cityRequest = ((CustomerAddressCitiesRequest) request);
                ArrayList<City> cities = cityRequest.getResponse();
                // The current city and its position are cleared before resetCitySpinner runs, so
                // only the default-city match or the first entry decides the selection.
                mCurrentCity = null;
                mCurrentCityPosition = -1;
                mCities = new ArrayList<GenericObject>();
                for (City city : cities) {
                    mCities.add(new GenericObject(city.getId(), city.getName()));
                }
                resetCitySpinner();

                // Overrides the spinner text with the looked-up city once, after a
                // use-current-location tap.
                if(mUseAlreadySelectedCity && mLocationByCoordinates != null){
                    setCitySpinnerSelectionWith(mLocationByCoordinates);
                    mUseAlreadySelectedCity = false;
                }
                break;
            case GET_LOCATION_BY_COORDINATES_EVENT:
                GetLocationByCoordinatesRequest locationRequest = ((GetLocationByCoordinatesRequest) request);
                mLocationByCoordinates = locationRequest.getResponse();
                mUseCurrentLocationButton.setEnabled(true);
                // The region and city names are formatted into the button text, and the button is
                // enabled so that tapping it applies them.
                String region = mLocationByCoordinates.getRegion().getName();
                String city = mLocationByCoordinates.getCity().getName();
                String useCurrentLocationButtonText = getString(R.string.STRING_CREATE_PRODUCT_SHIPPING_USE_CURRENT_LOCATION, region, city);
                mUseCurrentLocationButton.setText(useCurrentLocationButtonText);
                mUseCurrentLocationButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // Any error sets the loading counter to zero, so the bar is always hidden.
        resetLoadingCounter();
        hideLoading();
        EventType eventType = request.getEventType();
        // A failed coordinates lookup only disables the button. Any other failure notifies the
        // listener, if one is set, with the response bundle and closes the screen.
        if (eventType == EventType.GET_LOCATION_BY_COORDINATES_EVENT){
            mUseCurrentLocationButton.setText(getString(R.string.STRING_CREATE_PRODUCT_SHIPPING_COULDNT_FETCH_LOCATION));
            mUseCurrentLocationButton.setEnabled(false);
            mUseCurrentLocationButton.setVisibility(View.VISIBLE);
        }else{
            if (null != mChangeItemLocDialogListener) {
                mChangeItemLocDialogListener.onInternetConnectionLost(request.getResponseBundle());
            }
            getBaseActivity().onBackPressed();
        }
        return true;
    }

    private void hideLoading() {
        // Counts the requests that are still pending; the bar stays visible until every
        // showLoading has been matched.
        mLoadingCount -= 1;
        if (mLoadingCount <= 0) {
            mLoading.setVisibility(View.GONE);
        }
    }

    private int mLoadingCount = 0;

    private void showLoading() {
        mLoadingCount += 1;
        mLoading.setVisibility(View.VISIBLE);
    }

    private void resetLoadingCounter() {
        mLoadingCount = 0;
    }

    /**
     * Must be called before the user can confirm, since confirm calls the listener without a null
     * check.
     */
    public void setChangeItemLocDialogListener(ChangeItemLocationDialogListener listener) {
        this.mChangeItemLocDialogListener = listener;
    }

    /**
     * This Interface notifies its listeners of a change an event occurred in a dialog.
     */
    public interface ChangeItemLocationDialogListener {

        /**
         * This method notifies its listeners that a region and a city have been selected.
         * 
         * @param region
         *            A reference to the selected region.
         * @param city
         *            A reference to the selected city.
         */
        void onChangedLocation(GenericObject region, GenericObject city);

        /**
         * This method notifies its listeners that a change of the user's current location
         * couldn't be realised due to some fault with the internet's connection.
         * 
         * @param bundle
         *            The information about the request.
         */
        void onInternetConnectionLost(Bundle bundle);
    }

}
