/*
 * Shows a full-screen dialog where the user picks a shipping action from a spinner and confirms a
 * shipment change. Choosing an action of type "form" fetches a form through GetFormRequest and
 * renders it into a container, while other actions hide that container. Save either sends a
 * GetShipmentChangeRequest through the shared response callback, or hands the filled form's data
 * to the caller's listener with SEND_FORM_EVENT. Request results come back through
 * mResponseCallback, which drops them once the fragment is no longer active. The activity passed
 * to newInstance is kept in a field and is used for showing messages and screens.
 */
package pt.rocket.view.fragments.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetFormRequest;
import pt.rocket.framework.requests.GetShipmentChangeRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.ShippingCarriersAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.fragments.FragmentType;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.ShippingAction;
import pt.rocket.view.utils.ScreenManager;

public class GenericSpinnerDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    
    private static String TAG = GenericSpinnerDialogFragment.class.getSimpleName();
    
    /**
     * The activity from newInstance. The success and error paths use it after calling dismiss.
     */
    private BaseActivity mContext;    
    private GenericSpinnerDialogListener mClickListener;
    private View mLoading;
    private ArrayList<ShippingAction> mShippingActions;
    private ShippingAction mCurrentShippingAction;
    private LinearLayout mDynamicFormContainer;
    /**
     * Stays null until a form response arrives. Save uses null here to decide whether form data
     * and the required-fields check apply.
     */
    private DynamicForm mCurrentActionForm = null;
    
    /**
     * Items and title go into the arguments bundle, while the listener and the activity are
     * assigned directly and are not part of the arguments.
     */
    public static GenericSpinnerDialogFragment newInstance(BaseActivity context, ArrayList<? extends Parcelable> items, String title, GenericSpinnerDialogListener clickListener) {
        GenericSpinnerDialogFragment f = new GenericSpinnerDialogFragment();
        
        Bundle args = new Bundle();
        args.putParcelableArrayList("items", items);
        args.putString("title", title);
        f.setArguments(args);
        f.mClickListener = clickListener;
        f.mContext = context;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog lacks the listener and activity that newInstance
        // hands over, so it closes instead of showing.
        if (mClickListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }
    
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_shipping_carriers);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (savedInstanceState == null) {
            dialog.show();
        }
        
        Bundle args = getArguments();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(args.getString("title"));
        ArrayList<? extends Parcelable> items = args.getParcelableArrayList("items");
        CustomSpinner carriersSpinner = (CustomSpinner) dialog.findViewById(R.id.carriers_spinner);
        mDynamicFormContainer = (LinearLayout) dialog.findViewById(R.id.dinamic_form_container);
        
        CustomButton saveButton = (CustomButton) dialog.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        
        mLoading = dialog.findViewById(R.id.loading_overlay);
        // The overlay starts visible. It is hidden when a form arrives, when the hint entry is
        // selected, or when a request result is handled.
        showLoading();
        
        CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        
        carriersSpinner.setOnItemSelectedListener(this);
        
        // Only a non-empty list whose first item is a ShippingAction fills the spinner; otherwise
        // mShippingActions stays null.
        if (!items.isEmpty()) {
            if (items.get(0) instanceof ShippingAction) {
                mShippingActions = (ArrayList<ShippingAction>) items;
                carriersSpinner.setAdapter(new ShippingCarriersAdapter(mContext, mContext.getString(R.string.STRING_SELECT_PROVIDER), mShippingActions));
                // With several actions the hint entry after the last action is preselected
                if (items.size() == 1) {
                    // A single action is selected directly, so its form, if it has one, starts
                    // loading at once.
                    carriersSpinner.setSelection(0);
                } else {
                    // For example, with three actions this selects position 3, one past the last
                    // action, which onItemSelected treats as the hint and answers only by hiding
                    // the overlay.
                    carriersSpinner.setSelection(mShippingActions.size());
                }
            }
        }
        return dialog;
    }
    
    public boolean isFragmentUIActive() {
        // mResponseCallback logs and ignores results that arrive once this is false, so the
        // handlers below only run while the dialog's views exist.
        return isAdded() && !isDetached() && !isRemoving();
    }
    
    protected void onSuccessEvent(BaseRequest request) {
        EventType eventType = request.getEventType();
        Bundle result;
        switch (eventType) {
            case GET_FORM_EVENT:
                hideLoading();
                GetFormRequest formRequest = (GetFormRequest) request;
                
                // An empty response list gives a null form source, which is still passed to
                // createForm.
                ArrayList<Form> response = formRequest.getResponse();
                Form apiResponse;
                if (!response.isEmpty()) {
                    apiResponse = response.get(0);
                } else {
                    apiResponse = null;
                }
                
                // The new form replaces any earlier one, so Save always reads the most recently
                // received form.
                mCurrentActionForm = FormFactory.getSingleton().createForm(12, mContext, apiResponse);
                mDynamicFormContainer.setVisibility(View.VISIBLE);
                // Clearing first keeps only one form in the container when the user switches
                // between form actions.
                mDynamicFormContainer.removeAllViews();
                mDynamicFormContainer.addView(mCurrentActionForm.getContainer());
                break;
            case GET_SHIPMENT_CHANGE:
                CustomApplication.INSTANCE.setRefreshPage(true);
                hideLoading();
                // The dialog is dismissed before the success screen opens; mContext still opens
                // it.
                dismiss();
                result = request.getResponseBundle();
                // The response bundle is reused as the success screen's parameters, with the
                // selected action's label added.
                result.putString("shipping_method", mCurrentShippingAction.getActionLabel());
                ScreenManager.newScreen(FragmentType.SHIPMENT_CHANGE_SUCCESS_FRAGMENT).setParameters(result).show(mContext);
                break;
            default:
                break;
        }
    }

    protected boolean onErrorEvent(BaseRequest request) {
        // Any failed request closes the dialog and shows a generic message on the stored activity,
        // and the error is always reported as handled.
        dismiss();
        hideLoading();
        mContext.displayInformationMessage(getResources().getString(R.string.STRING_GENERIC_ERROR_TEXT), true);
        return true;
    }
    
    protected final IResponseCallback mResponseCallback = new IResponseCallback() {

        public void onRequestComplete(BaseRequest request) {
            if (isFragmentUIActive()) {
                GenericSpinnerDialogFragment.this.onSuccessEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestComplete ui fragment not active");
            }
        }

        public void onRequestError(BaseRequest request) {
            if (isFragmentUIActive()) {
                GenericSpinnerDialogFragment.this.onErrorEvent(request);
            } else {
                Log.e(TAG, "ResponseCallback - onRequestError ui fragment not active");
            }
        }

    };
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the action count are the hint entry: nothing is requested and only
        // the overlay is hidden.
        if(position < mShippingActions.size()) {
            if (mShippingActions!= null && !mShippingActions.isEmpty()) {
                mCurrentShippingAction = mShippingActions.get(position);
                // Actions typed "form" load their form from the action URL, while any other type
                // hides the form container.
                if (mCurrentShippingAction.getActionType().equals("form")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", mCurrentShippingAction.getActionUrl());

                    RequestManager.newRequest(new GetFormRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                } else {
                    mDynamicFormContainer.setVisibility(View.GONE);
                }
            }
        }
        else {
            hideLoading();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                Bundle bundle = new Bundle();
                // Form data is added whenever a form exists, so it travels with both the shipment
                // change request and the listener call.
                if (mCurrentActionForm != null) {
                    bundle.putParcelable("form_data", mCurrentActionForm.save());
                }
                // With a complete form, no selected action just closes the dialog. A non-form
                // action sends the shipment change to its own URL. A form action puts the form's
                // action URL in the bundle, hands it to the listener and closes.
                if(mCurrentActionForm != null && mCurrentActionForm.checkRequired()) {
                    if (mCurrentShippingAction == null) {
                        this.dismiss();
                    } else {
                        if (!mCurrentShippingAction.getActionType().equals("form")) {
                            bundle.putString("url", mCurrentShippingAction.getActionUrl());
                            RequestManager.newRequest(new GetShipmentChangeRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                        } else  {
                            bundle.putString("url", mCurrentActionForm.getForm().action);
                            CustomApplication.INSTANCE.setRefreshPage(true);
                            this.mClickListener.onDialogItemSelected(EventType.SEND_FORM_EVENT, bundle);
                            this.dismiss();
                        }
                    }
                } else if(mCurrentShippingAction != null) {
                    if (mCurrentActionForm == null || !mCurrentShippingAction.getActionType().equals("form")) {
                        bundle.putString("url", mCurrentShippingAction.getActionUrl());
                        RequestManager.newRequest(new GetShipmentChangeRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    }
                } else {
                    this.dismiss();
                }
                break;
            case R.id.cancel_button:
                this.dismiss();
                break;
            default:
                break;
        }
    }
    
    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);

    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }
    
    /**
     * Receives form submissions from Save; implemented by the caller that passed it to
     * newInstance.
     */
    public  interface GenericSpinnerDialogListener {
        public void onDialogItemSelected(EventType eventType, Bundle data);
    }

    
    
}
