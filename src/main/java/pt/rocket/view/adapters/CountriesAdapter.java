/*
 * Shows the country picker list: each row has the country name, a flag loaded from a URL into a
 * stroked rounded image, and a check mark on the selected row. Only one row can be selected,
 * tracked as an index. setSelectedCountry changes that index and redraws the list; -1 means no row
 * is selected. The caller's list is copied at construction.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.objects.Country;
import pt.rocket.view.utils.RocketImageLoader;

public class CountriesAdapter extends BaseAdapter {

    private ArrayList<Country> items;
    /**
     * -1 means none; no range is enforced, so an index outside the list simply marks no row.
     */
    private int selectedIndex = -1;
    private final LayoutInflater inflater;

    public CountriesAdapter(Context context, ArrayList<Country> items) {
        setupItems(items);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setupItems(ArrayList<Country> items) {
        // A copy, so changes to the caller's list do not change the rows shown here.
        this.items = new ArrayList<Country>();
        this.items.addAll(items);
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
        // The id is the position.
        return position;
    }

    public void setSelectedCountry(int position)
    {
        // Redraws every visible row so the old check mark is hidden and the new one shown.
        selectedIndex = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Item item = null;

        if (null == view) {
            view = inflater.inflate(R.layout.choose_country_list_item, parent, false);

            item = new Item();
            item.itemName = (TextView) view.findViewById(R.id.choose_country_list_item_name);
            item.itemFlag = (RoundedImageView) view
                    .findViewById(R.id.choose_country_list_item_flag);
            // The stroke is set only when the row is first inflated; recycled rows keep it.
            item.itemFlag.hasStroke(true);

            item.itemChecked = (ImageView) view.findViewById(R.id.choose_country_list_item_checked);

            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }

        final Country country = items.get(position);
        if (null != country) {
            String text = country.getName();
            // An empty or null name clears the text, so a recycled row does not keep the previous
            // country's name; the flag below behaves the same way.
            if (null != text && 0 < text.length()) {
                item.itemName.setText(text);
            } else {
                item.itemName.setText("");
            }
            text = country.getFlag();
            if (null != text && 0 < text.length()) {
                RocketImageLoader.getInstance().loadImage(text, item.itemFlag);
            } else {
                // The empty URL also stops a pending load of the previous flag from landing here.
                RocketImageLoader.getInstance().loadImage("", item.itemFlag);
                item.itemFlag.setImageDrawable(null);
            }
        }
        
        // INVISIBLE rather than GONE keeps the check mark's space, so the row layout is the same
        // whether the row is selected or not.
        if(-1 != selectedIndex && selectedIndex == position)
            item.itemChecked.setVisibility(View.VISIBLE);
        else
            item.itemChecked.setVisibility(View.INVISIBLE);

        return view;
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
        public TextView itemName;
        public RoundedImageView itemFlag;
        public ImageView itemChecked;
    }

}
