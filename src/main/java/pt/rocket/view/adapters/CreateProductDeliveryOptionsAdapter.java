/*
 * Shows the shipping methods for a new product as a list of checkboxes with a label, cost and
 * info. It works on the ShippingObject's own method list, and each selection is stored on the
 * DatasetShippingObject with setSelected, so the caller reads the choices from those same objects.
 * At construction, preselected and mandatory methods are selected, but only when the shipping
 * object has no selected methods yet. Clicking a non-mandatory row flips that method's selection,
 * redraws the list, and then calls the fragment's callback. The info text reports its ellipsis
 * state back onto its method.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomCheckBox;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.createproduct.objects.ShippingObject;
import pt.rocket.view.fragments.CreateProductShippingFragment;
import pt.rocket.view.objects.DatasetShippingObject;

public class CreateProductDeliveryOptionsAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * The shipping object's list itself, not a copy; selection flags set here are visible to
     * whoever holds it.
     */
    private final ArrayList<DatasetShippingObject> mDatasetShippingObjects;
    private ArrayList<Boolean> mSelectionList = new ArrayList<Boolean>();

    // Control that the preselection of mandatory or preselected methods
    // was only used once when building the UI.
    private boolean mUsedPreselection = false;
    /**
     * Called after every row click, after the selection has been updated.
     */
    private CreateProductShippingFragment.ShippingOptionsClick mShippingOptionsClick;

    public CreateProductDeliveryOptionsAdapter(final Context context, final ShippingObject shippingObject,
            CreateProductShippingFragment.ShippingOptionsClick shippingOptionsClick) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatasetShippingObjects = shippingObject.getShippingMethods();
        mShippingOptionsClick = shippingOptionsClick;

        initSelectionList(shippingObject);
    }

    /**
     * Initializes the selection list for preselected and mandatory
     * shipping methods.
     * 
     * @param shippingObject
     *            , the shipping object containing shipping methods.
     */
    private void initSelectionList(final ShippingObject shippingObject) {
        final ArrayList<DatasetShippingObject> selectedMethodsList = shippingObject
                .getSelectedShippingMethods();
        for (DatasetShippingObject method : mDatasetShippingObjects) {
            // Example: with methods A (preselected), B (mandatory) and C, and no selected methods
            // yet, A and B are selected. If any method is already in the selected list, nothing is
            // changed, mandatory ones included.
            if ((method.isPreselected() || method.isMandatory()) && selectedMethodsList.isEmpty()) {
                method.setSelected(true);
            }
        }
    }

    @Override
    public int getCount() {
        return mDatasetShippingObjects.size();
    }

    @Override
    public DatasetShippingObject getItem(int position) {
        return mDatasetShippingObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final Item item;
        if (null == view) {
            view = mLayoutInflater.inflate(R.layout.checkbox_with_subtitle_list_item, parent, false);
            item = new Item();
            item.mItemCheckBox = (CustomCheckBox) view.findViewById(R.id.checkbox_item);
            item.mItemName = (CustomTextView) view.findViewById(R.id.name_item);
            item.mItemInfo = (CustomTextView) view.findViewById(R.id.info_item);
            item.mItemDetails = (CustomTextView) view.findViewById(R.id.details_item);
            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }

        final DatasetShippingObject shippingObject = mDatasetShippingObjects
                .get(position);
        item.mItemName.setText(shippingObject.getLabel());
        item.mItemDetails.setText(shippingObject.getCost());
        item.mItemInfo.setText(shippingObject.getInfo());
        // The method is stored on the info view so that ellipsisListener can find which method to
        // update.
        item.mItemInfo.setTag(shippingObject);

        // TextUtils.isEmpty treats both null and "" as empty, and either one hides the cost view.
        if (TextUtils.isEmpty((shippingObject.getCost()))) {
            item.mItemDetails.setVisibility(View.GONE);
        } else {
            item.mItemDetails.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty((shippingObject.getInfo()))) {
            item.mItemInfo.setVisibility(View.GONE);
        } else {
            item.mItemInfo.setVisibility(View.VISIBLE);
        }

        final boolean isSelected = shippingObject.isSelected();
        item.mItemCheckBox.setChecked(isSelected);

        // Mandatory rows get no click listener and a disabled checkbox, so they cannot be
        // unchecked from this list. Both branches set these values because rows are recycled.
        if (!shippingObject.isMandatory()) {
            view.setOnClickListener(onClickListener);
            item.mItemCheckBox.setEnabled(true);
        } else {
            view.setOnClickListener(null);
            item.mItemCheckBox.setEnabled(false);
        }
        // onClickListener reads the method back from this tag.
        item.mItemCheckBox.setTag(mDatasetShippingObjects.get(position));
        item.mItemInfo.setEllipsesListener(ellipsisListener);
        

        // Once the last row is built, the preselection counts as used.
        if (position == getCount() - 1) {
            mUsedPreselection = true;
        }
        
        return view;
    }

    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the row view, and its tag is the holder set in getView.
            final Item item = (Item) v.getTag();
            // The new state is the opposite of what the checkbox shows; notifyDataSetChanged then
            // redraws the checkbox from the method's flag.
            final boolean isChecked = item.mItemCheckBox.isChecked();
            final DatasetShippingObject shippingObject = (DatasetShippingObject) item.mItemCheckBox
                    .getTag();
            if (null != shippingObject) {
            	shippingObject.setSelected(!isChecked);
                notifyDataSetChanged();
            }
            // The callback runs even when the checkbox carries no method.
            mShippingOptionsClick.onClick();
        }
    };
    
    final CustomTextView.EllipsisListener ellipsisListener = new CustomTextView.EllipsisListener() {
        @Override
        public void ellipsisStateChanged(final CustomTextView v, final boolean isEllipcessed) {
            // The tag was set in getView to the method shown in that row.
            final DatasetShippingObject shippingObject = (DatasetShippingObject) v.getTag();
            shippingObject.setEllipsized(isEllipcessed);
        }
    };

    private static class Item {
        public CustomCheckBox mItemCheckBox;
        public CustomTextView mItemName;
        public CustomTextView mItemInfo;
        public CustomTextView mItemDetails;
    }

}
