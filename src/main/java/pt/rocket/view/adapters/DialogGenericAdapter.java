/*
 * Backs the option list of a generic dialog, drawing each GenericObject's name with a radio
 * button, a check image or plain text, depending on the dialog type and whether the dialog is
 * shown as a spinner popup. A parallel list of booleans, one per item, records which position is
 * selected. The constructor builds it from the preselected item, setSelected rewrites it so that
 * at most one entry is true, and getView reads it when binding rows.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.GenericObject;

public class DialogGenericAdapter extends BaseAdapter {

    private static final String TAG = DialogGenericAdapter.class.getName();
    private final LayoutInflater layoutInflater;

    private final List<?> items;

    /**
     * type and isSpinnerPopup are final, so every row this adapter inflates uses the same layout
     * and a recycled row's holder always matches it.
     */
    private final DialogGenericFragment.DialogType type;

    private final boolean isSpinnerPopup;

    /**
     * Indexed by position and sized to the item count at construction.
     */
    private final ArrayList<Boolean> selectedState;

    public DialogGenericAdapter(Context context, List<?> items, GenericObject selectedItem,
	    DialogGenericFragment.DialogType type, boolean isSpinnerPopup) {
	super();

	this.items = items;
	this.type = type;
	this.isSpinnerPopup = isSpinnerPopup;
	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	selectedState = new ArrayList<Boolean>();
	// The preselected item is matched by id rather than by reference, so an equal but distinct
	// GenericObject still selects the right row.
	if (selectedItem != null) {
	    initializeCheckedState(getSelectedItemIndex(selectedItem.getId()));
	    setSelected(getSelectedItemIndex(selectedItem.getId()), type);
	} else {
	    // -1 means no item is selected
	    initializeCheckedState(-1);
	}

    }

    @Override
    public int getCount() {
	return items != null ? items.size() : 0;
    }

    private void initializeCheckedState(int positionPreSelected) {
	// Appends one flag per item, so it must run only once, on the empty list; -1 never equals an
	// index, which leaves every flag false.
	int size = getCount();

	for (int i = 0; i < size; i++) {
	    if (i != positionPreSelected) {
		selectedState.add(i, false);
	    } else {
		selectedState.add(i, true);
	    }
	}

    }

    private int getSelectedItemIndex(String id) {
	int size = getCount();
	// Defaults to 0, so an id that matches no item resolves to the first row; the cast requires
	// every item to be a GenericObject.
	int selectedIndex = 0;

	for (int i = 0; i < size; i++) {
	    // this means the value has to be a GenericObject type or a subtype
	    if (((GenericObject) items.get(i)).getId().equals(id)) {
		selectedIndex = i;
		break;
	    }
	}
	return selectedIndex;

    }

    /**
     * Set selected method Note : This method will also clear all other selected positions and it will only allow to
     * have one item selected.
     * 
     * @param position
     *            of the element to select.
     * @return {@code true} when the item at the position was marked as selected
     */
    public Boolean setSelected(int position, DialogGenericFragment.DialogType type) {
	Boolean selected = false;

	int size = getCount();
	for (int i = 0; i < size; i++) {
	    if (i == position) {
		// Note : Spinner doesn't have the possibility to disable an item, will be used to state element selected
		if (!selectedState.get(i) || isSpinnerPopup) {
		    selectedState.set(i, true);
		    selected = true;
		}
	    } else {
		selectedState.set(i, false);
	    }
	}
	return selected;

    }

    @Override
    public Object getItem(int position) {
	return items.get(position);
    }

    @Override
    public long getItemId(int position) {
	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

	View rowView = convertView;
	RadioItem item;
	boolean displayRadio = true;

	// Quantity and dataset dialogs and spinner popups show no radio button, so radioButton stays
	// null in their holders and is not touched below.
	if ((type == DialogGenericFragment.DialogType.DIALOG_QUANTITY)
		|| (type == DialogGenericFragment.DialogType.DIALOG_DATASET)) {
	    displayRadio = false;
	} else if (isSpinnerPopup) {
	    displayRadio = false;
	}
	if (rowView == null) {

	    if (type == DialogGenericFragment.DialogType.DIALOG_QUANTITY) {
		rowView = layoutInflater.inflate(R.layout.generic_dialog_layout_item_without_radio, parent, false);
	    } else if (type == DialogGenericFragment.DialogType.DIALOG_DATASET
		    || type == DialogGenericFragment.DialogType.DIALOG_GENERIC_WITH_CHECK_LIST) {
		rowView = layoutInflater.inflate(R.layout.generic_dataset_dialog_layout_item, parent, false);
	    } else if (isSpinnerPopup) {
		rowView = layoutInflater.inflate(R.layout.calculate_fee_dialog_layout_item, parent, false);
	    } else {
		rowView = layoutInflater.inflate(R.layout.generic_dialog_layout_item, parent, false);
	    }

	    item = new RadioItem();
	    item.text = (CustomTextView) rowView.findViewById(R.id.dialog_text);
	    if (displayRadio) {
		item.radioButton = (RadioButton) rowView.findViewById(R.id.dialog_radio);
	    }
	    if (type == DialogGenericFragment.DialogType.DIALOG_DATASET
		    || type == DialogGenericFragment.DialogType.DIALOG_GENERIC_WITH_CHECK_LIST) {
		item.checkImage = rowView.findViewById(R.id.dialog_check);
	    }
	    rowView.setTag(item);
	} else {
	    // Get item
	    item = (RadioItem) rowView.getTag();

	}
	item.text.setText(((GenericObject) items.get(position)).getName());

	if (displayRadio) {
	    item.radioButton.setChecked(selectedState.get(position));
	}
	// INVISIBLE rather than GONE keeps the row's layout the same whether or not the check is
	// shown.
	if (type == DialogGenericFragment.DialogType.DIALOG_DATASET
		|| type == DialogGenericFragment.DialogType.DIALOG_GENERIC_WITH_CHECK_LIST) {
	    if (selectedState.get(position)) {
		item.checkImage.setVisibility(View.VISIBLE);
	    } else {
		item.checkImage.setVisibility(View.INVISIBLE);
	    }
	}

	return rowView;
    }

    private static class RadioItem {

	public CustomTextView text;

	public RadioButton radioButton;
	
	public View checkImage;
    }

}
