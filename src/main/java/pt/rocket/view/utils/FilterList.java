package pt.rocket.view.utils;

import java.util.ArrayList;

/**
 * Picks the items of a list that match a keyword.
 */
public class FilterList<T> {

    /**
     * A new list with the items for which filter.Matches(item, keyword) holds, in their order.
     */
    public ArrayList<T> filterList(ArrayList<T> items, TextUtils.Filter<T, String> filter, String keyword) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (filter.Matches(item, keyword)) {
                result.add(item);
            }
        }
        return result;
    }
}
