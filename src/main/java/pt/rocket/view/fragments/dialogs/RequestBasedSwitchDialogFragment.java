/*
 * Shows a two-button dialog with a title, a label and a toggle, and sends a request only when the
 * user saves a changed toggle state. Callers configure it through the chained setters before it is
 * shown, because onCreateDialog copies those fields into the views when the dialog is built. On
 * save, the handler compares the switch with its starting value and writes the new value into the
 * request parameters under the configured field. The value is either "true"/"false" or the
 * caller's custom strings. The request then goes to RequestManager with the caller's callback.
 * Cancel, or a save with no change, only dismisses.
 */
package pt.rocket.view.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.interfaces.IResponseCallback;

public class RequestBasedSwitchDialogFragment extends DialogFragment {
    
    //Sends a request when the user changes the toggle's state
    
    private SwitchCompat        mDialogSwitch;
    private String              mDialogTitle;
    private String              mDialogText;
    /**
     * The state the switch opens in. Save sends a request only when the final switch state differs
     * from this value.
     */
    private boolean             mDialogSwitchStartValue;
    private BaseRequest         mDialogRequest;
    private Bundle              mRequestParameters;
    private IResponseCallback   mResponseCallback;
    /**
     * The parameter key that receives the switch value. While it stays null, the request is sent
     * with only the caller's parameters.
     */
    private String              mRequestField = null;
    /**
     * Becomes true only through setCustomValues. It makes save send mTrueValue or mFalseValue
     * instead of String.valueOf of the switch state.
     */
    private boolean             mCustomValues = false;
    private String              mTrueValue;
    private String              mFalseValue;
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        
        de.akquinet.android.androlog.Log.d("RequestBasedSwitchDialogFragment", "onCreateDialog ->");
        
        final Dialog dialog = new Dialog( getActivity() );
        
        // Window requires requestFeature to be called before setContentView adds content, so this
        // order must stay.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView( R.layout.dialog_switch_2buttons );
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( android.graphics.Color.TRANSPARENT ) );
        
        // Set custom parameters
        TextView dialogTitle = (TextView) dialog.findViewById( R.id.dialog_title );
        dialogTitle.setText( mDialogTitle );
        
        TextView itemName = (TextView) dialog.findViewById( R.id.name_item );
        itemName.setText( mDialogText );
        
        mDialogSwitch = (SwitchCompat) dialog.findViewById( R.id.switch_item );
        // Starts the switch in the setSwitchValue state, which is the same value the save handler
        // compares against.
        mDialogSwitch.setChecked(mDialogSwitchStartValue);
        
        
        // Setup buttons
        Button bSave = (Button) dialog.findViewById( R.id.button2 );
        // Both buttons share one listener that branches on view id: button2 is save and button1 is
        // cancel.
        bSave.setOnClickListener( mOnClickListener );

        Button bCancel = (Button) dialog.findViewById( R.id.button1 );
        bCancel.setOnClickListener( mOnClickListener );
        
        return dialog;
    }
    
    public RequestBasedSwitchDialogFragment setTitle(String title) {
        this.mDialogTitle= title;
        return this;
    }
    
    public RequestBasedSwitchDialogFragment setText(String text) {
        this.mDialogText= text;
        return this;
    }
    
    public RequestBasedSwitchDialogFragment setSwitchValue(boolean value) {
        this.mDialogSwitchStartValue = value;
        return this;
    }
    
    /**
     * The parameters bundle is stored by reference, and save writes the switch value into it, so
     * the caller's own bundle gains that entry.
     */
    public RequestBasedSwitchDialogFragment setRequest(BaseRequest dialogRequest, Bundle parameters, IResponseCallback responseCallback) {
        this.mDialogRequest=dialogRequest;
        this.mRequestParameters=parameters;
        this.mResponseCallback=responseCallback;
        return this;
    }
    
    public RequestBasedSwitchDialogFragment setRequestField(String field) {
        this.mRequestField=field;
        return this;
    }
    
    /**
     * Example: setCustomValues("1", "0") with field "newsletter" and the switch turned on puts
     * "newsletter" = "1" into the parameters.
     */
    public RequestBasedSwitchDialogFragment setCustomValues(String trueValue, String falseValue) {
        this.mCustomValues = true;
        this.mTrueValue = trueValue;
        this.mFalseValue = falseValue;
        return this;
    }
    
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            Log.d("TAG", "OnClickDialogFragmentListener ");
            
            if ( R.id.button2 == v.getId() ) { //Save
                
                //Only if is changed
                if(!(mDialogSwitch.isChecked()==mDialogSwitchStartValue)) {
                    
                    //Call the request
                    if(null!=mDialogRequest) {
                        
                        // Creates the bundle lazily, so a request set with null parameters can
                        // still carry the switch value.
                        if(null==mRequestParameters) {
                            mRequestParameters=new Bundle();
                        }

                        if(null!=mRequestField) {
                            if(!mCustomValues) { //Default values (true/false as strings)
                                mRequestParameters.putString(mRequestField, String.valueOf(mDialogSwitch.isChecked()));
                            }
                            else { //Custom values
                                // Custom strings replace the boolean text. Turning the switch off
                                // sends mFalseValue.
                                mRequestParameters.putString(mRequestField, mDialogSwitch.isChecked()?mTrueValue:mFalseValue);
                            }
                        }

                        // The request runs asynchronously through RequestManager, and its result
                        // reaches mResponseCallback rather than this dialog. The dialog is
                        // dismissed right after.
                        RequestManager.newRequest(mDialogRequest)
                                .setParameters(mRequestParameters)
                                .setCallback(mResponseCallback)
                                .execute();
                    }
                    
                    //Show loading
                    if(null!=getTargetFragment()) {
                        ((BaseFragment)getTargetFragment()).getBaseActivity().showLoading(false);
                    }
                }
                
                //Close dialog
                dismiss();
                
            } 
            else if ( R.id.button1 == v.getId() ) { //Cancel
                
                //Close dialog
                dismiss();
            }
        }
    };
}
