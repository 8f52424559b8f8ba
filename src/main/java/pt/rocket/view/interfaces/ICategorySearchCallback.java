/*
 * Declares two callbacks: one updates a list from a SearchSuggestion, and one clears it.
 */
package pt.rocket.view.interfaces;

import pt.rocket.view.objects.SearchSuggestion;

public interface ICategorySearchCallback {
    void updateSearchList(SearchSuggestion searchSuggestion);

    void clearSearchList();
}
