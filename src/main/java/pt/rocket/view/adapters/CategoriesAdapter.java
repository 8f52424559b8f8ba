/*
 * Shows a list of category names in one simple row layout. The caller's list is copied when the
 * adapter is built, and no method changes that copy afterwards. When the adapter is built with
 * hasParent set, the first row stands for the parent category and its name gets the localized
 * "all" string in front. Each row's TextView is cached in a holder kept in the view's tag, so
 * recycled rows skip findViewById.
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
import pt.rocket.view.objects.Category;
import pt.rocket.view.utils.FontLoader;

public class CategoriesAdapter extends BaseAdapter {

    /**
     * A private copy of the caller's list, so later changes to that list do not change the count
     * or the rows shown here.
     */
    private ArrayList<Category> mItems;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * When true, position 0 is treated as the parent entry and gets the "all" prefix in getView.
     */
    private final boolean mHasParent;

    public CategoriesAdapter(final Context context, final boolean hasParent,
            final ArrayList<Category> items) {
        mHasParent = hasParent;
        setupItems(items);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setupItems(final ArrayList<Category> items) {
        mItems = new ArrayList<Category>();
        mItems.addAll(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Item item = null;
        // A layout is inflated only when there is no recycled view; otherwise the holder stored in
        // the tag is reused.
        if (null == view) {
            view = mInflater.inflate(R.layout.list_item, parent, false);

            item = new Item();
            item.mItemName = (TextView) view.findViewById(R.id.list_item_name);
            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }

        Category category = mItems.get(position);
        // For a null category the row is left as it was, so a recycled row keeps the text of its
        // previous use.
        if (null != category) {
            String text = category.getName();
            // Example: with hasParent true, position 0 and name "Shoes", the row shows STRING_ALL
            // + " Shoes"; every other position shows the bare name.
            if (mHasParent && 0 == position) {
                text = mContext.getResources().getString(R.string.STRING_ALL) + " " + text;
            }
            // The holder keeps whatever view FontLoader.apply returns, so later binds of this
            // recycled row use that reference.
            item.mItemName = FontLoader.apply(item.mItemName, FontLoader.ROBOTO_REGULAR);
            item.mItemName.setText(text);
        }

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
        public TextView mItemName;
    }

}
