/*
 * Feeds a spinner of shipping actions and keeps a hint entry with id "-1" at the end of its list.
 * getCount hides that hint whenever real actions exist, but shows it as the only row when there
 * are none. getView colors the title by action id and tags the row with its action, while
 * getDropDownView only sets the label. Both reuse the row view they are given.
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
import pt.rocket.view.objects.ShippingAction;

public class ShippingCarriersAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final String hint;
    
    private final Context context;

    private ArrayList<ShippingAction> items;

    public ShippingCarriersAdapter(Context context, String hint, ArrayList<ShippingAction> items) {
        this.context = context;
        this.hint = hint;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupItems(items);
    }

    /**
     * Copies into a new list, so the caller's list is never changed; a null list leaves only the
     * hint.
     */
    public void setupItems(ArrayList<ShippingAction> items) {
        this.items = new ArrayList<ShippingAction>();
        if (items != null) {
            this.items.addAll(items);
        }

        // the hint item is always kept as the last entry
        this.items.add(new ShippingAction("", hint, "-1"));
    }

    @Override
    public int getCount() {
        // the trailing hint item is only counted when it is the only entry
        int count = items.size() - 1;
        // Example: 3 actions give 4 stored entries and a count of 3, with the hint hidden. No
        // actions give 1 stored entry, and the count 0 is raised to 1, so position 0 is the hint.
        if (count == 0) {
            count += 1;
        }
        return count;
    }

    @Override
    public ShippingAction getItem(int position) {
        ShippingAction action = items.get(position);
        return action;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView;

        if (null == convertView) {
            mView = inflater.inflate(R.layout.payment_method_title, parent, false);
        }

        ShippingAction action = getItem(position);
        final String actionId = action.getActionId();
        final String actionLabel = action.getActionLabel();
        
        TextView title = (TextView) mView.findViewById(R.id.title_text);
        // Id "-1" is the hint, and its color depends on whether the spinner is selected or
        // enabled. Id "-2" gets its own fixed color, and every other id uses the normal text
        // selector.
        if ("-1".equalsIgnoreCase(actionId) && (parent.isSelected() || parent.isEnabled())) {
            title.setTextColor(context.getResources().getColorStateList(R.color.selector_spinner_hint_color));
        } else if ("-1".equalsIgnoreCase(actionId)) {
            title.setTextColor(0xFFEEEEEE);
        } else if ("-2".equalsIgnoreCase(actionId)) {
            title.setTextColor(0xFFE31711);
        } else {
            title.setTextColor(context.getResources().getColorStateList(R.color.selector_spinner_text_color));
        }
        
        title.setText(actionLabel);

        // Lets callers read the bound action back from the row view.
        mView.setTag(action);

        return mView;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View mView = convertView;

        if (mView == null) {
            mView = inflater.inflate(R.layout.payment_method_item, parent, false);
        }

        TextView title = (TextView) mView.findViewById(R.id.title_text);
        title.setText(items.get(position).getActionLabel());

        return mView;
    }
    
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    
    @Override
    public int getViewTypeCount() {
        // A single view type, so any recycled row fits any position.
        return 1;
    }

}
