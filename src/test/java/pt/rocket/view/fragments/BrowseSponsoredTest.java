package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sponsored products, in a country that shows them (Eastvale): home page, catalog and product page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseSponsoredTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(1);
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    @Test
    public void sponsoredProducts() {
        // home: a section of its own
        d.see("Sponsored products", "Trail Runner Shoes");
        // product page: others of the product's category
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.see("Sponsored products", "Sponsored", "Pocket Mini Phone");
        assertFalse(d.shows("Other items from this seller"));
        d.back();
        // catalog: marked at the top of the list
        d.tap("Categories");
        d.tap("Fashion");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.tap("Shoes");
        d.app.waitFor("CATALOG");
        d.settle();
        assertEquals("Sponsored", d.texts("Sponsored").get(0).getText().toString());
        d.see("2 items", "City Sneakers", "Trail Runner Shoes");
        d.back();
        // a product with nothing sponsored beside it shows the seller's other items instead
        d.app.waitFor("SEARCH_CATEGORIES");
        d.search("laptop", true);
        d.app.waitFor("CATALOG");
        d.settle();
        d.tap("Featherlight Laptop 13");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        d.see("Other items from this seller", "Aurora Smartphone X2");
        assertFalse(d.shows("Sponsored"));
    }
}
