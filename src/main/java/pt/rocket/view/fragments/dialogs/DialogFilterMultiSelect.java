/*
 * Shows a full-screen dialog with no title and a transparent background, which holds a
 * CatalogFilterListDialogFragment built from the same arguments. The arguments must hold a Filter
 * under "filter". Its type is logged and checked, and both branches add the list fragment, with
 * the stored slide listener, into dialog_content. Cancelling the dialog dismisses it, and touches
 * outside the dialog do not cancel it.
 */
package pt.rocket.view.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import de.akquinet.android.androlog.Log;

import pt.rocket.view.R;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.objects.Filter;

public class DialogFilterMultiSelect extends DialogFragment {
    private CatalogFilterListDialogFragment mCatalogFilterListDialogFragment;
    private ClosableSlidingLayout.SlideListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before any content is set on the window, which is why it runs
        // first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.i("DIALOG_FILTER", " CANCELED ");
        this.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_multi_select_default_layout, container, false);
        // The whole argument bundle is passed on to the child list fragment, not just the filter.
        Bundle data = getArguments();
        Filter filterOnlyForType = (Filter) data.getParcelable("filter");
        // The child fragment manager ties the list fragment's lifetime to this dialog.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Log.i("DIALOG_FILTER", " type " + filterOnlyForType.getType());
        if (filterOnlyForType.getType() == Filter.TYPE.INDEXLIST) {
            mCatalogFilterListDialogFragment = CatalogFilterListDialogFragment.getInstance(data, mListener);
            ft.add(R.id.dialog_content, mCatalogFilterListDialogFragment);
            ft.commit();
        } else {
            mCatalogFilterListDialogFragment = CatalogFilterListDialogFragment.getInstance(data, mListener);
            ft.add(R.id.dialog_content, mCatalogFilterListDialogFragment);
            ft.commit();
        }
        // Only a cancel, such as the back key, dismisses the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        return v;

    }

}
