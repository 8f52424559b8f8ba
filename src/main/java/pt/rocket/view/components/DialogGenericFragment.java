/*
 * Shows one configurable dialog for pick lists, searchable lists, numeric or message entry, a
 * prefilled text field with a terms notice, remote datasets, dynamic-form details and
 * check-version or rate prompts. Static factories pack titles, texts, labels, items and a
 * DialogType into the arguments and set listeners on the new instance. onCreateView loads the
 * chosen layout into a shared shell through a ViewStub, then onViewCreated picks one builder by
 * type. Results reach GenericDialogListener from onItemClick for list types or from onClick on the
 * buttons. The dynamic form sits in a static field shared by all instances, and onPause dismisses
 * the dialog and undoes its view changes.
 */
package pt.rocket.view.components;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetDatasetRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.DialogGenericAdapter;
import pt.rocket.view.adapters.DialogSearchableAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.forms.pojo.DynamicFormItem;
import pt.rocket.view.fragments.CreateProductPriceQuantitySizeFragment.SizeCardViewHolder;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.interfaces.ITermsCallback;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.Device;
import pt.rocket.view.utils.views.TouchableSpan;

/**
 * Acts as both the list's item-click listener and the click listener for ok and cancel buttons, so
 * both paths share mSelectedItem, mSelectedPosition and mType.
 */
public class DialogGenericFragment extends DialogFragment implements OnItemClickListener,
        OnClickListener {

    private static final String TAG = DialogGenericFragment.class.getSimpleName();

    /**
     * Selects both the builder run in onViewCreated and how clicks are reported; types not matched
     * in onViewCreated or isSpinnerPopup fall through to dialogWith2Buttons, and DIALOG_CANCELED
     * is only used as the type reported on cancel.
     */
    public enum DialogType {
        DIALOG_GENERIC, DIALOG_TEXT, DIALOG_TEXT_PHONE, DIALOG_QUANTITY, DIALOG_REGION, DIALOG_REGION_SEARCHABLE, DIALOG_CITY, DIALOG_CITY_SEARCHABLE, DIALOG_DISTRICT, DIALOG_FACEBOOK_USERNAME, DIALOG_PARTNER, DIALOG_SHIPPING, DIALOG_PAYMENT, DIALOG_PRODUCT_TYPE, DIALOG_SIZES, DIALOG_DATASET, DIALOG_WEIGHT, DIALOG_VOLUME, DIALOG_ITEM_DETAILS, DIALOG_MESSAGE, DIALOG_CHECK_VERSION, DIALOG_RATE_NOW, DIALOG_CANCELED, DIALOG_CANCEL_OPTIONS, DIALOG_GENERIC_WITH_CHECK_LIST, DIALOG_MESSAGE_WITH_CHECKBOX, DIALOG_TEXT_TWO_BUTTONS, DIALOG_SEARCHABLE_LIST
    }

    /**
     * Receives each result: the chosen list item, the entered text, or the validated form.
     * Position carries the list index or a status code: 0 for a confirmed text or form, 1 for a
     * cancelled text dialog, 2 or 3 for the message checkbox state.
     */
    public interface GenericDialogListener {
        public void onDialogItemSelected(final DialogType dialogtype, Object mSelectedObject, int position);
    }

    private ListView mContainerList;

    private MaterialEditText mEditTextView;

    private ViewStub mViewStub;

    private DialogGenericAdapter mGenericAdapter;

    private DialogSearchableAdapter mDialogSearchableAdapter;

    /**
     * Read from the arguments in onViewCreated; null until then, so isSpinnerPopup returns false
     * before the view exists.
     */
    private DialogType mType;

    /**
     * Set directly on the instance by the factories rather than stored in the arguments bundle, so
     * it lives only as long as this object.
     */
    private GenericDialogListener mClickListener;

    /**
     * Last item marked selected by onItemClick; reset to null at the start of every item click and
     * reported by onClick when ok is pressed in list dialogs.
     */
    private Object mSelectedItem;

    private Button mCustomButton;

    /**
     * Static, so every instance sees the form passed to the most recent newDynamicInstance call;
     * dialogItemDetails, onClick, processForm and onPause all read it.
     */
    private static DynamicForm sDynamicForm;

    /**
     * Row container found during an item-details search; onPause makes all its children visible
     * again so the filtering does not stay applied to the form.
     */
    private ViewGroup parentItemsView;

    private int mSelectedPosition;

    /**
     * Set only by the factory that takes a View.OnClickListener; when present it receives the
     * button clicks of check-version, rate-now and two-button layouts instead of onClick.
     */
    private View.OnClickListener mClickCheckVersionListener;

    /**
     * Holds the dynamic form's container while the item-details dialog shows it; onPause removes
     * the container from it again.
     */
    private LinearLayout mCustomizedContent;

    private TextView mWarningView;

    private CheckBox mCheckBox;

    /**
     * Called when the terms link or span is tapped in the username dialog; set only by
     * newTermsInstance, and only when a non-null callback is given.
     */
    private ITermsCallback mTermsCallback;
    
    /**
     * Holder the caller attaches with setTaggableView and reads back with getTaggableView; this
     * fragment only stores it.
     */
    private SizeCardViewHolder mTaggableView;
    
    /**
     * Text-only dialog using R.layout.dialog_layout_text_only, with no second button, no items and
     * no preselected object.
     */
    public static DialogGenericFragment newInstance(String title,
            String button1Title, String text, GenericDialogListener clickListener, DialogType type) {
        return newInstance(title, button1Title, null,
                R.layout.dialog_layout_text_only, null, clickListener, 1, type, null, text);
    }
    
    /**
     * Same as the text-only factory, but the caller chooses the layout.
     */
    public static DialogGenericFragment newInstance(String title,
            String button1Title, String text, int layout, GenericDialogListener clickListener, DialogType type) {
        return newInstance(title, button1Title, null,
                layout, null, clickListener, 1, type, null, text);
    }
    
    /**
     * Terms-aware text dialog; socialProvider ends up under the hint key, which
     * dialogFacebookUsername uses to prefill the field.
     */
    public static DialogGenericFragment newTermsInstance(String title, String button1Title, String text, int layout,
            GenericDialogListener clickListener, DialogType type, String socialProvider, ITermsCallback termsCallback) {
        return newTermsInstance(title, button1Title, null, layout, null, clickListener, 1, type, null, text, socialProvider, termsCallback);
    }

    /**
     * Returns a dialog backed by a dynamic form; the form goes into the shared static field rather
     * than the arguments bundle.
     */
    public static DialogFragment newInstance(String title, String button1Title, String button2Title, int layout, GenericDialogListener clickListener, DialogType type, DynamicForm dynamicForm) {

        return newDynamicInstance(title, button1Title, button2Title, layout, null, clickListener, 1, type, dynamicForm, null);

    }

    /**
     * Core factory. items must be null or an ArrayList whose elements are Parcelable, because it
     * is cast before being bundled; text is bundled only when non-null, so a null text leaves the
     * key absent.
     */
    public static DialogGenericFragment newInstance(String title,
            String button1Title, String button2Title, int layout, List<?> items,
            GenericDialogListener clickListener, int hasList, DialogType type, GenericObject selectedItem, String text) {

        DialogGenericFragment frag = new DialogGenericFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layout);
        args.putParcelableArrayList("items", (ArrayList<? extends Parcelable>) items);
        args.putString("title", title);
        if (text != null) {
            args.putString("text", text);
        }
        args.putString("button1_title", button1Title);
        args.putString("button2_title", button2Title);
        args.putInt("active_lists", hasList); // SEE IF IS NECESSARY
        args.putSerializable("type", type);
        args.putParcelable("selected_object", selectedItem);
        frag.mClickListener = clickListener;
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Like the core factory, but a non-null genericArrayList is bundled under data, which lets a
     * DIALOG_DATASET dialog build its list at once instead of fetching it.
     */
    public static DialogGenericFragment newInstance(String title,
            String button1Title, String button2Title, int layout, List<?> items,
            GenericDialogListener clickListener, int hasList, DialogType type, GenericObject selectedItem, String text, ArrayList<GenericObject> genericArrayList) {

        DialogGenericFragment frag = new DialogGenericFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layout);
        args.putParcelableArrayList("items", (ArrayList<? extends Parcelable>) items);
        args.putString("title", title);
        if (text != null) {
            args.putString("text", text);
        }
        if (genericArrayList != null ) {
            args.putParcelableArrayList("data", genericArrayList);
        }
        args.putString("button1_title", button1Title);
        args.putString("button2_title", button2Title);
        args.putInt("active_lists", hasList); // SEE IF IS NECESSARY
        args.putSerializable("type", type);
        args.putParcelable("selected_object", selectedItem);
        frag.mClickListener = clickListener;
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Like the core factory, but also bundles socialProvider under hint and keeps termsCallback on
     * the instance for the terms link.
     */
    public static DialogGenericFragment newTermsInstance(String title,
            String button1Title, String button2Title, int layout, List<?> items,
            GenericDialogListener clickListener, int hasList, DialogType type, GenericObject selectedItem, String text, String socialProvider, ITermsCallback termsCallback) {

        DialogGenericFragment frag = new DialogGenericFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layout);
        args.putParcelableArrayList("items", (ArrayList<? extends Parcelable>) items);
        args.putString("title", title);
        if (text != null) {
            args.putString("text", text);
        }
        if (socialProvider != null ) {
            args.putString("hint", socialProvider);
        }
        args.putString("button1_title", button1Title);
        args.putString("button2_title", button2Title);
        args.putInt("active_lists", hasList); // SEE IF IS NECESSARY
        args.putSerializable("type", type);
        args.putParcelable("selected_object", selectedItem);
        frag.mClickListener = clickListener;
        if(termsCallback!=null){
            frag.mTermsCallback = termsCallback;
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * Stores dynamicForm in the static field, replacing any form set by an earlier call, and
     * bundles no selected object.
     */
    public static DialogGenericFragment newDynamicInstance(String title, String button1Title, String button2Title, int layout, List<?> items, GenericDialogListener clickListener, int hasList,
            DialogType type, DynamicForm dynamicForm, String text) {
        DialogGenericFragment frag = new DialogGenericFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layout);
        args.putParcelableArrayList("items", (ArrayList<? extends Parcelable>) items);
        args.putString("title", title);
        if (text != null) {
            args.putString("text", text);
        }
        args.putString("button1_title", button1Title);
        args.putString("button2_title", button2Title);
        args.putInt("active_lists", hasList); // SEE IF IS NECESSARY
        args.putSerializable("type", type);
        sDynamicForm = dynamicForm;
        frag.mClickListener = clickListener;
        frag.setArguments(args);
        return frag;

    }
    
    /**
     * Prompt factory whose buttons go to buttonsClickListener; no GenericDialogListener, items or
     * selected object are set, so onClick reports nothing for these dialogs.
     */
    public static DialogGenericFragment newInstance(String title, String text, String button1Title,
            String button2Title, View.OnClickListener buttonsClickListener, int layout, DialogType type) {

        Log.d(TAG, "NEW INSTANCE: 3 Buttons");

        DialogGenericFragment frag = new DialogGenericFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layout);
        args.putString("title", title);
        if (text != null) {
            args.putString("text", text);
        }
        args.putString("button1_title", button1Title);  // ->cancel
        args.putString("button2_title", button2Title);  // ->ok
        frag.mClickCheckVersionListener = buttonsClickListener;
        args.putSerializable("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ON CREATE");
    }

    /**
     * Runs once the dialog window exists, so the full-width, content-height size applies to the
     * shown dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Inflates the common shell and swaps the type-specific layout in through the ViewStub;
     * layoutId falls back to R.layout.dialog_layout when the key is missing. The stub must receive
     * its layout resource before inflate, otherwise it has nothing to load.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Log.i(TAG, "ON CREATE VIEW");
        final Bundle args = getArguments();
        final int layout = args.getInt("layoutId", R.layout.dialog_layout);
        final View view = inflater.inflate(R.layout.dialog_generic_fragment, container);
        mViewStub = (ViewStub) view.findViewById(R.id.generic_dialog_container_stub);
        mViewStub.setLayoutResource(layout);
        mViewStub.inflate();
        return view;
    }

    /**
     * Dispatches to one builder per type; spinner types are tested first, so they never reach the
     * other branches. Builders look views up by id, so each layout must contain the ids its
     * builder reads.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // list2 exists only in list layouts; elsewhere the lookup returns null and item clicks are
        // never wired.
        mContainerList = (ListView) view.findViewById(R.id.list2);
        if (mContainerList != null) {
            mContainerList.setOnItemClickListener(this);
        }

        // Drops the system title bar because each layout draws its own title view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final Bundle args = getArguments();
        mType = (DialogType) args.getSerializable("type");
        Log.i("SELECT_SPINNER", " mType " + mType+" "+isSpinnerPopup());
        if (isSpinnerPopup()) {
            dialogWithoutButtons(view);
        } else {
            if (mType == DialogType.DIALOG_FACEBOOK_USERNAME) {
                dialogFacebookUsername(view);
            } else if (mType == DialogType.DIALOG_WEIGHT || mType == DialogType.DIALOG_VOLUME || mType == DialogType.DIALOG_MESSAGE || mType == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
                dialogWithEditText(view, mType);
            } else if (mType == DialogType.DIALOG_TEXT || mType == DialogType.DIALOG_TEXT_PHONE) {
                Log.i("TAG", " HAS ONE BUTTON");
                dialogWith1Button(view);
            } else if (mType == DialogType.DIALOG_DATASET) {
                // Request parameters; only dataset_url is set, taken from the text argument.
                final Bundle newArgs = new Bundle();

                // Without bundled data the list is fetched and built later in onSuccessEvent; with
                // data it is built now. For example, data holding three objects skips the request
                // entirely.
                if (null == args.getParcelableArrayList("data") || args.getParcelableArrayList("data").isEmpty()) {
                    // Offline, the loading overlay is shown and the stub content hidden; the
                    // request is issued either way.
                    if (!Device.checkConnection(CustomApplication.INSTANCE.getApplicationContext())) {
                        view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
                        if (mViewStub != null) {
                            mViewStub.setVisibility(View.GONE);
                        }
                    }
                    newArgs.putString("dataset_url", args.getString("text"));
                    RequestManager.newRequest(new GetDatasetRequest()).setParameters(newArgs).setCallback(mResponseCallback).execute();
                } else {
                    dialogDataset(args.getParcelableArrayList("data"));
                }

            } else if (mType == DialogType.DIALOG_ITEM_DETAILS) {
                dialogItemDetails(view);
            } else if (mType == DialogType.DIALOG_CHECK_VERSION) {
                // No second label means the single-button check-version layout.
                if (args.getString("button2_title") == null) {
                    dialogCheckVersionWith1Button(view);
                } else {
                    dialogCheckVersionWith2Buttons(view);
                }
            } else if (mType == DialogType.DIALOG_RATE_NOW) {
                dialogRateNow(view);
            } else if (mType == DialogType.DIALOG_SEARCHABLE_LIST || mType == DialogType.DIALOG_CITY_SEARCHABLE || mType == DialogType.DIALOG_REGION_SEARCHABLE) {
                // Searchable types are built only with a non-empty item list; with null or empty
                // items the inflated layout is left unpopulated.
                if (null != args.getParcelableArrayList("items") && !args.getParcelableArrayList("items").isEmpty()){
                    dialogSearchableDataset(args.getParcelableArrayList("items"));
                }
            } else {
                dialogWith2Buttons(view);
            }
        }
    }

    /**
     * The dialog does not outlive a pause: it dismisses itself, unhides rows hidden by the
     * item-details search, detaches the shared form container, and tells any target fragment the
     * dialog ended with RESULT_OK and no data.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
        if (parentItemsView != null) {
            for (int i = 0; i < parentItemsView.getChildCount(); i++) {
                parentItemsView.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
        // A view can have only one parent, so without this removal the next addView of the same
        // shared container would throw IllegalStateException.
        if (sDynamicForm != null && mCustomizedContent != null) {
            mCustomizedContent.removeView(sDynamicForm.getContainer());
        }

        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    /**
     * Spinner-style list: the button bar is hidden because onItemClick reports the choice and
     * dismisses on the first selecting tap.
     */
    private void dialogWithoutButtons(final View view) {
        final Bundle args = getArguments();
        Log.i("DIALOG_ID", " view " + view.getId());
        final String title = args.getString("title");
        final ArrayList<GenericObject> objects = args.getParcelableArrayList("items");
        final GenericObject selectedObject = args.getParcelable("selected_object");
        // Prefers the themed context so rows follow the app theme; falls back to the application
        // context when none is set.
        Context context = CustomApplication.INSTANCE.getThemeContext();
        if (context == null) {
            context = CustomApplication.INSTANCE.getApplicationContext();
        }

        mGenericAdapter = new DialogGenericAdapter(context, objects, selectedObject, mType, isSpinnerPopup());
        mContainerList.setAdapter(mGenericAdapter);
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        final View buttonContainer = view.findViewById(R.id.dialog_buttons);
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.GONE);
        }
        getActivity().getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getActivity().getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Text entry with an optional terms notice; ok and cancel go to onClick, which reports the
     * typed text with position 0 or cancels with position 1.
     */
    private void dialogFacebookUsername(final View view) {
        // SHOW EDITTEXT
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String button1Title = args.getString("button1_title");
        final String facebookUserName = args.getString("hint");

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        mEditTextView = (MaterialEditText) view.findViewById(R.id.form_edit_text_value);
        // Prefills only with a non-empty value, leaving the layout's hint visible otherwise.
        if (facebookUserName != null && !facebookUserName.isEmpty()) {
            mEditTextView.setText(facebookUserName);
        }
        
        // The terms notice appears only when the country enables it; tapping it calls
        // mTermsCallback, so the dialog must have been built with one.
        if(CustomApplication.INSTANCE.getCountry().getShowTermsRegistration()){
            View termsContainer = view.findViewById(R.id.terms_container);
            termsContainer.setVisibility(View.VISIBLE);
            TextView termsTextView = (TextView) view.findViewById(R.id.terms_text);
            TextView termsLink = (TextView) view.findViewById(R.id.terms_link);
            String termsTextPreview = String.format(getContext().getString(R.string.STRING_TERMS_SOCIAL_LOGIN),getContext().getString(R.string.STRING_OK));
    
            // RTL on API levels below 17 uses plain text plus a separate tappable link view
            // instead of an inline span.
            if (CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                termsTextView.setText(termsTextPreview);
                termsLink.setVisibility(View.VISIBLE);
                termsLink.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTermsCallback.callTermsAndConditions();
                    }
                });
            } else {
                // Appends the terms label after the preview and makes only that range clickable.
                // For example a 20-character preview and an 18-character label give a 39-character
                // text with the span from 21 to 39; indexOf takes the first match, so a label also
                // found inside the preview is linked there.
                String termsText = getContext().getString(R.string.STRING_TERMS_AND_CONDITIONS);
                String fullTermsText = termsTextPreview+" "+termsText;
                int termsStart = fullTermsText.indexOf(termsText);
                int endOfTerms = termsStart + termsText.length();
                SpannableString spanString = new SpannableString(fullTermsText);
                TouchableSpan termsSpan = new TouchableSpan(0xFF2196F3, 0xFFFFFFFF) {
                    @Override
                    public void onClick(View view) {
                        mTermsCallback.callTermsAndConditions();
                    }
                };
                spanString.setSpan(termsSpan, termsStart, endOfTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what lets the span's onClick receive taps.
                termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                termsTextView.setText(spanString);
                termsTextView.setHighlightColor(getResources().getColor(android.R.color.white));
            }
        }
        final Button ok = (Button) view.findViewById(R.id.ok_button);
        ok.setOnClickListener(this);
        final View cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(this);
        ok.setText(button1Title);
        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Single-field entry for weight, volume or a message. The ok button is enabled only while the
     * input is acceptable, and onClick reads the text back when ok is pressed.
     */
    private void dialogWithEditText(final View view, final DialogType type) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String button1Title = args.getString("button1_title");
        final String text = args.getString("text");
        final String hint = args.getString("hint");
        final Button ok = (Button) view.findViewById(R.id.ok_button);
        ok.setOnClickListener(this);
        ok.setText(button1Title);
        final View cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(this);
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        mEditTextView = (MaterialEditText) view.findViewById(R.id.form_edit_text_value);
        mWarningView = (TextView) view.findViewById(R.id.alert_message);
        // Fills the shop name into the warning text taken from the layout.
        mWarningView.setText(String.format(mWarningView.getText().toString(),getString(R.string.shopname)));

        if (type == DialogType.DIALOG_VOLUME) {
            mEditTextView.setHint(getString(R.string.STRING_VOLUME));
        }

        if (type == DialogType.DIALOG_WEIGHT) {
            mEditTextView.setHint(getString(R.string.STRING_WEIGHT));
        }

        if (type == DialogType.DIALOG_MESSAGE || type == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
            mEditTextView.setHint(getString(R.string.STRING_ENTER_MESSAGE));
        }

        // Two country flags decide the checkbox: changeable and private by default gives a checked
        // box with warning; changeable and public gives an unchecked box, no warning; fixed and
        // public hides the box, unchecked, with the public warning; fixed and private hides it,
        // checked, no warning. onClick turns checked into position 2 and unchecked into 3.
        if (type == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_item);
            mCheckBox.setVisibility(View.VISIBLE);
            if (CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility()
                    && !CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()) {
                mCheckBox.setChecked(true);
                mWarningView.setVisibility(View.VISIBLE);
            } else if (CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility()
                    && CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()) {
                mCheckBox.setChecked(false);
                mWarningView.setVisibility(View.GONE);
            } else if (!CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility()
                    && CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()) {
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(false);
                mWarningView.setVisibility(View.VISIBLE);
                mWarningView.setText("(" + getString(R.string.STRING_PUBLIC_WARNING) + ")");
            } else {
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(true);
                mWarningView.setVisibility(View.GONE);
            }
            
            if(!CustomApplication.INSTANCE.getCountry().isBuyerChangeMessageVisibility() && CustomApplication.INSTANCE.getCountry().isMessagePublicByDefault()){
                mWarningView.setText("(" + getString(R.string.STRING_PUBLIC_WARNING) + ")");
            }
            
            if(mCheckBox != null){
                // Keeps the warning in step with the box: visible only while checked.
                mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            mWarningView.setVisibility(View.VISIBLE);
                        }else{
                            mWarningView.setVisibility(View.GONE);
                        }
                    }
                });
            }

        }

        // An explicit hint argument overrides the type-based hint set above.
        if (hint != null) {
            mEditTextView.setHint(hint);
        }
        // Prefilled text leaves ok enabled; an empty start disables ok until the watcher sees
        // acceptable input.
        if (text != null) {
            mEditTextView.setText(text);
        } else {
            ok.setEnabled(false);
        }
        mEditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Weight and volume need a number above zero: 2.5 enables ok, while 0, -1, abc or
                // empty text disable it, the last two through NumberFormatException. Other types
                // only need a non-empty field.
                if (type == DialogType.DIALOG_WEIGHT || type == DialogType.DIALOG_VOLUME) {
                    try {
                        Float.parseFloat(s.toString());
                        ok.setEnabled(Float.parseFloat(s.toString()) > 0 ? true : false);
                    } catch (final NumberFormatException e) {
                        ok.setEnabled(false);
                        e.printStackTrace();
                    }
                } else {
                    ok.setEnabled(s.length() > 0 ? true : false);
                }
            }
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // Messages hide the unit label, allow sentence-capitalised multi-line text and cap input
        // at 300 characters.
        if (type == DialogType.DIALOG_MESSAGE || type == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
            view.findViewById(R.id.unit).setVisibility(View.GONE);
            mEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            if (type == DialogType.DIALOG_MESSAGE || type == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {

                mEditTextView.setSingleLine(false);
                final InputFilter[] fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(300);
                mEditTextView.setFilters(fArray);
            }

        } else {
            // Numeric types show the country's weight or volume unit beside the field when the
            // country and the metric are available.
            if (null != CustomApplication.INSTANCE.getCountry()) {
                if (DialogType.DIALOG_WEIGHT == type && null != CustomApplication.INSTANCE.getCountry().getWeightMetric()) {
                    ((TextView) view.findViewById(R.id.unit)).setText(CustomApplication.INSTANCE.getCountry().getWeightMetric());
                } else if (DialogType.DIALOG_VOLUME == type && null != CustomApplication.INSTANCE.getCountry().getVolumeMetric()) {
                    ((TextView) view.findViewById(R.id.unit)).setText(CustomApplication.INSTANCE.getCountry().getVolumeMetric());
                }
            }
        }

        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        // After 300 ms the field takes focus and the soft keyboard is requested, so the request
        // runs after the dialog has appeared.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mEditTextView.requestFocus();
                mEditTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                final InputMethodManager mgr = (InputMethodManager) CustomApplication.INSTANCE.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(mEditTextView, 0);
            }
        }, 300);

    }

    /**
     * Text dialog with only an ok button; cancel is hidden, so closing through the buttons always
     * goes through onClick with the ok id.
     */
    private void dialogWith1Button(final View view) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String text = args.getString("text");
        final String button1Title = args.getString("button1_title");

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }

        if (text != null) {
            // The autolink mask must be set before setText, since links are added when the text is
            // set; DIALOG_TEXT_PHONE thus makes phone numbers tappable.
            if (DialogType.DIALOG_TEXT_PHONE == mType) {
                final TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            }
            ((TextView) view.findViewById(R.id.text)).setText(text);
        }
        view.findViewById(R.id.ok_button).setOnClickListener(this);
        final Button ok = (Button) view.findViewById(R.id.ok_button);
        ok.setText(button1Title);

        final View cancel = view.findViewById(R.id.cancel_button);
        cancel.setVisibility(View.GONE);
        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Builds the dataset list, called from onViewCreated with bundled data or from onSuccessEvent
     * after the fetch; it uses getView, so the view must already exist. Ok stays disabled until an
     * item click enables it, and the choice is reported from onClick.
     */
    private void dialogDataset(final ArrayList<GenericObject> objects) {

        final Bundle args = getArguments();
        Log.i(TAG, "--- BUILD DATASET DIALOG -> " + objects);
        final View view = getView();
        final String title = args.getString("title");
        final String button1_title = args.getString("button1_title");
        final String button2_title = args.getString("button2_title");
        final GenericObject selectedObject = args.getParcelable("selected_object");

        mGenericAdapter = new DialogGenericAdapter(CustomApplication.INSTANCE.getThemeContext(), objects, selectedObject, mType, isSpinnerPopup());
        mContainerList.setAdapter(mGenericAdapter);
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        mCustomButton = (Button) view.findViewById(R.id.ok_button);
        mCustomButton.setOnClickListener(this);
        mCustomButton.setText(button1_title);
        mCustomButton.setVisibility(View.VISIBLE);
        mCustomButton.setEnabled(false);
        // No second label hides cancel and the separator line.
        if (TextUtils.isEmpty(button2_title)) {
            view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            view.findViewById(R.id.grey_line_vertical).setVisibility(View.GONE);
        }
        final Button cancel = (Button) view.findViewById(R.id.cancel_button);
        cancel.setText(button2_title);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Default builder for any type not handled elsewhere. It accepts layouts using either
     * title/text or dialog_title/dialog_text ids.
     */
    private void dialogWith2Buttons(final View view) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String button1Title = args.getString("button1_title");
        final String button2Title = args.getString("button2_title");
        final ArrayList<GenericObject> objects = args.getParcelableArrayList("items");
        final GenericObject selectedObject = args.getParcelable("selected_object");
        final String text = args.getString("text");

        // Only list layouts get an adapter; plain text layouts have no list2.
        if (mContainerList != null) {
            mGenericAdapter = new DialogGenericAdapter(CustomApplication.INSTANCE.getThemeContext(), objects, selectedObject, mType, isSpinnerPopup());
            mContainerList.setAdapter(mGenericAdapter);
        }
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView == null) {
            titleView = (TextView) view.findViewById(R.id.dialog_title);
        }
        // An empty title, or no title view at all, hides whichever title container the layout has.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            if (view.findViewById(R.id.dialog_title_container) != null) {
                view.findViewById(R.id.dialog_title_container).setVisibility(View.GONE);
            }
            if (view.findViewById(R.id.title_dialog_container) != null) {
                view.findViewById(R.id.title_dialog_container).setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(text)) {
            if (null != view.findViewById(R.id.text)) {
                ((TextView) view.findViewById(R.id.text)).setText(text);
            } else if (null != view.findViewById(R.id.dialog_text)) {
                ((TextView) view.findViewById(R.id.dialog_text)).setText(text);
            }
        }

        final Button ok = (Button) view.findViewById(R.id.ok_button);
        ok.setText(button1Title);

        if (TextUtils.isEmpty(button2Title)) {
            view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            view.findViewById(R.id.grey_line_vertical).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
            if (view.findViewById(R.id.grey_line_vertical) != null) {
                view.findViewById(R.id.grey_line_vertical).setVisibility(View.VISIBLE);
            }
        }

        final Button cancel = (Button) view.findViewById(R.id.cancel_button);
        cancel.setText(button2Title);
        // Buttons go to the external listener when the prompt factory supplied one; otherwise
        // onClick handles them according to mType.
        if (mClickCheckVersionListener == null) {
            view.findViewById(R.id.cancel_button).setOnClickListener(this);
            view.findViewById(R.id.ok_button).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ok_button).setOnClickListener(mClickCheckVersionListener);
            view.findViewById(R.id.cancel_button).setOnClickListener(mClickCheckVersionListener);
        }
        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Searchable list without an ok button: typing filters the adapter, and a selecting tap in
     * onItemClick reports and dismisses.
     */
    private void dialogSearchableDataset(final ArrayList<GenericObject> objects) {

        final Bundle args = getArguments();
        final View view = getView();
        Log.i(TAG, "--- BUILD DATASET DIALOG -> " + objects);
        view.findViewById(R.id.customized_container);
        mCustomizedContent = (LinearLayout) view.findViewById(R.id.customized_content);

        final SearchView mSearchView = (SearchView) view.findViewById(R.id.search_edit_text_customized_content);
        mSearchView.setQueryHint(getString(R.string.STRING_ACTION_SEARCH));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setVisibility(View.VISIBLE);
        final String title = args.getString("title");
        final GenericObject selectedObject = args.getParcelable("selected_object");
        // Adapter mode: a title equal to the choose-size string uses dataset mode, city and region
        // searchable share the city mode, and other types pass their own type. The title must be
        // non-null for this comparison.
        if (args.getString("title").equals(getResources().getString(R.string.STRING_CHOOSE_SIZE))) {
            mDialogSearchableAdapter = new DialogSearchableAdapter(CustomApplication.INSTANCE.getThemeContext(), objects, selectedObject,
                    DialogType.DIALOG_DATASET);
        } else if(mType.equals(DialogType.DIALOG_CITY_SEARCHABLE) || mType.equals(DialogType.DIALOG_REGION_SEARCHABLE)){
            mDialogSearchableAdapter = new DialogSearchableAdapter(CustomApplication.INSTANCE.getThemeContext(), objects, selectedObject,
                    DialogType.DIALOG_CITY_SEARCHABLE);
        } else {
            mDialogSearchableAdapter = new DialogSearchableAdapter(CustomApplication.INSTANCE.getThemeContext(), objects, selectedObject,
                    mType);
        }
        mContainerList.setAdapter(mDialogSearchableAdapter);
        mContainerList.setDivider(null);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Returning false leaves submit handling to the SearchView; filtering already happens
            // on each change.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mDialogSearchableAdapter.filter(newText);
                return true;
            }

        });

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

    }

    /**
     * Shows the shared dynamic form in a scroll view with a search box that hides rows whose label
     * does not match. Ok validates and reports the form in onClick. Needs sDynamicForm set, with a
     * first control whose dataset maps ids to displayed names.
     */
    private void dialogItemDetails(final View view) {

        final Bundle args = getArguments();
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.customized_container);
        mCustomizedContent = (LinearLayout) view.findViewById(R.id.customized_content);

        final SearchView mSearchView = (SearchView) view.findViewById(R.id.search_edit_text_customized_content);
        mSearchView.setQueryHint(getString(R.string.STRING_ACTION_SEARCH));
        mSearchView.setIconifiedByDefault(false);

        scrollView.setVisibility(View.VISIBLE);

        final String title = args.getString("title");
        final String button1Title = args.getString("button1_title");
        final String button2Title = args.getString("button2_title");

        // This attachment is undone in onPause.
        mCustomizedContent.addView(sDynamicForm.getContainer());
        final DynamicFormItem dynamicFormItem = sDynamicForm.getControls().get(0);
        final Map<String, String> mapValuesDisplayed = dynamicFormItem.getDataSet();
        // SearchView

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

            // Hides the keyboard on close; returning true marks the close as handled by this
            // listener.
            @Override
            public boolean onClose() {
                ((BaseActivity) getActivity()).hideSoftKeyboard(view);
                return true;
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Each change recomputes matching names and toggles row visibility. For example with
            // names Red, Green and Blue, the query e keeps all three, while bl keeps only Blue.
            @Override
            public boolean onQueryTextChange(String newText) {
                final List<String> itemsToSearch = filterList(newText, mapValuesDisplayed);

                parentItemsView = getParentView(sDynamicForm.getBase());
                adaptViewsWithFilteredList(parentItemsView, itemsToSearch);
                return true;
            }

        });

        final TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        final Button ok = (Button) view.findViewById(R.id.ok_button);
        ok.setOnClickListener(this);
        ok.setText(button1Title);

        if (TextUtils.isEmpty(button2Title)) {
            view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
            view.findViewById(R.id.grey_line_vertical).setVisibility(View.GONE);
        }
        final Button cancel = (Button) view.findViewById(R.id.cancel_button);
        cancel.setText(button2Title);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

    }

    /**
     * Walks down through first children until reaching a group whose first child is exactly a
     * SwitchCompat, then returns that group's parent, the container holding all rows. Every step
     * casts to ViewGroup, so the first-child chain must reach such a switch.
     */
    private ViewGroup getParentView(ViewGroup base) {
        View v = base.getChildAt(0);
        while (v.getClass() != SwitchCompat.class) {
            base = (ViewGroup) base.getChildAt(0);
            v = base.getChildAt(0);
        }

        return (ViewGroup) base.getParent();
    }

    /**
     * Each child of parent is treated as a row whose second child is its label; a row stays
     * visible only if its label text is in itemsToSearch, compared exactly.
     */
    private void adaptViewsWithFilteredList(ViewGroup parent, final List<String> itemsToSearch) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final ViewGroup currentViewGroup = (ViewGroup) parent.getChildAt(i);
            final TextView tv = (TextView) currentViewGroup.getChildAt(1);
            currentViewGroup.setVisibility(itemsToSearch.contains(tv.getText().toString()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     *
     * @param query
     *            the search query
     * @param mapValuesDisplayed
     *            , the key has ids, the value has names.
     * @return the list of names that matches the query;
     */
    private List<String> filterList(final String query, final Map<String, String> mapValuesDisplayed) {

        final List<String> result = new ArrayList<String>();
        for (final Map.Entry<String, String> entry : mapValuesDisplayed.entrySet()) {
            // Case-insensitive substring match on names only; an empty query matches every name,
            // results follow map iteration order, and a name shared by two ids appears twice.
            if (entry.getValue().toLowerCase().contains(query.toLowerCase())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Two adapter paths. With the generic adapter, setSelected tells whether the row became
     * selected, and only then is the item stored; spinner types report and dismiss at once, others
     * wait for ok. With the searchable adapter, a selection is reported immediately and the dialog
     * dismissed.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Reset so a click that selects nothing leaves no stale item for onClick to report.
        mSelectedItem = null;
        if (mGenericAdapter != null) {
            if (mGenericAdapter.setSelected(position,mType)) {
                mSelectedItem = mGenericAdapter.getItem(position);
                mSelectedPosition = position;
                Log.d("CLICKED", "POSITION:" + position + " selected Item " + ((GenericObject) mSelectedItem).getName());
            }
            // Enables the dataset dialog's ok button after any click, whether or not a row became
            // selected.
            if (mCustomButton != null) {
                mCustomButton.setEnabled(true);
            }
            mGenericAdapter.notifyDataSetChanged();
            if (isSpinnerPopup() && mSelectedItem != null) {
                if (mClickListener != null) {
                    mClickListener.onDialogItemSelected(mType, mSelectedItem, mSelectedPosition);
                }
                dismiss();
            }
        } else if (mDialogSearchableAdapter != null) {
            if (mDialogSearchableAdapter.setSelected(position, mType)) {
                mSelectedItem = mDialogSearchableAdapter.getItem(position);
                mSelectedPosition = position;
                Log.d("CLICKED", "POSITION:" + position + " selected Item " + ((GenericObject) mSelectedItem).getName());
            }
            if (mSelectedItem != null) {
                if (mClickListener != null) {
                    mClickListener.onDialogItemSelected(mType, mSelectedItem, mSelectedPosition);
                }
                dismiss();
            }
           
        }
    }

    /**
     * Single-button prompt whose click goes only to mClickCheckVersionListener, not to onClick. A
     * null title hides the title container.
     */
    private void dialogCheckVersionWith1Button(final View view) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String text = args.getString("text");
        final String button1_title = args.getString("button1_title");

        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_text)).setText(text);

        view.findViewById(R.id.button1).setOnClickListener(mClickCheckVersionListener);
        ((Button) view.findViewById(R.id.button1)).setText(button1_title);

        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        if (title == null) {
            view.findViewById(R.id.title_container).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        }
    }

    /**
     * Two-button prompt: the button1 label goes on the cancel button and the button2 label on the
     * ok button, and both clicks go to mClickCheckVersionListener. An empty second label hides the
     * ok button and separator.
     */
    private void dialogCheckVersionWith2Buttons(final View view) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String text = args.getString("text");
        final String button1_title = args.getString("button1_title");
        final String button2_title = args.getString("button2_title");

        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_text)).setText(text);

        final Button cancel = (Button) view.findViewById(R.id.cancel_button);
        final Button ok = (Button) view.findViewById(R.id.ok_button);

        if (cancel != null) {
            cancel.setOnClickListener(mClickCheckVersionListener);
            cancel.setText(button1_title);
        }
        if (ok != null) {
            if (TextUtils.isEmpty(button2_title)) {
                ok.setVisibility(View.GONE);
                view.findViewById(R.id.grey_line_vertical).setVisibility(View.GONE);
            } else {
                ok.setText(button2_title);
                ok.setOnClickListener(mClickCheckVersionListener);
            }
        }
        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        if (title == null) {
            view.findViewById(R.id.title_container).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        }
    }

    /**
     * Prompt with up to three buttons sharing mClickCheckVersionListener, which must tell them
     * apart by view id. An empty label hides its button together with the shared separator line.
     */
    private void dialogRateNow(final View view) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String button1_title = args.getString("button1_title");
        final String button2_title = args.getString("button2_title");
        final String button3_title = args.getString("button3_title");
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);

        view.findViewById(R.id.button1).setOnClickListener(mClickCheckVersionListener);
        ((Button) view.findViewById(R.id.button1)).setText(button1_title);

        if (TextUtils.isEmpty(button2_title)) {
            view.findViewById(R.id.button2).setVisibility(View.GONE);
            view.findViewById(R.id.grey_line_vertical).setVisibility(View.GONE);
        } else {
            ((Button) view.findViewById(R.id.button2)).setText(button2_title);
            view.findViewById(R.id.button2).setOnClickListener(mClickCheckVersionListener);
        }
        if (TextUtils.isEmpty(button3_title)) {
            view.findViewById(R.id.button3).setVisibility(View.GONE);
            view.findViewById(R.id.grey_line_vertical).setVisibility(View.GONE);
        } else {
            ((Button) view.findViewById(R.id.button3)).setText(button3_title);
            view.findViewById(R.id.button3).setOnClickListener(mClickCheckVersionListener);
        }

        getActivity().getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        if (title == null) {
            view.findViewById(R.id.title_container).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        }
    }

    /**
     * Handles ok and cancel for builders that register this fragment. Ok reports according to type
     * and normally dismisses; only a failed item-details validation keeps the dialog open.
     */
    @Override
    public void onClick(final View v) {

        boolean dismissDialog = true;
        final int id = v.getId();
        if (id == R.id.ok_button) {
            // Generic lists report only when an item was selected; ok with nothing chosen simply
            // dismisses.
            if (mType == DialogType.DIALOG_GENERIC) {
                if (mSelectedItem != null) {
                    if (mClickListener != null) {
                        mClickListener.onDialogItemSelected(mType, mSelectedItem, mSelectedPosition);
                    }
                }
            } else if (mType == DialogType.DIALOG_FACEBOOK_USERNAME || mType == DialogType.DIALOG_WEIGHT
                    || mType == DialogType.DIALOG_VOLUME || mType == DialogType.DIALOG_MESSAGE || mType == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
                // Text dialogs report the field content as the object; with no field the result is
                // an empty string.
                String result = "";
                if (mEditTextView != null) {
                    result = mEditTextView.getText().toString();
                }
                if (mClickListener != null) {
                    // Position carries the checkbox state: 2 when checked, 3 when not; other text
                    // dialogs use 0.
                    if(mType == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX){
                        mClickListener.onDialogItemSelected(mType, result, mCheckBox.isChecked()? 2 : 3);
                    }else{
                        mClickListener.onDialogItemSelected(mType, result, 0);
                    }
                }
            } else if (mType == DialogType.DIALOG_ITEM_DETAILS) {

                // Clears old errors and revalidates; a true result from setValidationErrors
                // reports the form with position 0 and dismisses, a false one shows a toast and
                // keeps the dialog open.
                sDynamicForm.clearFormErrors();
                if (sDynamicForm != null) {
                    dismissDialog = sDynamicForm.setValidationErrors();
                }
                if (dismissDialog) {
                    if (mClickListener != null) {
                        mClickListener.onDialogItemSelected(mType, sDynamicForm, 0);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.STRING_TRANSACTION_DETAILS_PARTNERS_POPUP_TITLE), Toast.LENGTH_LONG).show();

                }

            } else if (mType == DialogType.DIALOG_TEXT_TWO_BUTTONS) {
                 mClickListener.onDialogItemSelected(mType, mSelectedItem, mSelectedPosition);
                
            } else {
                // Remaining types report only when an item is selected, then dismiss.
                if (mSelectedItem != null) {
                    if (mClickListener != null) {
                        mClickListener.onDialogItemSelected(mType, mSelectedItem, mSelectedPosition);
                    }
                }
            }
            if (dismissDialog) {
                dismiss();
            }
        } else if (id == R.id.cancel_button) {
            Log.i("7214", " type " + mType);
            // Cancel always dismisses. Text dialogs report under their own type with position 1;
            // every other type reports DIALOG_CANCELED with the original DialogType as the object,
            // so the listener can tell which dialog was closed.
            if (mClickListener != null) {
                if (mType == DialogType.DIALOG_FACEBOOK_USERNAME || mType == DialogType.DIALOG_WEIGHT
                        || mType == DialogType.DIALOG_VOLUME || mType == DialogType.DIALOG_MESSAGE || mType == DialogType.DIALOG_MESSAGE_WITH_CHECKBOX) {
                    mClickListener.onDialogItemSelected(mType, mSelectedItem, 1);
                } else {
                    // either cancel button or 1 button
                    mClickListener.onDialogItemSelected(DialogType.DIALOG_CANCELED, mType, mSelectedPosition);
                }

            }
            dismiss();
        }
    }

    /**
     * Eleven types count as spinner popups: they get the button-less list and report on a single
     * selecting tap.
     */
    private boolean isSpinnerPopup() {

        return (
                mType == DialogType.DIALOG_QUANTITY || 
                mType == DialogType.DIALOG_REGION || 
                mType == DialogType.DIALOG_CITY || 
                mType == DialogType.DIALOG_DISTRICT || 
                mType == DialogType.DIALOG_PARTNER || 
                mType == DialogType.DIALOG_SHIPPING || 
                mType == DialogType.DIALOG_PAYMENT || 
                mType == DialogType.DIALOG_PRODUCT_TYPE ||
                mType == DialogType.DIALOG_SIZES ||
                mType == DialogType.DIALOG_CANCEL_OPTIONS ||
                mType == DialogType.DIALOG_GENERIC_WITH_CHECK_LIST
        );
    }

    /**
     * Guards asynchronous callbacks: true only while attached, not detached and not being removed.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Lets the caller validate the shared form and report it with position 0 while the dialog
     * stays open; nothing is reported when the form is absent, invalid or there is no listener.
     */
    public void processForm() {
        if (sDynamicForm != null && sDynamicForm.setValidationErrors() && mClickListener != null) {
            mClickListener.onDialogItemSelected(mType, sDynamicForm, 0);
        }
    }

    /**
     * Callback for the dataset request; results arriving after the fragment left the UI are only
     * logged, since the handlers touch views and the activity.
     */
    protected final IResponseCallback mResponseCallback = new IResponseCallback() {
        
        @Override
        public void onRequestError(final BaseRequest request) {
            if(isFragmentUIActive()){
                onErrorEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestError ui fragment not active");
            }
        }
        
        @Override
        public void onRequestComplete(final BaseRequest request) {
            if (DialogGenericFragment.this.isFragmentUIActive()) {
                DialogGenericFragment.this.onSuccessEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestComplete ui fragment not active");
            }
        }
    };
    

    /**
     * Only GET_DATASET_EVENT is handled, building the dataset dialog from the fetched list; other
     * event types are ignored.
     */
    protected void onSuccessEvent(final BaseRequest request) {
        switch (request.getEventType()) {
            case GET_DATASET_EVENT:
                final GetDatasetRequest getDatasetRequest = (GetDatasetRequest) request;
                dialogDataset(getDatasetRequest.getResponse());
                break;
            
            default:
                break;
        }

    }

    /**
     * Lets the host activity show the error and hide its loading state, then closes the dialog.
     * The host must be a BaseActivity for the casts to hold. Always returns true.
     */
    protected boolean onErrorEvent(final BaseRequest request) {
        ((BaseActivity) getActivity()).handleErrorResponse(request.getResponseBundle());
        ((BaseActivity) getActivity()).hideLoading();
        dismiss();
        return true;
    }

    public void setTaggableView(SizeCardViewHolder holder) {
        mTaggableView = holder;
    }
   
    public SizeCardViewHolder getTaggableView() {
        return mTaggableView;
    }

}
