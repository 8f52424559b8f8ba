/*
 * Opens a product's reviews from both forms of the product page: the pager form from a home box
 * and the single page from a search result. It also checks that a product without reviews shows no
 * "1 review" entry.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A product's reviews, from both forms of the product page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseReviewsTest {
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
    public void reviewsOfAProduct() {
        // a product without reviews offers none
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        // The teaser product offers no review entry at all.
        assertFalse(d.shows("1 review"));
        d.back();

        d.tap("Ceramic Plant Pot Set");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        d.tap("1 review");
        d.app.waitFor("PRODUCT_REVIEWS_SCREEN");
        d.settle();
        d.see("Quick delivery, lovely pots.", "benstore");
        d.back();
        // Two backs leave the reviews and the product pager before the search starts.
        d.back();

        d.tap("Search");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.search("tote", false);
        // Takes the last shown view with the name, in the order texts returns them, as the product
        // row to tap.
        d.tapView(d.texts("Canvas Tote Bag").get(d.texts("Canvas Tote Bag").size() - 1));
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        // This time the single product page is the one that must open its reviews.
        d.tap("1 review");
        d.app.waitFor("PRODUCT_REVIEWS_SCREEN");
        d.settle();
        d.see("Good bag, as described.", "anashop");
    }
}
