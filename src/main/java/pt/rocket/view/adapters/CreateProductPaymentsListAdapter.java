/*
 * Shows payment methods as checkboxes. Each selection is stored on the DatasetPaymentObject inside
 * the caller's list, which the adapter keeps and does not copy. toggleOption is the only place
 * that changes a selection, and it allows either one or many selected methods depending on
 * mMultipleSelection. getView only shows each method's stored state and enables or disables its
 * row.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.DatasetPaymentObject;

public class CreateProductPaymentsListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<DatasetPaymentObject> mItems;
    /**
     * Must not be null, because toggleOption unboxes it.
     */
    private final Boolean mMultipleSelection;

    public CreateProductPaymentsListAdapter(Context context,
            ArrayList<DatasetPaymentObject> itemsList, Boolean multipleSelection) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = itemsList;
        mMultipleSelection = multipleSelection;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DatasetPaymentObject getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * If multiple selection is allowed, toggle the one on the position chosen,
     * else, uncheck the previous checked if there is any and check the one that is
     * being checked.
     * Only option enable should be toggled
     * 
     * @param position
     *            , position of the item to be toggled.
     */
    public void toggleOption(final int position) {

        // A disabled method is ignored, and nothing is redrawn.
        if (mItems.get(position).isEnabled()) {
            // The new state is read before the clearing loop, which would otherwise always make it
            // true. Example in single mode: when A is selected, toggling A clears everything and
            // leaves none selected; toggling B clears A and then selects B.
            final boolean stateSelection = !mItems.get(position).isSelected();
            if (!mMultipleSelection) {
                for (DatasetPaymentObject item : mItems) {
                    item.setSelected(false);
                }
            }

            mItems.get(position).setSelected(stateSelection);
            notifyDataSetChanged();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Item item = null;
        if (null == view) {
            view = mInflater.inflate(R.layout.checkbox_list_item, parent, false);
            item = new Item();
            item.mItemCheckBox = (CheckBox) view.findViewById(R.id.checkbox_item);
            item.mItemName = (CustomTextView) view.findViewById(R.id.name_item);
            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }

        item.mItemName.setText(mItems.get(position).getLabel());
        item.mItemCheckBox.setChecked(mItems.get(position).isSelected());
        // Only the row's enabled state is set; the checkbox's state comes from the method's
        // selected flag.
        view.setEnabled(mItems.get(position).isEnabled());
        return view;
    }

    private static class Item {
        public CheckBox mItemCheckBox;
        public CustomTextView mItemName;
    }
}
