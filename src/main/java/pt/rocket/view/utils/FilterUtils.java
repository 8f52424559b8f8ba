package pt.rocket.view.utils;

import java.util.ArrayList;
import java.util.Iterator;

import pt.rocket.view.objects.Filter;

public class FilterUtils {

    /**
     * Takes the category filter (id "CATEGORY") out of the list and returns it; the categories
     * have their own sheet while the other filters stay in the list. Null when there is none.
     */
    public static Filter separateCategoriesFilters(ArrayList<Filter> filters) {
        if (filters != null) {
            Iterator<Filter> iterator = filters.iterator();
            while (iterator.hasNext()) {
                Filter filter = iterator.next();
                if (Filter.ID.CATEGORY.name().equals(filter.getId())) {
                    iterator.remove();
                    return filter;
                }
            }
        }
        return null;
    }
}
