package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** The category tree from the drawer, and the category screen the home categories tab opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseCategoriesTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    @Test
    public void categoryTreeLeadsToItsProducts() {
        d.drawer("Choose a category");
        d.app.waitFor("CATEGORIES");
        d.settle();
        d.see("Electronics", "Fashion", "Home & Garden");
        // the header's back icon shows only with a parent's child pane
        assertFalse(d.app.view(R.id.categories_back_button).isShown());
        d.tapIn(R.id.categories_list_view, "Electronics");
        d.see("Phones", "Laptops");
        assertTrue(d.app.view(R.id.categories_back_button).isShown());
        d.tap("Phones");
        d.app.waitFor("CATALOG");
        d.settle();
        assertEquals("2 items", d.count());
        d.see("Aurora Smartphone X2", "Pocket Mini Phone");
        d.back();
        // back shows the child list the leaf was tapped in, under its parent's header and the screen's title
        d.see("Phones", "Laptops");
        assertEquals("Electronics", ((TextView) d.app.view(R.id.categories_title)).getText().toString());
        assertEquals("Choose a category", d.app.main().getActionBarTitle());
        assertTrue(d.app.view(R.id.categories_back_button).isShown());
        // the catalog's filter/sort bar leaves no band above the pane
        assertFalse(d.app.view(R.id.extratoolbar_placebo).isShown());
        d.tap("Laptops");
        d.app.waitFor("CATALOG");
        d.settle();
        assertEquals("1 items", d.count());
        d.see("Featherlight Laptop 13");
        d.back();
        d.back();
        // back at the top level: the next back closes the right drawer instead of sliding the list in again
        d.app.main().openDrawer(Gravity.END);
        d.settle();
        assertTrue(d.app.main().isDrawerOpened(Gravity.END));
        d.back();
        assertFalse(d.app.main().isDrawerOpened(Gravity.END));
        // a category without products: the no-results screen says so
        d.tapIn(R.id.categories_list_view, "Home & Garden");
        d.tap("Lighting");
        d.app.waitFor("SEARCH_NO_RESULTS");
        d.see("There are no products in this category yet");
    }

    @Test
    public void homeCategoriesTabOpensTheSubcategories() {
        d.tap("Categories");
        d.tap("Fashion");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.settle();
        d.tap("Shoes");
        d.app.waitFor("CATALOG");
        d.settle();
        d.see("Trail Runner Shoes", "City Sneakers");
        d.back();
        d.tap("Bags");
        d.app.waitFor("CATALOG");
        d.settle();
        d.see("Canvas Tote Bag");
    }
}
