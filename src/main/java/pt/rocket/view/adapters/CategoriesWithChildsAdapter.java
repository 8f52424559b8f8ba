/*
 * Shows top-level categories as groups, each with an image, and their subcategories as children.
 * When mCategoryLevel reaches the country's minimum category level, which is read from
 * CustomApplication.INSTANCE on every call, each group gets an extra child at position 0 that
 * stands for the group itself and is labeled with the "all" prefix. getChildrenCount, getChild and
 * getChildView all apply that same check, so they must change together or the positions fall out
 * of step. The caller's list is copied at construction, and data set observers are ignored.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.ListItemWithImageAndNLines;
import pt.rocket.view.objects.Category;
import pt.rocket.view.utils.RocketImageLoader;

public class CategoriesWithChildsAdapter implements ExpandableListAdapter {

    private ArrayList<Category> mItems;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Compared against the country's minimum category level to decide whether each group gets the
     * extra "all" child.
     */
    private int mCategoryLevel;

    public CategoriesWithChildsAdapter(final Context context, final ArrayList<Category> items,
            final int categoryLevel) {
        setupItems(items);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCategoryLevel = categoryLevel;
    }

    /**
     * Observers are dropped, so the list is never told about changes; no shown method changes
     * mItems after construction.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: for a group with 3 children, a level of 2 against a minimum of 2 gives 4
        // children, while a level of 1 gives 3.
        return mCategoryLevel >= CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel() ? mItems
                .get(groupPosition).getChildren().size() + 1 : mItems.get(groupPosition)
                .getChildren().size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public Category getChild(int groupPosition, int childPosition) {
        // At or above the minimum, position 0 returns the group itself and position n returns
        // children.get(n - 1); below it, positions map straight onto children.
        return childPosition == 0
                && mCategoryLevel >= CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel() ? mItems
                .get(groupPosition) : mCategoryLevel >= CustomApplication.INSTANCE.getCountry()
                .getMinimumCategoryLevel() ? mItems.get(groupPosition).getChildren()
                .get(childPosition - 1) : mItems.get(groupPosition).getChildren()
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within one group, and hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = convertView;
        Item item = null;
        if (null == view) {
            view = mInflater.inflate(R.layout.categories_list_item_default, parent, false);

            item = new Item();
            item.mItemCategory = (ListItemWithImageAndNLines) view.findViewById(R.id.category_item);
            item.mItemImageView = item.mItemCategory.getImageView();
            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }

        // A null category leaves the recycled row's text as it was, but the branch below still
        // resets its image.
        Category category = mItems.get(groupPosition);
        if (null != category) {
            final String text = category.getName();
            item.mItemCategory.setFirstLineText(text);
        }

        if (category == null || category.getImageUrl() == null || category.getImageUrl().isEmpty()) {
            item.mItemImageView.setImageResource(R.drawable.img_placeholder);

        } else {
                // The placeholder is set first so a recycled row does not keep showing the
                // previous category's image while the new one loads.
                item.mItemImageView.setImageResource(R.drawable.img_placeholder);
                RocketImageLoader.getInstance().loadImage(category.getImageUrl(), item.mItemImageView);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View view = convertView;
        ChildItem item = null;
        if (null == view) {
            view = mInflater.inflate(R.layout.categories_list_child_item, parent, false);

            item = new ChildItem();
            item.mItemName = (TextView) view.findViewById(R.id.list_item_name);
            item.mItemNameContainer = view.findViewById(R.id.item_name_container);
            view.setTag(item);
        } else {
            item = (ChildItem) view.getTag();
        }

        Category category = getChild(groupPosition, childPosition);
        if (null != category) {
            String text = category.getName();
            // Uses the same condition as getChild, so the "all" prefix lands on exactly the entry
            // that stands for the group.
            if (childPosition == 0
                    && mCategoryLevel >= CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel()) {
                text = mContext.getResources().getString(R.string.STRING_ALL) + " " + text;
            }
            item.mItemName.setText(text);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even when there are no groups.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    /**
     * Every combined child id and group id is 0.
     */
    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * Copies the caller's items so that later changes to the caller's list do not reach this
     * adapter.
     */
    private void setupItems(final ArrayList<Category> items) {
        mItems = new ArrayList<Category>();
        mItems.addAll(items);
    }

    private static class Item {
        public ListItemWithImageAndNLines mItemCategory;
        public ImageView mItemImageView;
    }
    
    private static class ChildItem {
        public TextView mItemName;
        public View mItemNameContainer;
    }

}
