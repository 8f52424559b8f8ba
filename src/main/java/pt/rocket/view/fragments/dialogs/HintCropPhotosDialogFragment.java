/*
 * Shows a full-screen hint dialog about cropping photos, with two choice buttons and a "don't show
 * again" checkbox. Each checkbox change is written at once to a private shared preferences file
 * under dont_show_tip_crop_photos_again. Either button forwards the click to the listener set
 * through setOnFragmentClickListener and then closes the dialog. A cancel is forwarded to the
 * cancel listener.
 */
package pt.rocket.view.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomCheckBox;

public class HintCropPhotosDialogFragment extends DialogFragment {

     @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.hint_crop_photos_dialog_fragment_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
         Log.d("TAG", "saveInstance " + savedInstanceState);
        // The dialog is shown immediately only when it is created fresh, not when it is restored
        // from saved state.
        if (savedInstanceState == null) {
            dialog.show();
        }

         ((CustomCheckBox) dialog.findViewById(R.id.hint_crop_photos_checkbox_dont_show_again)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 SharedPreferences preferences = CustomApplication.INSTANCE.getSharedPreferences(
                         "kaymu_prefs", Context.MODE_PRIVATE);
                 SharedPreferences.Editor edit = preferences.edit();
                 edit.putBoolean("dont_show_tip_crop_photos_again", isChecked);
                 // commit writes synchronously, so the choice is stored even if the dialog closes
                 // right after.
                 edit.commit();
             }
         });

         dialog.findViewById(R.id.yes_crop).setOnClickListener(onClickListener);

         dialog.findViewById(R.id.dont_crop).setOnClickListener(onClickListener);

        return dialog;
    }

    /**
     * Shared by both buttons, so the caller tells them apart by view id. The dialog closes even
     * when no listener is set.
     */
    final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("TAG", "OnClickDialogFragmentListener ");
            if (onFragmentClickListener != null)
                onFragmentClickListener.onClick(v);
            dismiss();
        }
    };

    private OnClickListener onFragmentClickListener;


    /**
     * Runs when the dialog is cancelled, for example by back press, and not when the buttons close
     * it through dismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onFragmentCancelListener != null)
            onFragmentCancelListener.onCancel(dialog);
    }

    private DialogInterface.OnCancelListener onFragmentCancelListener;

    /**
     * Should be set before a button is tapped; null is allowed, and a tap then only dismisses.
     */
    public void setOnFragmentClickListener(OnClickListener mOnFragmentClickListener) {
         this.onFragmentClickListener = mOnFragmentClickListener;
    }

     public void setOnFragmentCancelListener(DialogInterface.OnCancelListener onFragmentCancelListener) {
         this.onFragmentCancelListener = onFragmentCancelListener;
     }
}
