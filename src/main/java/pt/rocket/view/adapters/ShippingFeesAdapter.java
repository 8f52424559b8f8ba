/*
 * Feeds a list view with one row per shipping-fee entry, always showing the service label and
 * showing the delivery time and the cost only when each is not "0". The constructor copies the
 * given list, and getView inflates a row once, keeps its three text views in an Item stored as the
 * row's tag, and reuses them when the list recycles the row.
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
import pt.rocket.view.objects.ShippingFeeCalc;

public class ShippingFeesAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<ShippingFeeCalc> items;

    public ShippingFeesAdapter(final Context context, final ArrayList<ShippingFeeCalc> items) {
        setupItems(items);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the entries into a new list, so later changes to the caller's list do not change what
     * the adapter shows; a null list makes addAll throw.
     */
    private void setupItems(final ArrayList<ShippingFeeCalc> items) {
        this.items = new ArrayList<ShippingFeeCalc>();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids follow positions rather than staying with an
        // entry.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        Item item;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // text views are looked up once.
        if (convertView == null) {
            view = inflater.inflate(R.layout.shipping_fee_item, parent, false);
            item = new Item();

            // Get view references
            item.serviceValue = (TextView) view.findViewById(R.id.service_value);
            item.costValue = (TextView) view.findViewById(R.id.cost_value);
            item.clockValue = (TextView) view.findViewById(R.id.clock_value);

            view.setTag(item);
        } else {
            view = convertView;
            item = (Item) view.getTag();
        }

        // Setup values
        item.serviceValue.setText(items.get(position).getShippingLabel());
        item.serviceValue.setVisibility(View.VISIBLE);

        // Visibility is set in both branches because a recycled row may still hold a hidden or
        // shown view from an earlier entry. A time of "3" is shown as "3d"; "0" hides the time.
        if (!items.get(position).getShippingTime().equalsIgnoreCase("0")) {
            item.clockValue.setText(items.get(position).getShippingTime() + "d");
            item.clockValue.setVisibility(View.VISIBLE);
        } else {
            item.clockValue.setVisibility(View.GONE);
        }

        // The cost string is shown unchanged; "0" hides it.
        if (!items.get(position).getShippingCost().equalsIgnoreCase("0")) {
            item.costValue.setText(items.get(position).getShippingCost());
            item.costValue.setVisibility(View.VISIBLE);
        } else {
            item.costValue.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    /**
     * Holder stored in the row's tag so the findViewById lookups run only when a row is first
     * inflated.
     */
    private static class Item {
        public TextView serviceValue;
        public TextView costValue;
        public TextView clockValue;
    }

}
