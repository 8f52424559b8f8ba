/*
 * Shows one content fragment inside a dialog pinned to the bottom of the screen, full width and as
 * tall as its content. A factory method records the sheet type, the argument bundle and a slide
 * listener. onCreateDialog builds an untitled dialog, onStart styles its window, and onCreateView
 * inflates the container and adds a child fragment in R.id.sheet_content. That child is a sort,
 * filter, size or quantity sheet built from the bundle, or, for OTHER, the fragment given to
 * setFragmentContent. The setters and factories must run before the view is created, because
 * onCreateView reads these fields only then.
 */
package pt.rocket.view.components.customizable_sheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import pt.rocket.view.R;
import pt.rocket.view.fragments.sheet.CatalogSortSheet;
import pt.rocket.view.fragments.sheet.FilterSheet;
import pt.rocket.view.fragments.sheet.QuantitySheet;
import pt.rocket.view.fragments.sheet.SizeSheet;

public class CustomBottomSheet extends DialogFragment implements DialogInterface {

    private LayoutInflater inflater;
    private SheetType sheetType;
    private Fragment mFragmentContent;
    private Bundle sheetBundle;
    /**
     * Passed to each typed child sheet so it can report sliding; the one-argument factory leaves
     * it null.
     */
    ClosableSlidingLayout.SlideListener mSlidingListener;

    /**
     * Creates an OTHER sheet with no bundle or listener, so setFragmentContent must supply the
     * content before the view is built.
     */
    public static CustomBottomSheet newInstance(Context context) {
        CustomBottomSheet fragment = new CustomBottomSheet();
        fragment.inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        fragment.sheetType = SheetType.OTHER;
        return fragment;
    }

    public static CustomBottomSheet newInstance(Context context, SheetType type, Bundle params,
            ClosableSlidingLayout.SlideListener slideListener) {
        CustomBottomSheet fragment = new CustomBottomSheet();
        fragment.inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        fragment.sheetType = type;
        fragment.sheetBundle = params;
        // The caller's own bundle gains the type under right_drawer_sheet_type; a null bundle
        // skips this step and stays null.
        if (params != null) {
            params.putSerializable("right_drawer_sheet_type", fragment.sheetType);
        }
        fragment.mSlidingListener = slideListener;
        return fragment;
    }

    /**
     * Replaces the bundle handed to the typed sheets without adding the type key that the factory
     * adds.
     */
    public void setSheetBundle(Bundle bundle) {
        this.sheetBundle = bundle;
    }

    public enum SheetType {
        SORT,
        FILTER,
        SIZE,
        QUANTITY,
        OTHER
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomBottomSheet);
        // Requested before the dialog gets any content, as window features must be.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
       
        // Show it
        if(savedInstanceState ==null) {
            dialog.show();
       }
        
        return dialog;
    }

    @Override
    public void cancel() {}
    
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With MATCH_PARENT width and WRAP_CONTENT height, the sheet's height comes from the child
        // fragment's content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.custom_bottom_sheet, container, false);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // With no type set, nothing is added and only the empty container is shown.
        if (sheetType != null) {
            switch (sheetType) {
                case SORT:
                    CatalogSortSheet sort = CatalogSortSheet.getInstance(sheetBundle);
                    sort.setSlidingListener(mSlidingListener);
                    transaction.add(R.id.sheet_content, sort);
                    transaction.commit();
                    break;
                case FILTER:
                    FilterSheet filter = FilterSheet.getInstance(sheetBundle);
                    filter.setSlidingListener(mSlidingListener);
                    transaction.add(R.id.sheet_content, filter);
                    transaction.commit();
                    break;
                case SIZE:
                    SizeSheet size = SizeSheet.getInstance(sheetBundle);
                    size.setSlidingListener(mSlidingListener);
                    transaction.add(R.id.sheet_content, size);
                    transaction.commit();
                    break;
                case QUANTITY:
                    QuantitySheet quantity = QuantitySheet.getInstance(sheetBundle);
                    quantity.setSlidingListener(mSlidingListener);
                    transaction.add(R.id.sheet_content, quantity);
                    transaction.commit();
                    break;
                default:
                    // Covers OTHER; mFragmentContent comes from setFragmentContent and is expected
                    // to be set by now.
                    transaction.add(R.id.sheet_content, mFragmentContent);
                    transaction.commit();
                    break;
            }
        }

        return view;
    }

    public void setFragmentContent(Fragment fragment) {
        mFragmentContent = fragment;
    }

}
