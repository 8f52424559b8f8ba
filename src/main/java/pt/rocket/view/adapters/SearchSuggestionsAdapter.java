/*
 * Binds search suggestions to list rows and chooses a header, product or default layout by
 * suggestion type. getView reuses a recycled row only when the type stored in its holder matches
 * the item's type; otherwise it inflates a new row. Product rows fill a two-line component and
 * load their image through RocketImageLoader. Other rows show a title, and recent-search rows also
 * show two icons; the right icon carries the title as its tag and the listener given to
 * setOnClickListener. getFilter returns a filter that does nothing.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.components.ListItemWithImageAndNLines;
import pt.rocket.view.objects.SearchSuggestion;
import pt.rocket.view.utils.RocketImageLoader;

/****************************************************************************
 * SearchSuggestionsAdapter
 *      <br><br>
 *<b>Description:</b>
 *      <br>SearchSuggestions list item Adapter
 *      <br>
 *
 ****************************************************************************/
public class SearchSuggestionsAdapter extends ArrayAdapter<SearchSuggestion.Suggestions> {

    private final LayoutInflater mInflater;
    /**
     * Read each time a recent row is bound, so a new listener reaches a row the next time it is
     * bound.
     */
    private View.OnClickListener mClickListener;

    /******************************************************************************
     * SearchSuggestionsAdapter
     *
     * @param productsList A list of suggestions.
     ****************************************************************************/
    public SearchSuggestionsAdapter(Context context, ArrayList<? extends SearchSuggestion.Suggestions> productsList) {
        // The resource ids are 0 because getView is overridden and ArrayAdapter's own row layout
        // is never used.
        super(context, 0, 0, (List<SearchSuggestion.Suggestions>) productsList);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /******************************************************************************
     * getSuggestionLayout
     *
     * @param suggestion SuggestionObject.
     * @return the layout id of a suggestion.
     ****************************************************************************/
    private static int getSuggestionLayout(SearchSuggestion.Suggestions suggestion) {

        // Every type other than HEADER and PRODUCTS, RECENT included, falls back to the default
        // list_item layout.
        int id = R.layout.list_item;

        if (suggestion.getType() == SearchSuggestion.SuggestionType.HEADER) {
            id = R.layout.list_item_header;
        } else if (suggestion.getType() == SearchSuggestion.SuggestionType.PRODUCTS) {
            id = R.layout.search_suggestions_list_item_product;
        }

        return id;
    }

    /******************************************************************************
     * newItemHolder
     *
     * @param view  The inflated item view.
     * @param item SuggestionObject.
     * @return An Holder for each item of the list.
     ****************************************************************************/
    private static ItemHolder newItemHolder(View view, SearchSuggestion.Suggestions item) {
        // findViewById returns null for ids the inflated layout lacks, so some holder fields stay
        // null; getView only touches the fields for the holder's type.
        ItemHolder holder = new ItemHolder();
        holder.mItemName = (TextView) view.findViewById(R.id.list_item_name);
        holder.mItemTwoLines = (ListItemWithImageAndNLines) view
                .findViewById(R.id.product_item);
        // Stored so getView can tell whether a recycled row fits the next item.
        holder.mType = item.getType();
        holder.mIcon = (ImageView) view.findViewById(R.id.icon);
        holder.mIconRight = (ImageView) view.findViewById(R.id.icon_right);
        return holder;
    }

    /******************************************************************************
     * getView
     *
     * @param position A list position.
     * @param convertView A ListView item view.
     * @param parent A ListView Parent
     * @return List item to show in the ListView
     ****************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchSuggestion.Suggestions item = getItem(position);
        final View currentView;

        ItemHolder holder;

        // check if the view has already been inflated and check if was used for
        // the same object type
        if (convertView == null
                || !((ItemHolder) convertView.getTag()).mType.equals(item.getType())) {

            // if not inflated yet initialize the needed vars
            currentView = mInflater.inflate(getSuggestionLayout(item), parent, false);

            holder = newItemHolder(currentView, item);

            currentView.setTag(holder);
        } else {
            currentView = convertView;
            holder = (ItemHolder) currentView.getTag();
        }

        if (item.getType().equals(SearchSuggestion.SuggestionType.PRODUCTS)) {
            // set elements
            holder.mItemTwoLines.setFirstLineText(item.getTitle());
            holder.mItemTwoLines.setSecondLineText(((SearchSuggestion.ProductSuggestions) item).getProductPrice());

            RocketImageLoader.getInstance().loadImage((
                    (SearchSuggestion.ProductSuggestions) item).getImageUrl(),
                    holder.mItemTwoLines.getImageView(),
                    holder.mItemTwoLines.getProgressBar(),
                    holder.mItemTwoLines.getNoImageContainerView());
        } else {
            holder.mItemName.setText(item.getTitle());

            if (item.getType().equals(SearchSuggestion.SuggestionType.RECENT)) {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIconRight.setVisibility(View.VISIBLE);
                // The title string goes into the right icon's tag, so the click listener receives
                // it through the clicked view.
                holder.mIconRight.setTag(item.getTitle().toString());
                holder.mIconRight.setOnClickListener(mClickListener);
            }

        }

        return currentView;
    }

    @Override
    public Filter getFilter() {
        // performFiltering returns null and publishResults is empty, so filtering never changes
        // the shown items.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }
        };
    }

    /******************************************************************************
     * setOnClickListener
     *
     * @param onClickListener CLick listener for each item of the list.
     ****************************************************************************/
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mClickListener = onClickListener;
    }

    /****************************************************************************
     * ItemHolder
     * <br><br>
     * <b>Description:</b>
     * <br>
     * Basic Holder that each item of the list needs
     * <br>
     *
     ****************************************************************************/
    private static class ItemHolder {
        public ListItemWithImageAndNLines mItemTwoLines;
        public TextView mItemName;
        public ImageView mIcon;
        public ImageView mIconRight;
        public SearchSuggestion.SuggestionType mType;
    }
}
