/*
 * Shows a list of GenericObject or SimpleProduct entries with at most one marked row, drawn either
 * as a check image or as a radio button. A parallel list of booleans, one per item, holds the
 * selection. The constructor fills it from the preselected item's id, and setSelected keeps no
 * more than one entry true. getView reads those flags to draw the marker, and getItem unwraps a
 * SimpleProduct into its inner object.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.SimpleProduct;

/**
 * Adapter for Dialog lists.
 * 
 */
public class SheetListAdapter extends BaseAdapter {
    /**
     * The tag for logging purposes.
     */
    @SuppressWarnings("unused")
    private static final String TAG = DialogGenericAdapter.class.getName();
    /**
     * getView picks the row label from the type of the first item only.
     */
    private final List<?> mItems;
    /**
     * Same order as mItems and filled once in the constructor, so it does not follow later changes
     * to the item list.
     */
    private final ArrayList<Boolean> mSelectedState;
    private final LayoutInflater mLayoutInflater;
    private final boolean mShowsCheckImage;

    /**
     * Constructor for the adapter.
     * 
     * @param context
     *            The calling context.
     * @param items
     *            The list of items to show.
     * @param selectedItem
     *            The selected Item.
     */
    public SheetListAdapter(Context context, List<?> items, GenericObject selectedItem, boolean showsCheckImage) {
        mItems = items;
        mShowsCheckImage = showsCheckImage;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedState = new ArrayList<Boolean>();
        // initializeCheckedState already marks the index. When mShowsCheckImage is false, the
        // following setSelected finds it true and leaves it unchanged.
        if (selectedItem != null) {
            initializeCheckedState(getSelectedItemIndex(selectedItem.getId()));
            setSelected(getSelectedItemIndex(selectedItem.getId()));
        } else {
            initializeCheckedState(-1);
        }
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Fill the checked state list, according to the current selected.
     */
    private void initializeCheckedState(int selected) {
        final int qty = getCount();
        for (int i = 0; i < qty; i++) {
            if (i != selected)
                mSelectedState.add(i, false);
            else
                mSelectedState.add(i, true);
        }
    }

    /**
     * Calculate the index we are selecting
     */
    private int getSelectedItemIndex(String selectedId) {
        // Casts every item to GenericObject. Falls back to 0 when no id matches, so the first item
        // gets marked in that case.
        int selectedIndex = 0;
        int qty = getCount();
        for (int i = 0; i < qty; i++) {
            GenericObject option = (GenericObject) mItems.get(i);
            if (option.getId().equals(selectedId)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * Set the index selected, in case one is selected, set the other items to
     * deselected
     */
    public Boolean setSelected(int index) {
        // Clears every other index and marks the given one. Returns true only when the index was
        // newly marked, or whenever mShowsCheckImage is true. Example: with flags [F,T,F],
        // setSelected(1) keeps T and returns false when mShowsCheckImage is false. An index outside
        // the range clears all flags.
        final int qty = getCount();
        Boolean isSelected = false;
        for (int i = 0; i < qty; i++) {
            if (i == index) {
                if (mSelectedState.get(i) == false || mShowsCheckImage == true) {
                    mSelectedState.set(i, true);
                    isSelected = true;
                }
            } else
                mSelectedState.set(i, false);
        }
        return isSelected;
    }

    /**
     * Set the index selected by the object id
     */
    public void setSelected(GenericObject selectedOption) {
        int qty = getCount();
        for (int i = 0; i < qty; i++) {
            // Matches through getItem, so SimpleProduct entries are compared by their inner
            // object's id; with duplicate ids the last match stays marked.
            if (TextUtils.equals(((GenericObject) getItem(i)).getId(), selectedOption.getId())) {
                setSelected(i);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        Object object = mItems.get(position);
        if (object instanceof SimpleProduct) {
            // Load Config using simple product
            object = ((SimpleProduct) object).getObject();
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RadioItem item;

        // If setting the check img, this is true; otherwise the radio button is used.
        boolean showCheckImage = mShowsCheckImage;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.sheet_list_item, parent,
                    false);
            item = new RadioItem();
            item.mText = (CustomTextView) view.findViewById(R.id.dialog_text);
            if (showCheckImage) {
                item.mCheckImage = view.findViewById(R.id.dialog_check);
            } else {
                item.mRadioButton = (RadioButton) view
                        .findViewById(R.id.dialog_radio);
            }
            view.setTag(item);
        } else {
            item = (RadioItem) view.getTag();
        }

        if (mItems.get(0) instanceof SimpleProduct) {
            SimpleProduct product = (SimpleProduct) mItems.get(position);
            item.mText.setText(product.getSizeVariation());
        }
        else {
            item.mText.setText(((GenericObject) mItems.get(position)).getName());
        }

        // When mShowsCheckImage is true the check image is shown or hidden; INVISIBLE keeps its
        // space so row text does not shift.
        if (showCheckImage) {
            if (mSelectedState.get(position))
                item.mCheckImage.setVisibility(View.VISIBLE);
            else
                item.mCheckImage.setVisibility(View.INVISIBLE);
        } else {
            item.mRadioButton.setChecked(mSelectedState.get(position));

        }
        return view;
    }

    private static class RadioItem {
        public CustomTextView mText;
        public RadioButton mRadioButton;
        public View mCheckImage;
    }

}
