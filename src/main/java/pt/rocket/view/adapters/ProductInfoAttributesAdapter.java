/*
 * Turns a map of product attributes into a flat list of "label:" and value rows that cannot be
 * clicked. setupItems fills two parallel lists of keys and values, so index i of each belongs to
 * the same row. getView reads both lists by position and reuses row views through the Item holder.
 * Rows follow the map's iteration order, after an optional leading row supplied by the caller.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.view.R;
import pt.rocket.view.objects.ProductAttribute;

/**
 * {@link android.widget.Adapter} listing product attributes as label/value rows.
 */
public class ProductInfoAttributesAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Parallel to itemValues; both are filled together, so they always have the same size.
     */
    private List<String> itemKeys;

    private List<String> itemValues;

    public ProductInfoAttributesAdapter(final Context context, HashMap<String, ProductAttribute> attributes) {
        setupItems(attributes, null, null);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ProductInfoAttributesAdapter(final Context context, HashMap<String, ProductAttribute> attributes, String firstItemKey, String firstItemValue) {
        setupItems(attributes, firstItemKey, firstItemValue);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setupItems(HashMap<String, ProductAttribute> attributes, String firstItemKey, String firstItemValue) {
        itemKeys = new ArrayList<String>();
        itemValues = new ArrayList<String>();

        // optional leading item, added only when it has a value
        if (null != firstItemValue && firstItemValue.length() > 0) {
            itemKeys.add(firstItemKey);
            itemValues.add(firstItemValue);
        }

        // attributes must be non-null. The map keys are ignored; only each attribute's label and
        // value are used.
        for (Map.Entry<String,ProductAttribute> entry : attributes.entrySet()) {

            ProductAttribute attr = entry.getValue();

            itemKeys.add(attr.getLabel());
            itemValues.add(attr.getValue());
        }
    }

    @Override
    public int getCount() {
        return itemKeys.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's label, not the attribute.
        return itemKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so taps on rows do nothing.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // reuse views
        Item item;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.product_info_attribute_list_item, parent, false);
            // configure view holder
            item = new Item();
            item.itemLabel = (TextView) rowView.findViewById(R.id.label);
            item.itemValue = (TextView) rowView.findViewById(R.id.value);
            rowView.setTag(item);
        } else {
            item = (Item) rowView.getTag();
        }

        // When either entry is null, both texts are cleared, so a reused row does not keep the
        // texts of the position it showed before.
        if (null != itemKeys.get(position) && null != itemValues.get(position)) {
            // A label such as "Color" is shown as "Color:".
            item.itemLabel.setText(itemKeys.get(position) + ":");
            item.itemValue.setText(itemValues.get(position));
        } else {
            item.itemLabel.setText("");
            item.itemValue.setText("");
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    private static class Item {
        public TextView itemLabel;
        public TextView itemValue;
    }

}
