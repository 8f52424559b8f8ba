/*
 * Checks a catalog longer than one page: paging when scrolled to the end, sorting, and the filter
 * drawer's price range and brand list. The grid's contents are read straight from the adapter's
 * private list, so the checks see what has loaded, not only the rows on screen. Each filter step
 * checks the drawer's live count and labels, then the catalog count after Apply.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.components.RangeSeekBar;

/** A catalog of more than one page (Kitchen: 97 products, 30 a page): paging, sort, price filter and its live count. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseCatalogTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        d.settle();
        d.tap("Categories");
        d.tap("Home & Garden");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.tap("Kitchen");
        d.app.waitFor("CATALOG");
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    /** The products the catalog grid holds. */
    @SuppressWarnings("unchecked")
    private java.util.List<pt.rocket.view.objects.Products.CatalogProduct> shown() throws Exception {
        // Reads the adapter's private mDataset by reflection; it holds every product loaded so
        // far, including rows not bound to a view.
        java.lang.reflect.Field f = CatalogAdapter.class.getDeclaredField("mDataset");
        f.setAccessible(true);
        return (java.util.List<pt.rocket.view.objects.Products.CatalogProduct>) f.get(((RecyclerView) d.app.view(R.id.catalog_product_grid)).getAdapter());
    }

    @Test
    public void catalogPagesSortsAndFilters() throws Exception {
        assertEquals("97 items", d.count());
        assertEquals(30, shown().size());
        RecyclerView grid = (RecyclerView) d.app.view(R.id.catalog_product_grid);
        // Scrolling to the last loaded item makes the catalog fetch the next page, which takes the
        // list from 30 to 60.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        d.settle();
        assertEquals(60, shown().size());

        d.click(R.id.sort_button);
        d.tap("Lowest price");
        d.settle();
        // After the sort the list reloads, and its first two items are the cheapest.
        assertEquals("Bamboo Cutting Board", shown().get(0).getName());
        assertEquals("Spice Jar No. 1", shown().get(1).getName());

        // price filter: the drawer counts the matching products while the range is moved, Apply shows them
        d.click(R.id.filters_nav_button);
        // Takes the first RangeSeekBar found in the drawer.
        RangeSeekBar<?> price = (RangeSeekBar<?>) d.find(d.root(), v -> v instanceof RangeSeekBar);
        // a range nothing is sold in: zero items, and Apply is off
        d.drag(price, 1, 10.2, 899);
        d.see("0 - 10 €", "0 items");
        // With no matching products the Apply button is disabled.
        assertFalse(d.texts("Apply").get(0).isEnabled());
        d.drag(price, 1, 30.2, 899);
        d.see("0 - 30 €", "21 items");
        d.tap("Apply");
        d.settle();
        assertEquals("21 items", d.count());
        d.see("1 filter applied");
        // Only the loaded products are checked, and each has a special price of at most 30.
        for (pt.rocket.view.objects.Products.CatalogProduct p : shown()) assertTrue(p.getName(), p.getSpecialPrice() <= 30);

        // brand filter, from its list
        d.click(R.id.filters_nav_button);
        d.tap("Brand");
        d.see("Kestrel", "Nordwind", "Pellan");
        d.tap("Pellan");
        d.tap("Save");
        d.tap("Apply");
        // Adding the brand leaves 21 items, while the bar now counts two filters.
        assertEquals("21 items", d.count());
        d.see("2 filters applied");
    }
}
