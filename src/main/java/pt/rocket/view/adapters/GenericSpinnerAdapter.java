package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.objects.GenericObject;

/**
 * Spinner adapter of GenericObjects shown by name, with a hint row after the last item: getCount
 * leaves it out of the drop-down, and setSelection(items.size()) shows it while nothing is chosen.
 */
public class GenericSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<GenericObject> mItems;
    private final GenericObject mHint;

    public GenericSpinnerAdapter(Context context, String hint, ArrayList<GenericObject> items) {
        mInflater = LayoutInflater.from(context);
        // callers pass null while their list isn't loaded yet: nothing to show but the hint
        mItems = items != null ? items : new ArrayList<GenericObject>();
        mHint = new GenericObject("", hint);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Position getCount() is the hint row.
     */
    @Override
    public GenericObject getItem(int position) {
        return position < mItems.size() ? mItems.get(position) : mHint;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(layout, parent, false));
        view.setText(getItem(position).getName());
        return view;
    }
}
