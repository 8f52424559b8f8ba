/*
 * Backs a list of return-policy options that works either as a single choice with radio buttons or
 * as a multiple choice with check boxes; the mode is fixed at construction. Selection is stored on
 * each DatasetReturnPolicyObject, so the toggle, select and deselect methods write those flags and
 * then notify the list, while getView only reads them. A separate enabled flag greys out every row
 * at once and takes effect the next time the rows are drawn.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.DatasetReturnPolicyObject;

public class CreateProductReturnPolicyGenericListAdapter extends BaseAdapter {

    private final ArrayList<DatasetReturnPolicyObject> mItems;

    private final LayoutInflater mInflater;

    /**
     * Applies to all rows together and is read by both row builders each time a row is bound.
     */
    private boolean mAllOptionsEnabled = true;

    /**
     * Final because getView uses it to choose the layout and holder type, so a recycled row always
     * carries the holder class its builder expects.
     */
    private final boolean mMultiSelection;

    /**
     * Constructor
     * 
     * @param context
     *            The current Context.
     * @param items
     *            The items to display in the ListView.
     * @param multiSelection
     *            Whether more than one item can be selected.
     */
    public CreateProductReturnPolicyGenericListAdapter(Context context, ArrayList<DatasetReturnPolicyObject> items,
	    boolean multiSelection) {
	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mItems = items;
	mMultiSelection = multiSelection;

    }

    @Override
    public int getCount() {
	return mItems.size();
    }

    @Override
    public DatasetReturnPolicyObject getItem(int position) {
	return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    /**
     * Toggles the option at the given position; in single selection mode all other options are deselected.
     * 
     * @param position
     */
    public void toggleOption(int position) {
	// The inverted state is captured first so that clearing the other options in single mode
	// cannot overwrite it. In multiple mode only this row flips; in single mode, tapping the
	// selected row leaves nothing selected.
	boolean isSelected = !mItems.get(position).isSelected();
	if (!mMultiSelection) {
	    for (DatasetReturnPolicyObject option : mItems) {
		option.setSelected(false);
	    }
	}

	mItems.get(position).setSelected(isSelected);
	notifyDataSetChanged();
    }

    /**
     * Method to get the selected option
     * 
     * @return the last selected option, or null if none is selected
     */
    public DatasetReturnPolicyObject getSelectedOption() {
	// The loop scans the whole list without stopping, so when several options are selected the one
	// latest in list order wins; with rows 1 and 3 selected, it returns row 3.
	DatasetReturnPolicyObject selected = null;
	for (DatasetReturnPolicyObject option : mItems) {
	    if (option.isSelected()) {
		selected = option;
	    }
	}
	return selected;
    }

    public void deSelectAllOptions() {
	for (DatasetReturnPolicyObject option : mItems) {
	    option.setSelected(false);
	}
	notifyDataSetChanged();
    }

    public void selectAllOptions() {
	for (DatasetReturnPolicyObject option : mItems) {
	    option.setSelected(true);
	}
	notifyDataSetChanged();
    }

    /**
     * Marks every option whose id matches the given string, ignoring case, and leaves existing
     * selections as they are, so it adds to the selection rather than replacing it.
     */
    public void selectOption(String optionId) {
	for (DatasetReturnPolicyObject item : mItems) {
	    if (item.getId().equalsIgnoreCase(optionId)) {
		item.setSelected(true);
	    }
	}
	notifyDataSetChanged();
    }

    /**
     * Only the flag changes here; rows pick it up on redraw, where both the control and the row
     * itself are disabled.
     */
    public void disableAllOptions() {
	mAllOptionsEnabled = false;
	notifyDataSetChanged();
    }

    public void enableAllOptions() {
	mAllOptionsEnabled = true;
	notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

	return mMultiSelection ? getViewItemMultiSelection(position, convertView, parent) : getViewItemNormal(position,
		convertView, parent);
    }

    /**
     * This method generates a view for multi selection
     * 
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    private View getViewItemMultiSelection(int position, View convertView, ViewGroup parent) {
	// Get view for row item
	View rowView = convertView;
	ItemCheckBox item;
	if (rowView == null) {
	    rowView = mInflater.inflate(R.layout.checkbox_list_item, parent, false);

	    // Setup item
	    item = new ItemCheckBox();
	    item.checkbox = (CheckBox) rowView.findViewById(R.id.checkbox_item);
	    item.itemName = (CustomTextView) rowView.findViewById(R.id.name_item);
	    // Lets long labels wrap onto several lines; it is set only at inflation because the
	    // setting stays on the recycled view.
	    item.itemName.setSingleLine(false);

	    // Save reference to the view for future use
	    rowView.setTag(item);
	} else {
	    // Get item
	    item = (ItemCheckBox) rowView.getTag();
	}

	// Set content of item
	item.itemName.setText(mItems.get(position).getLabel());
	item.checkbox.setChecked(mItems.get(position).isSelected());
	// Enabled state is reapplied on every bind because a recycled row keeps whatever state it was
	// last given.
	item.checkbox.setEnabled(mAllOptionsEnabled);
	rowView.setEnabled(mAllOptionsEnabled);
	return rowView;
    }

    /**
     * This method generates a view for single selection
     * 
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    private View getViewItemNormal(int position, View convertView, ViewGroup parent) {
	// Get view for row item
	View rowView = convertView;
	Item item;
	if (rowView == null) {
	    rowView = mInflater.inflate(R.layout.radiobutton_list_item, parent, false);

	    // Setup item
	    item = new Item();
	    item.radioButton = (RadioButton) rowView.findViewById(R.id.radio_button_item);
	    item.itemName = (CustomTextView) rowView.findViewById(R.id.name_item);
	    item.itemName.setSingleLine(false);

	    // Save reference to the view for future use
	    rowView.setTag(item);
	} else {
	    // Get item
	    item = (Item) rowView.getTag();
	}

	// Set content of item
	item.itemName.setText(mItems.get(position).getLabel());
	item.radioButton.setChecked(mItems.get(position).isSelected());
	item.radioButton.setEnabled(mAllOptionsEnabled);
	rowView.setEnabled(mAllOptionsEnabled);
	return rowView;
    }

    private static class ItemCheckBox {
	public CustomTextView itemName;
	public CheckBox checkbox;
    }

    private static class Item {
	public CustomTextView itemName;
	public RadioButton radioButton;
    }

}
