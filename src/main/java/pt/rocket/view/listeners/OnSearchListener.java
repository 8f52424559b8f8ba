package pt.rocket.view.listeners;

import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Actions a search screen can start: open a catalog, run a text search, or open one product.
 */
public interface OnSearchListener {
    void openCatalog(String url, String name, String category, TrackingManager.SearchTypes searchTypes);

    void searchProducts(String searchQuery, TrackingManager.SearchTypes searchTypes);

    void openProduct(String sku, String name, TrackingManager.SearchTypes fromSupplierSuggestion);
}
