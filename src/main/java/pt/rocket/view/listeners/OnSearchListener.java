/*
 * Declares three search callbacks, each with a TrackingManager.SearchTypes value: open a catalog,
 * run a product search, or open a product.
 */
package pt.rocket.view.listeners;

import pt.rocket.view.utils.tracking.TrackingManager;

public interface OnSearchListener {
    void openCatalog(String query, String categoryName, String url, TrackingManager.SearchTypes searchType);

    void searchProducts(String searchQuery, TrackingManager.SearchTypes searchTypes);

    void openProduct(String title, String productUrl, TrackingManager.SearchTypes searchType);
}
