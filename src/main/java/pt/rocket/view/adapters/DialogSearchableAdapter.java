/*
 * Backs a dialog list that can be narrowed by a search string. items is the list the dialog shows,
 * and fullList is a copy taken at construction that filter draws from. A parallel boolean list,
 * one entry per position, records which row is selected; setSelected keeps at most one entry true,
 * and getView reads it to set a radio button or a check image, both chosen together with the row
 * layout by dialog type.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Locale;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.GenericObject;

public class DialogSearchableAdapter extends BaseAdapter {

    private static final String TAG = DialogGenericAdapter.class.getName();
    private final LayoutInflater layoutInflater;

    private final ArrayList<GenericObject> items;

    /**
     * ArrayList.clone is shallow, so this list holds the same GenericObject instances as items but
     * keeps its own order and size, which filter never changes.
     */
    private ArrayList<GenericObject> fullList;

    private final DialogGenericFragment.DialogType type;

    private final ArrayList<Boolean> selectedState;

    /**
     * The selected item, kept while a search hides it so it is marked again when it is shown.
     */
    private GenericObject selectedObject;

    public DialogSearchableAdapter(Context context, ArrayList<GenericObject> items, GenericObject selectedItem,
	    DialogGenericFragment.DialogType type) {
	super();

	this.items = items;
	fullList = (ArrayList<GenericObject>) items.clone();
	this.type = type;
	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	selectedState = new ArrayList<Boolean>();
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

    /**
     * Appends rather than sets, so it must run once on the empty state list; a preselected
     * position of -1 never matches, so every flag starts false.
     */
    private void initializeCheckedState(int positionPreSelected) {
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
	// When no id matches, index 0 is returned, so the first row becomes the preselected one.
	int selectedIndex = 0;

	for (int i = 0; i < size; i++) {
	    if (items.get(i).getId().equals(id)) {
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
     * @return {@code true} when the position matches an item of the list
     */
    public Boolean setSelected(int position, DialogGenericFragment.DialogType type) {
	Boolean selected = false;

	int size = getCount();
	for (int i = 0; i < size; i++) {
	    if (i == position) {
		// Unlike DialogGenericAdapter, the result is true for any position in range, even one
		// already selected. For example, with four items setSelected(2) returns true, while
		// setSelected(7) clears every flag and returns false.
		selected = true;
		if (!selectedState.get(i)) {
		    selectedState.set(i, true);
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

	// Quantity, searchable-city and dataset dialogs have no radio button, so radioButton is left
	// null for them.
	if ((type == DialogGenericFragment.DialogType.DIALOG_QUANTITY)
		|| (type == DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE)
		|| (type == DialogGenericFragment.DialogType.DIALOG_DATASET)) {
	    displayRadio = false;
	}
	if (rowView == null) {

	    // The layout is chosen only when a row is inflated; because type is final, recycled rows
	    // always come from the same branch.
	    if (type == DialogGenericFragment.DialogType.DIALOG_QUANTITY) {
		rowView = layoutInflater.inflate(R.layout.generic_dialog_layout_item_without_radio, parent, false);
	    } else if (type == DialogGenericFragment.DialogType.DIALOG_CITY_SEARCHABLE) {
		rowView = layoutInflater.inflate(R.layout.generic_dialog_list_item_without_radio, parent, false);
	    } else if (type == DialogGenericFragment.DialogType.DIALOG_DATASET
		    || type == DialogGenericFragment.DialogType.DIALOG_GENERIC_WITH_CHECK_LIST) {
		rowView = layoutInflater.inflate(R.layout.generic_dataset_dialog_layout_item, parent, false);
	    } else {
		rowView = layoutInflater.inflate(R.layout.searchable_dialog_item, parent, false);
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
	item.text.setText(items.get(position).getName());

	if (displayRadio) {
	    item.radioButton.setChecked(selectedState.get(position));
	}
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
    
    
    public void filter(String charText){
          // Matching is case-insensitive under the default locale and checks whether the name
          // contains the text anywhere; for example, "ab" matches both "Abc" and "Cab".
          charText = charText.toLowerCase(Locale.getDefault());
          for (int i = 0; i < items.size() && i < selectedState.size(); i++) {
              if (selectedState.get(i)) {
                  selectedObject = items.get(i);
                  break;
              }
          }
          // items is the same list the caller passed in, so clearing and refilling it changes that
          // list too; fullList is untouched, so a later filter can restore rows removed earlier.
          items.clear();
          // An empty query restores every row from the snapshot in its original order.
          if(charText.length() == 0){
              items.addAll(fullList);
          }else{
              for (GenericObject city : fullList){
                    if (city.getName().toLowerCase(Locale.getDefault()).contains(charText)){
                        items.add(city);
                    }
              }
          }
          selectedState.clear();
          for (GenericObject shown : items) {
              selectedState.add(shown == selectedObject);
          }
          notifyDataSetChanged();
      }

}
