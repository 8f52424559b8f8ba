/*
 * Backs a single-choice list in which each GenericObject becomes a row showing its label and a
 * radio button that reflects its selected flag. The selection lives on the items themselves:
 * toggleOption writes the flags on the shared objects and then asks the list to redraw, and
 * getView only reads them. Rows are recycled through a holder stored in each view's tag.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.GenericObject;

public class CreateProductRadioButtonListAdapter extends BaseAdapter {

    /**
     * Held by reference rather than copied, so selection changes made here are visible to whoever
     * passed the list in.
     */
    private final ArrayList<GenericObject> items;

    private final LayoutInflater inflater;

    /**
     * Constructor
     * 
     * @param context
     *            The current Context.
     * @param items
     *            The items to display in the ListView.
     */
    public CreateProductRadioButtonListAdapter(Context context, ArrayList<GenericObject> items) {
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.items = items;
    }

    @Override
    public int getCount() {
	return items.size();
    }

    @Override
    public GenericObject getItem(int position) {
	return items.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    /**
     * Toggles the option at the given position and deselects all others.
     * 
     * @param position
     */
    public void toggleOption(int position) {
	// The new state is read before the loop clears every flag, because otherwise it would be lost.
	// Tapping the selected row leaves nothing selected, and tapping any other row leaves only that
	// row selected.
	boolean isSelected = !items.get(position).isSelected();
	for (GenericObject option : items) {
	    option.setSelected(false);
	}
	items.get(position).setSelected(isSelected);
	notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// Get view for row item
	View rowView = convertView;
	Item item;
	// A null convertView means no recycled row is available, so a row is inflated and its child
	// views are looked up once and cached in the tag.
	if (rowView == null) {
	    rowView = inflater.inflate(R.layout.radiobutton_list_item, parent, false);

	    // Setup item
	    item = new Item();
	    item.radioButton = (RadioButton) rowView.findViewById(R.id.radio_button_item);
	    item.itemName = (CustomTextView) rowView.findViewById(R.id.name_item);
	    item.container = (ViewGroup) rowView;

	    // Save reference to the view for future use
	    rowView.setTag(item);
	} else {
	    // Get item
	    item = (Item) rowView.getTag();
	}

	// Set content of item
	item.itemName.setText(items.get(position).getLabel());
	item.radioButton.setChecked(items.get(position).isSelected());
	return rowView;
    }

    private static class Item {
	public CustomTextView itemName;
	public RadioButton radioButton;
	public ViewGroup container;
    }
}
