/*
 * Shows one row per search filter, summarising which of its options are selected. The constructor
 * copies the given filters into the adapter's own list. getView then binds a recycled or newly
 * inflated row: a filter with options shows its name plus the names of its selected options, and a
 * filter without options shows only its name.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.FilterOption;

/**
 * Adapter for search filters list.
 * 
 */
public class FiltersAdapter extends BaseAdapter {

    private ArrayList<Filter> items;

    private final LayoutInflater inflater;

    private final Context context;

    /**
     * Constructor
     * 
     * @param context
     *            The current Context.
     * @param filters
     *            The items to display in the ListView.
     */
    public FiltersAdapter(Context context, ArrayList<Filter> filters) {
	this.context = context;
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	setupItems(filters);
    }

    /**
     * Sets up items to display in the ListView.
     */
    private void setupItems(ArrayList<Filter> filters) {
	// A new list is filled from the argument, so adding or removing filters in the caller's list
	// afterwards does not change what this adapter shows; the Filter objects themselves are
	// shared.
	items = new ArrayList<Filter>();
	items.addAll(filters);
    }

    @Override
    public int getCount() {
	return items.size();
    }

    @Override
    public Object getItem(int position) {
	return items.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// convertView is passed both as the row to fill and as the convertView argument; only the
	// first parameter is used.
	return setupFilterItemView(convertView, position, convertView, parent);
    }

    private View setupFilterItemView(View rowView, int position, View convertView, ViewGroup parent) {
	// Set filter item
	Filter filter = items.get(position);

	// Get view for row item
	Item item;
	if (rowView == null) {
	    rowView = inflater.inflate(R.layout.filter_list_item, parent, false);

	    // Setup item
	    item = new Item();
	    item.filterLabel = (TextView) rowView.findViewById(R.id.list_item_name);
	    item.filterSelected = (TextView) rowView.findViewById(R.id.list_item_selected);

	    // Save reference to the view for future use
	    rowView.setTag(item);
	} else {
	    // Get item
	    item = (Item) rowView.getTag();
	}

	// Set content of item
	ArrayList<FilterOption> filterOptions = filter.getFilterOptions();
	// A null options list means the filter is shown by name only; an empty list takes this branch
	// and shows the STRING_ALL text.
	if (filterOptions != null) {
	    // If available its options, then we set the filter options list and the filter label.
	    item.filterLabel.setVisibility(View.VISIBLE);
	    item.filterLabel.setText(filter.getName());
	    // Setup the filter option name display
	    StringBuilder displayText = new StringBuilder();
	    // Add each selected option
	    for (FilterOption option : filterOptions) {
		if (option.isSelected()) {
		    // The separator goes before every name except the first, so with options A, B and C
		    // and only A and C selected, the text is "A, C".
		    if (displayText.length() != 0) {
			displayText.append(", ");
		    }
		    displayText.append(option.getName());
		}
	    }
	    // Set the display text, if no option is selected, then "All" is displayed.
	    if (displayText.length() == 0) {
		item.filterSelected.setText(context.getString(R.string.STRING_ALL));
	    } else {
		item.filterSelected.setText(displayText.toString());
	    }
	} else {
	    // If filter doesn't have options we only set the filter label.
	    item.filterLabel.setVisibility(View.GONE);
	    item.filterSelected.setVisibility(View.VISIBLE);
	    item.filterSelected.setText(filter.getName());
	}
	return rowView;
    }

    private static class Item {
	public TextView filterLabel;
	public TextView filterSelected;
    }
}
