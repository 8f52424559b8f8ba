/*
 * Runs a newsletter screen that subscribes or unsubscribes the logged-in customer, depending on
 * the customer's current subscription flag. Each start requests account settings. That reply
 * decides whether the signup form or the unsubscribe form is fetched. The form is built into
 * mNewsletterForm, and a second request then fills its city spinner (signup) or cancel reason
 * spinner (unsubscribe). All replies come back through onSuccessEvent and onErrorEvent, which
 * switch on the request's event type. The picker dialogs store the chosen city or reason in fields
 * that saveData folds into the values the save button sends, and a successful send flips the
 * customer's flag and leaves the screen.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAccountSettingsRequest;
import pt.rocket.framework.requests.CustomerAddressCitiesRequest;
import pt.rocket.framework.requests.FormsNewsletterSignupRequest;
import pt.rocket.framework.requests.FormsNewsletterUnsubscribeRequest;
import pt.rocket.framework.requests.NewsletterCancelReasonsRequest;
import pt.rocket.framework.requests.NewsletterSignupRequest;
import pt.rocket.framework.requests.NewsletterUnsubscribeRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.GenericSpinnerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.forms.pojo.DynamicFormItem;
import pt.rocket.view.fragments.dialogs.CancelReasonsDialogFragment;
import pt.rocket.view.objects.CancelReason;
import pt.rocket.view.objects.City;
import pt.rocket.view.objects.Customer;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Keeps the built form, the picker lists and the current picks in fields because each step arrives
 * in a separate request callback, and later steps read what earlier ones stored.
 */
public class NewsletterFragment extends BaseFragment {

    private static final String TAG = NewsletterFragment.class.getName();
    /**
     * Built by loadForm from mCreateNewsletterForm and null until a form reply arrives. setCities,
     * setCancelReasons and the error display all look up items in it.
     */
    private DynamicForm mCreateNewsletterDynamicForm;

    private Form mCreateNewsletterForm = null;
    private CustomSpinner mCitiesSpinner = null;
    private CustomSpinner mCancelReasonsSpinner = null;
    private ArrayList<GenericObject> mCities = null;
    private ArrayList<GenericObject> mCancelReasonsArrayList = null;
    /**
     * Index into mCities of the city picked in the dialog; it stays -1 until a pick matches an
     * entry.
     */
    private int mCurrentCityPosition = -1;
    /**
     * Position of the last picked cancel reason, passed back to the reasons dialog so it reopens
     * on that choice; -1 before any pick.
     */
    private int mCurrentCancelReasonPosition = -1;
    /**
     * City picked in the dialog; once set, createContentValues writes its id into the city field.
     */
    private GenericObject mCurrentCity = null;
    private LinearLayout mNewsletterForm;
    private CustomTextView mNewsletterSubscriveText;
    private Button mSaveButton;

    public NewsletterFragment() {
        super(R.string.STRING_NEWSLETTER_TITLE, EnumSet.of(ActionBarMenuItem.SEARCH_SCREEN), true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.NEWSLETTER;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "ON ATTACH");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the customer that onSaveInstanceState wrote under the same key, since later
        // steps read CustomApplication.CUSTOMER directly.
        if (savedInstanceState != null) {
            CustomApplication.setCustomer((Customer) savedInstanceState.getParcelable("customer"));
        }
        // The loading indicator stays until the cities or cancel reasons arrive, or until an error
        // is handled.
        getBaseActivity().showLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen repeats the whole chain: settings, then
        // form, then cities or reasons.
        RequestManager.newRequest(new CustomerAccountSettingsRequest()).setCallback(mResponseCallback).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle metrics = new Bundle();
        getResources();
        metrics.putString("screen_name", "Settings Newsletter");
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.NEWSLETTER, metrics);
        getBaseActivity().hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        // Both picker dialogs are stored in mDialog, so this closes whichever one is open before
        // the fragment pauses.
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
        }

        getBaseActivity().setActionModeIsOn(true);
        getBaseActivity().hideSoftKeyboard();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    protected void onSuccessEvent(BaseRequest baseRequest) {
        // Starts empty so that the signup branch below can tell the unsubscribe case has not
        // filled it.
        ArrayList<Form> newsletterForms = new ArrayList<Form>();
        switch (baseRequest.getEventType()) {
        case GET_CUSTOMER_ACCOUNT_SETTINGS:
            // When the customer is not logged in or not set, nothing further is requested, so no
            // form is loaded.
            if (CustomApplication.INSTANCE.isLoggedIn() && CustomApplication.CUSTOMER != null) {
                // The same flag is read again in loadForm and in the save click, so the fetched
                // form, the follow-up list and the request sent all match the wording set here.
                if (CustomApplication.CUSTOMER.isNewsletterSubscribbed()) {
                    RequestManager.newRequest(new FormsNewsletterUnsubscribeRequest()).setCallback(mResponseCallback).execute();
                    mNewsletterSubscriveText.setText(String.format(getResources().getString(R.string.STRING_NEWSLETTER_UNSUBSCRIBE_TITLE),
                            getString(R.string.shopname)));
                    mSaveButton.setText(getResources().getString(R.string.STRING_MY_ACCOUNT_UNSUBSCRIBE_LABEL));
                } else {
                    RequestManager.newRequest(new FormsNewsletterSignupRequest()).setCallback(mResponseCallback).execute();
                    mNewsletterSubscriveText.setText(String.format(getResources().getString(R.string.STRING_NEWSLETTER_SUBSCRIBE_TITLE),
                            getString(R.string.shopname)));
                    mSaveButton.setText(getResources().getString(R.string.STRING_MY_ACCOUNT_SUBSCRIBE_LABEL));
                }
            }
            break;

        // This case has no break and falls through, so the shared code below picks the first form.
        case GET_UNSUBSCRIBE_NEWSLETTER_FORM_EVENT:
            newsletterForms = (ArrayList) ((FormsNewsletterUnsubscribeRequest) baseRequest).getResponse();

        case GET_NEWSLETTER_FORM_EVENT:
            // Only a signup request reaches here with the list still empty; an empty unsubscribe
            // reply stays empty.
            if (newsletterForms.isEmpty() && baseRequest instanceof FormsNewsletterSignupRequest) {
                newsletterForms = (ArrayList) ((FormsNewsletterSignupRequest) baseRequest).getResponse();
            }
            // Only the first returned form is used; if none came back, a form kept from an earlier
            // load is built again.
            if (!newsletterForms.isEmpty()) {
                mCreateNewsletterForm = newsletterForms.get(0);
            }
            if (mCreateNewsletterForm != null) {
                loadForm();
            }
            break;

        case GET_NEWSLETTER_CITIES_EVENT:
            ArrayList<City> cities = (ArrayList) ((CustomerAddressCitiesRequest) baseRequest).getResponse();
            mCities = new ArrayList<GenericObject>();
            if (cities != null) {
                for (City city : cities) {
                    // Cities without an id are dropped, because the id is what gets sent and what
                    // the picker matches on.
                    if (city.getId() != null) {
                        mCities.add(new GenericObject(city.getId(), city.getName()));
                    }
                }
            }
            setCities(mCreateNewsletterDynamicForm, mCities);
            getBaseActivity().hideLoading();
            break;
        case GET_NEWSLETTER_CANCEL_REASONS:
            // Kept as a field because the reasons dialog and generateCSVString both read it later.
            mCancelReasonsArrayList = (ArrayList) ((NewsletterCancelReasonsRequest) baseRequest).getResponse();
            setCancelReasons(mCreateNewsletterDynamicForm);
            getBaseActivity().hideLoading();
            break;
        case SUBSCRIBE_NEWSLETTER_EVENT:
            getBaseActivity().hideSoftKeyboard();
            Bundle metrics = new Bundle();
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.NEWSLETTER_SUBSCRIBE_MY_ACCOUNT, metrics);

            // Leaves the screen and then records the new state, so the next visit fetches the
            // unsubscribe form.
            FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
            CustomApplication.CUSTOMER.setNewsletterSubscription(true);
            break;
        case UNSUBSCRIBE_NEWSLETTER_EVENT:
            getBaseActivity().hideSoftKeyboard();

            Bundle unsubscribeBundle = new Bundle();
            // The tracked reason comes from the same mContentvalues that saveData sent, with the
            // reasons list turning a reason index into its name.
            unsubscribeBundle.putString("unsubscribe_reason", generateCSVString(mContentvalues, mCancelReasonsArrayList));
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.NEWSLETTER_UNSUBSCRIBE, unsubscribeBundle);

            FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
            CustomApplication.CUSTOMER.setNewsletterSubscription(false);
            break;
        default:
            break;
        }
    }

    /**
     * Handles request errors: shows form errors for the subscription requests and a generic error otherwise.
     * 
     * @param baseRequest The base request object.
     * @return Always true.
     */
    @Override
    protected boolean onErrorEvent(BaseRequest baseRequest) {
        getBaseActivity().hideLoading();
        // When the activity handles the error bundle itself, nothing more is shown here.
        if (!getBaseActivity().handleErrorResponse(baseRequest.getResponseBundle())) {
            Bundle bundle = baseRequest.getResponseBundle();
            switch (baseRequest.getEventType()) {
            case GET_CUSTOMER_ACCOUNT_SETTINGS:
                break;
            case SUBSCRIBE_NEWSLETTER_EVENT:
            case UNSUBSCRIBE_NEWSLETTER_EVENT:
                // Field errors keyed by item id are shown on the built form; the general save
                // error message follows either way.
                HashMap formErrors = (HashMap) bundle.getSerializable("responseerrormessagewithids");
                if (formErrors != null) {
                    mCreateNewsletterDynamicForm.setFormErrors(formErrors);
                }
                getBaseActivity().displayInformationMessage(getResources().getString(R.string.STRING_SAVE_ADDRESS_ERROR), true);
                getBaseActivity().setActionModeIsOn(true);
                break;
            default:
                getBaseActivity().showGenericError(bundle);
                break;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);
        View view = inflater.inflate(R.layout.newsletter_fragment_layout, container, false);
        mNewsletterSubscriveText = (CustomTextView) view.findViewById(R.id.newsletter_subscrive_text);
        // Default subscribe wording until the settings reply sets the matching text.
        mNewsletterSubscriveText.setText(String.format(getBaseActivity().getString(R.string.STRING_NEWSLETTER_SUBSCRIBE_TITLE),
                getString(R.string.shopname)));
        mSaveButton = (Button) view.findViewById(R.id.save_button);
        // A single listener dispatches on the view id; see mOnClickListener.
        mSaveButton.setOnClickListener(mOnClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNewsletterForm = (LinearLayout) view.findViewById(R.id.newsletter_form);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putParcelable("customer", CustomApplication.CUSTOMER);
    }

    /**
     * Collects the values to send. The cancel reason listener clears it and stores any free text,
     * and saveData then adds the form's own values on top. It is also read when an unsubscribe is
     * tracked.
     */
    private final ContentValues mContentvalues = new ContentValues();

    /**
     * Merges fresh form values into mContentvalues. putAll overwrites equal keys, so the free text
     * survives only when its key is not among the form's values. Returns the shared field itself,
     * not a new object.
     */
    private ContentValues saveData() {
        Log.i("CANCEL_FORM", "1 mContentvalues " + mContentvalues);
        ContentValues values = createContentValues(mCreateNewsletterDynamicForm);
        mContentvalues.putAll(values);
        Log.i("CANCEL_FORM", "2 mContentvalues " + mContentvalues);
        return mContentvalues;
    }

    /**
     * Reads the form's values. Any key containing city_newsletter gets the picked city's id. Any
     * other key containing reason gets the picked cancel reason's id. A key containing both words
     * is treated as a city field only, and keys stay as the form gave them when nothing was
     * picked.
     */
    private ContentValues createContentValues(DynamicForm dynamicForm) {
        ContentValues values = dynamicForm.save();
        Set<Map.Entry<String, Object>> entries = values.valueSet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            if (mCurrentCity != null && key.contains("city_newsletter")) {
                values.put(key, mCurrentCity.getId());
            } else {
                if (mCurrentCancelOption != null && key.contains("reason")) {
                    values.put(key, mCurrentCancelOption.getId());
                }
            }
        }
        return values;
    }

    /**
     * Wires the city_newsletter item. A click on its spinner view opens a searchable city dialog
     * over a copy of the list, preselected with mCurrentCity. The spinner is filled through
     * GenericSpinnerAdapter with a hint text. Nothing happens if the form has no such item.
     */
    private void setCities(DynamicForm dynamicForm, ArrayList<GenericObject> objects) {
        DynamicFormItem item = dynamicForm.getItemByKey("city_newsletter");
        if (item != null) {
            ViewGroup container = (ViewGroup) item.getControl();

            mCitiesSpinner = (CustomSpinner) container.findViewById(R.id.form_spinner_value);

            View spinnerView = container.findViewById(R.id.form_spinner_view);

            final ArrayList<GenericObject> cities = objects;

            spinnerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cities != null && isFragmentUIActive()) {
                        // ArrayList.clone gives the dialog a separate list object from mCities,
                        // which the pick listener later searches.
                        ArrayList<GenericObject> objects = (ArrayList<GenericObject>) cities.clone();
                        mDialog = DialogGenericFragment.newInstance(getResources().getString(
                                R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_POPUP_TITLE), null, null,
                                R.layout.dialog_layout_wihout_buttons, objects, mGenericDialogListener, 1,
                                DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE, mCurrentCity, null);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });

            // Fill spinner with the data
            GenericSpinnerAdapter spinnerAdapter = new GenericSpinnerAdapter(getBaseActivity(), getResources().getString(
                    R.string.STRING_SHIPPING_FEE_CALCULATION_CITY_HINT), cities);

            mCitiesSpinner.setAdapter(spinnerAdapter);
            mCitiesSpinner.setEnabled(true);
            mCitiesSpinner.setClickable(true);

            // With more than one city, the selection is set to the list size, one past the last
            // index (5 for five cities). With a single city, the spinner keeps its default
            // selection.
            if (cities.size() > 1) {
                mCitiesSpinner.setSelection(cities.size());
            }

            spinnerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same wiring as setCities for the reason item, but the click opens
     * CancelReasonsDialogFragment over mCancelReasonsArrayList itself, and the pick comes back
     * through mCancelReasonListener.
     */
    private void setCancelReasons(DynamicForm dynamicForm) {
        DynamicFormItem item = dynamicForm.getItemByKey("reason");
        if (item != null) {
            ViewGroup container = (ViewGroup) item.getControl();

            mCancelReasonsSpinner = (CustomSpinner) container.findViewById(R.id.form_spinner_value);

            View spinnerView = container.findViewById(R.id.form_spinner_view);
            Log.i("CANCEL_REASON_ERROR", " mCancelReasonsArrayList " + mCancelReasonsArrayList.size());

            spinnerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((null != mCancelReasonsArrayList) && isFragmentUIActive()) {

                        // The dialog gets the last picked position and free text so it reopens on
                        // the earlier choice.
                        mDialog = CancelReasonsDialogFragment.newInstance(mCancelReasonsArrayList, mCancelReasonListener,
                                mCurrentCancelReasonPosition, mCancelReasonTextOther);
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            });

            // Fill spinner With Data
            GenericSpinnerAdapter spinnerAdapter = new GenericSpinnerAdapter(getBaseActivity(), getResources().getString(
                    R.string.STRING_MY_ACCOUNT_CANCEL_REASONS_TITLE), mCancelReasonsArrayList);

            mCancelReasonsSpinner.setAdapter(spinnerAdapter);
            mCancelReasonsSpinner.setEnabled(true);
            mCancelReasonsSpinner.setClickable(true);

            // Unlike the cities case, the list size is set as the selection whatever the count.
            mCancelReasonsSpinner.setSelection(mCancelReasonsArrayList.size());

            spinnerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the dynamic form from mCreateNewsletterForm and replaces whatever mNewsletterForm
     * held. It prefills the email and the lower-case gender, then requests the list the form's
     * spinner needs. That spinner is filled only when the second reply arrives, after the
     * container has been added here.
     */
    private void loadForm() {
        mCreateNewsletterDynamicForm = FormFactory.getSingleton().createForm(13, getActivity(), mCreateNewsletterForm);
        try {
            // Clears views from an earlier load, since the chain reruns on each start.
            mNewsletterForm.removeAllViews();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        HashMap<String, String> dataToFill = new HashMap<String, String>();
        if (null != CustomApplication.INSTANCE.getCustomerUtils()) {
            dataToFill.put("email", CustomApplication.INSTANCE.getCustomerUtils().getEmail());
            if (CustomApplication.CUSTOMER.getGender() != null) {
                dataToFill.put("gender", CustomApplication.CUSTOMER.getGender().toString().toLowerCase());
            }
        }
        mCreateNewsletterDynamicForm.fillItemsWithValues(dataToFill);

        Bundle parameters = new Bundle();
        // Subscribed customers get cancel reasons; the others get cities, with the newsletter flag
        // set in the request parameters.
        if (CustomApplication.CUSTOMER.isNewsletterSubscribbed()) {
            RequestManager.newRequest(new NewsletterCancelReasonsRequest()).setCallback(mResponseCallback).execute();
        } else {
            parameters.putBoolean("newsletter", true);
            RequestManager.newRequest(new CustomerAddressCitiesRequest()).setParameters(parameters).setCallback(mResponseCallback).execute();
        }

        mNewsletterForm.addView(mCreateNewsletterDynamicForm.getContainer());
    }

    /****************************************************************************************/
    /*
     * EVENTS
     */
    /****************************************************************************************/

    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType dialogType, Object objectClicked, int position) {

            if (DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE == dialogType) {
                // Matches ids ignoring case; the first match wins and the loop stops.
                GenericObject currentCity = (GenericObject) objectClicked;
                for (int i = 0; i < mCities.size(); i++) {
                    GenericObject city = mCities.get(i);
                    Log.i("NEWSLETTER_FORM", " CITY " + city.getId() + " " + currentCity.getId());
                    if (city.getId().equalsIgnoreCase(currentCity.getId())) {
                        mCurrentCityPosition = i;
                        mCurrentCity = city;
                        break;
                    }
                }
                mCitiesSpinner.setSelection(mCurrentCityPosition);
            }

        }
    };

    private CancelReason mCurrentCancelOption = null;
    private String mCancelReasonTextOther = "";

    private final CancelReasonsDialogFragment.CancelReasonsDialogListener mCancelReasonListener = new CancelReasonsDialogFragment.CancelReasonsDialogListener() {

        @Override
        public void onDialogItemSelected(CancelReason objectClicked, int position, String anotherValue) {
            // Each new pick starts the values to send from scratch, which drops any earlier free
            // text.
            mContentvalues.clear();
            mCurrentCancelOption = objectClicked;
            mCurrentCancelReasonPosition = position;

            // Only a reason that carries its own form takes free text. That text is stored under
            // the form's name in mContentvalues and kept for reopening the dialog; otherwise the
            // remembered text is cleared.
            if (null != mCurrentCancelOption && mCurrentCancelOption.getForm() != null) {
                mContentvalues.put(mCurrentCancelOption.getForm().getName(), anotherValue.trim());
                mCancelReasonTextOther = anotherValue.trim();
            } else {
                mCancelReasonTextOther = "";
            }
            mCancelReasonsSpinner.setSelection(position);
            Log.i("CANCEL_FORM", " mContentvalues " + mContentvalues + " mCurrentCancelReasonPosition " + mCurrentCancelReasonPosition);

        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.save_button:

                // The button does nothing until a form reply has built the form.
                if (null != mCreateNewsletterDynamicForm) {
                    Bundle bundle = new Bundle();
                    // The merged values go under form_data, and the subscription flag picks
                    // unsubscribe or signup to match the form loaded for it.
                    bundle.putParcelable("form_data", saveData());

                    if (CustomApplication.CUSTOMER.isNewsletterSubscribbed()) {
                        RequestManager.newRequest(new NewsletterUnsubscribeRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    } else {
                        RequestManager.newRequest(new NewsletterSignupRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    }
                    getBaseActivity().showLoading();
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * Turns the sent values into a tracking string. Keys containing email are skipped. A key
     * containing reason has its value read as a one-based index into reasons, and that entry's name
     * ends the loop. Other values are appended with commas. Example: reason=2 with reasons [A, B]
     * gives pos 1 and the result B. A non-numeric or out-of-range value puts the raw value in csv
     * and the loop continues.
     */
    public String generateCSVString(ContentValues values, ArrayList<? extends GenericObject> reasons) {

        int pos;
        String key, csv = "";
        String filterEmail = "email";
        // ContentValues does not fix its iteration order, so which values come before the reason
        // entry can vary.
        for (Iterator<Map.Entry<String, Object>> it = values.valueSet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            key = entry.getKey().toString();
            Object value = entry.getValue();
            if (!key.contains(filterEmail)) {
                if (key.contains("reason")) {
                    try {
                        pos = 0;
                        if (reasons.size() >= pos)
                            pos = Integer.valueOf(value.toString()) - 1;
                        // The selected reason name replaces everything collected so far
                        csv = "" + reasons.get(pos).getName();
                        break;
                    } catch (Exception e) {
                        csv = "" + value;
                        e.printStackTrace();
                    }
                } else {
                    csv += value;
                }

                if (it.hasNext()) {
                    csv += ",";
                }
            }
        }

        return TextUtils.implode(",", csv);
    }

}
