/*
 * Feeds category suggestions to an auto-complete view and bolds the part of each name that matches
 * the typed text. The rows come from `options`, which updateSearchOptions replaces. getCount,
 * getItem and getView all read `options` and ignore ArrayAdapter's own list. The Filter does no
 * matching itself: whenever the constraint is non-null it hands back the current `options`, and
 * publishResults copies them into ArrayAdapter's backing list. On Android, performFiltering runs
 * on a worker thread and publishResults on the UI thread.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.objects.Category;

/**
 * Adapter for searching categories.
 * 
 */
public class CategoriesSearchListAdapter extends ArrayAdapter<Category> {
    protected static final String TAG = CategoriesSearchListAdapter.class.getName();
    private final LayoutInflater inflater;

    /**
     * The current suggestions; getCount treats null as an empty list.
     */
    private ArrayList<Category> options = null;
    /**
     * Fixed at construction; every row highlights this same text, whatever is typed later.
     */
    private final String currentText;

    public CategoriesSearchListAdapter(final Context context,
            ArrayList<Category> categories, final String currentText) {
        // An empty list and resource id 0 go to ArrayAdapter; getView inflates its own layout, so
        // that id is never used to build rows.
        super(context, 0, new ArrayList<Category>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = categories;
        categories = new ArrayList<Category>();
        this.currentText = currentText;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        Item item = null;
        if (null == view) {
            view = inflater.inflate(R.layout.filter_list_item_layout_default, parent, false);
            item = new Item();
            item.itemText = (TextView) view.findViewById(R.id.filter_item_text);
            view.setTag(item);
        } else {
            item = (Item) view.getTag();
        }
        int startIndex;
        // The match ignores case. Example: for the name "Mobile Phones" and currentText "pho",
        // startIndex is 7 and the bold span covers 7 to 10, which is "Pho".
        if ((startIndex = options.get(position).getName().toLowerCase()
                .indexOf(currentText.toLowerCase())) != -1) {
            final Spannable str = new SpannableString(options.get(position).getName());
            str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, startIndex
                    + currentText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.itemText.setText(str);
        } else {
            // With no match the plain name is set, which also replaces any styled text left on a
            // recycled row.
            item.itemText.setText(options.get(position).getName());
        }
        return view;
    }

    @Override
    public int getCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public Category getItem(final int position) {
        return options.get(position);
    }

    /**
     * Updates search options data
     * 
     * @param catsOptions
     *            , list with suggestions search
     */
    public void updateSearchOptions(final ArrayList<Category> catsOptions) {
        // The new list is kept by reference, not copied; notifyDataSetChanged makes the list view
        // redraw with it.
        options = catsOptions;
        notifyDataSetChanged();
    }

    private static class Item {
        TextView itemText;

    }

    final Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(final Object resultValue) {
            // This is the text the auto-complete field shows when a suggestion is picked: the
            // category's name.
            final String str = ((Category) resultValue).getName();
            Log.i(TAG, "code1search convertResultToString : " + String.valueOf(str));
            return str;
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            // A null constraint returns empty results with count 0, which publishResults ignores.
            if (constraint != null) {
                final FilterResults filterResults = new FilterResults();
                filterResults.values = options;
                filterResults.count = options.size();
                Log.i(TAG, "code1search performFiltering : " + String.valueOf(options.size()));
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            final ArrayList<Category> filterList = (ArrayList<Category>) results.values;
            // A count of 0 leaves the backing list unchanged, so the previous entries stay.
            if (results.count > 0) {
                clear();
                for (final Category r : filterList) {
                    add(r);
                }
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

}
