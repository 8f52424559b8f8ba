/*
 * Shows a list of cancellation reasons in a dialog, lets the user pick one and, when the picked
 * reason carries a form, asks for a free-text response before reporting back. newInstance stores
 * the listener, the reason list, the preselected position and the earlier free text in fields, and
 * onCreateView hands them to a CancelReasonsAdapter. Item clicks update selectedReason and
 * selectedPosition, show or reset the adapter's form and resize the list to match. The OK button
 * reads those fields and the adapter's custom response, then passes them to
 * CancelReasonsDialogListener before dismissing.
 */
package pt.rocket.view.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.adapters.CancelReasonsAdapter;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.CancelReason;
import pt.rocket.view.objects.GenericObject;

public class CancelReasonsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,View.OnClickListener{



    private static final String TAG = DialogGenericFragment.class.getSimpleName();

    /**
     * Receives the chosen reason; it is called only from the OK branch of onClick.
     */
    private CancelReasonsDialogListener clickListener;


    private ArrayList<GenericObject> cancelReasonArrayList;


    private CancelReasonsAdapter cancelReasonsAdapter;


    private ListView mContainerList;

    /**
     * Stays null until an item is clicked; onClick then falls back to the adapter item at
     * selectedPosition.
     */
    private CancelReason selectedReason;
    /**
     * Starts from the value given to newInstance and changes only when the adapter accepts a
     * selection; OK uses it as a fallback only when it is zero or more.
     */
    private int selectedPosition;

    private String cancelReasonOtherText;




    public CancelReasonsDialogFragment() {
    }


    public static CancelReasonsDialogFragment newInstance(ArrayList<GenericObject> cancelReasons,CancelReasonsDialogListener clickListener,int selectedPosition,String cancelReasonOtherText) {
        CancelReasonsDialogFragment cancelReasonsDialogFragment = new CancelReasonsDialogFragment();
        cancelReasonsDialogFragment.clickListener = clickListener;
        cancelReasonsDialogFragment.cancelReasonArrayList = cancelReasons;
        cancelReasonsDialogFragment.selectedPosition = selectedPosition;
        cancelReasonsDialogFragment.cancelReasonOtherText = cancelReasonOtherText;



        return cancelReasonsDialogFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ON CREATE");
        // Recreated by the system, the dialog lacks the listener and reasons that newInstance
        // hands over, so it closes instead of showing.
        if (clickListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }



    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        Log.i(TAG, "ON CREATE VIEW");
        if (clickListener == null) {
            return null;
        }
        // Must run before the dialog's content is set, which happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_cancel_reasons_layout, container);



        mContainerList = (ListView) view.findViewById(R.id.cancel_reasons_list);

        Button buttonOk = (Button) view.findViewById(R.id.ok_button);
        buttonOk.setOnClickListener(this);


        Button buttonCancel = (Button) view.findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(this);


        Log.i("CANCEL_FORM", " selectedPosition " + selectedPosition);
        // The adapter receives the preselected position and the earlier free text along with the
        // reasons.
        cancelReasonsAdapter= new CancelReasonsAdapter(getActivity().getApplicationContext(),cancelReasonArrayList,selectedPosition,cancelReasonOtherText);
        mContainerList.setAdapter(cancelReasonsAdapter);
        mContainerList.setOnItemClickListener(this);


        // Clearing these flags lets the window take focus and the soft keyboard, which typing into
        // a reason's form needs.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Resizes the dialog when the keyboard opens, so the form and buttons stay on screen.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        selectedReason = (CancelReason) cancelReasonsAdapter.getItem(position);

        // The result of setSelected picks the branch: true keeps the new position and shows the
        // form if the reason has one; false resets the form state, as for a reason without a form.
        if(cancelReasonsAdapter.setSelected(position)){

            selectedPosition = position;
            if (selectedReason.getForm()!=null){
                cancelReasonsAdapter.showForm(selectedPosition);

                ViewGroup.LayoutParams params=mContainerList.getLayoutParams();
                // Shrinks the list to the smaller height while a form is visible; the other
                // branches restore the full height.
                params.height=(int)getActivity().getResources().getDimension(R.dimen.cancel_reasons_small_height);
                mContainerList.setLayoutParams(params);



            }else {

                cancelReasonsAdapter.initializeFormState();

                ViewGroup.LayoutParams params=mContainerList.getLayoutParams();
                params.height=(int)getActivity().getResources().getDimension(R.dimen.cancel_reasons_height);
                mContainerList.setLayoutParams(params);

                hideSoftKeyboard();
            }

        }else{


            cancelReasonsAdapter.initializeFormState();

            ViewGroup.LayoutParams params=mContainerList.getLayoutParams();
            params.height=(int)getActivity().getResources().getDimension(R.dimen.cancel_reasons_height);
            mContainerList.setLayoutParams(params);

            hideSoftKeyboard();


        }

        // Redraws the rows so the selection and form changes appear.
        cancelReasonsAdapter.notifyDataSetChanged();


    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.ok_button) {

            Log.i("CANCEL_FORM", " selectedPosition " + selectedPosition + " => " + cancelReasonsAdapter.getCustomResponse(selectedPosition));

            // Covers opening with a preselected position and pressing OK without clicking any
            // item.
            if (selectedReason == null && selectedPosition >= 0) {
                selectedReason = (CancelReason) cancelReasonsAdapter.getItem(selectedPosition);
            }
            if (selectedReason != null) {
                if (null != selectedReason.getForm()) {
                    // If a reason has a form and its response is empty, the dialog stays open and
                    // the adapter marks the form, so the listener is not called.
                    if (cancelReasonsAdapter.getCustomResponse(selectedPosition).isEmpty()) {
                        cancelReasonsAdapter.validateForm();
                        return;
                    }
                }
                clickListener
                        .onDialogItemSelected(selectedReason, selectedPosition,cancelReasonsAdapter.getCustomResponse(selectedPosition));
                hideSoftKeyboard();
                dismiss();
            }
            return;
        } else if (viewId == R.id.cancel_button) {
            hideSoftKeyboard();

            dismiss();
            return;
        }



    }

    public interface CancelReasonsDialogListener {
        void onDialogItemSelected(CancelReason selectedReason,int selectedPosition,String customResponse);
    }

    /**
     * Does nothing once the fragment's view is gone, because its window token is needed.
     */
    private void hideSoftKeyboard() {
        if(null != getView()) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
        }
    }
}
