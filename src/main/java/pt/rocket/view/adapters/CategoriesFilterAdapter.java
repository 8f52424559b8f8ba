/*
 * Shows filter options as labels, with a check mark on the selected ones. The adapter keeps the
 * caller's list itself, not a copy, so selection changes made on the FilterOption objects, here or
 * elsewhere, show the next time rows are drawn. resetStates clears every selection but does not
 * notify the list view, so the caller must call notifyDataSetChanged to redraw.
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
import pt.rocket.view.objects.FilterOption;

public class CategoriesFilterAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Package-visible and shared with the caller; getCount and getView read it live.
     */
    final ArrayList<FilterOption> mOptions;
    private final LayoutInflater inflater;

    public CategoriesFilterAdapter(final Context context, final ArrayList<FilterOption> options) {
        super();
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOptions = options;
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Only clears the selected flag on each option; the rows keep their check marks until the list
     * is redrawn.
     */
    public void resetStates() {
        final int size = mOptions.size();
        for (int i = 0; i < size; i++) {
            mOptions.get(i).setSelected(false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Item item = null;

        final FilterOption option = mOptions.get(position);

        if (null == view) {
            view = inflater.inflate(R.layout.simple_list_item, parent, false);

            item = new Item();
            item.mLabel = (TextView) view.findViewById(R.id.label);
            item.mCheck = (ImageView) view.findViewById(R.id.check);
            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }

        item.mLabel.setText(option.getName());

        // Both branches set visibility because a recycled row may still show the previous option's
        // check mark.
        if (option.isSelected()) {
            item.mCheck.setVisibility(View.VISIBLE);
        } else {
            item.mCheck.setVisibility(View.GONE);
        }

        return view;
    }

    private static class Item {
        public TextView mLabel;
        public ImageView mCheck;
    }

}
