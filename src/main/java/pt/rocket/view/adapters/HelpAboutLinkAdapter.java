package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.objects.HelpItem;

/**
 * The help and about links, one row per link label.
 */
public class HelpAboutLinkAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<HelpItem> mItems;

    public HelpAboutLinkAdapter(Context context, ArrayList<HelpItem> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public HelpItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(getItem(position).getLabel());
        return view;
    }
}
