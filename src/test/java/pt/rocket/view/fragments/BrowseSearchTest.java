package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Search from the home search bar: suggestions, results, a product suggestion and no results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseSearchTest {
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
    public void searchSuggestsFindsAndSaysWhenNothingMatches() {
        d.tap("Search");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.settle();
        // the top-level categories show before anything is typed
        d.see("Electronics", "Fashion", "Home & Garden");
        d.search("pho", false);
        // categories, popular searches and products that match
        d.see("pho > Phones", "Suggestions", "Products", "Pocket Mini Phone", "159.00");
        // the typed text can be read on the field behind it
        pt.rocket.view.components.CustomSearchView box = (pt.rocket.view.components.CustomSearchView) d.find(d.root(),
                v -> v instanceof pt.rocket.view.components.CustomSearchView && v.isShown());
        android.view.View plate = box.findViewById(pt.rocket.view.R.id.search_plate);
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(d.root().getWidth(), d.root().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        d.root().draw(new android.graphics.Canvas(screen));
        int[] at = new int[2];
        plate.getLocationInWindow(at);
        float field = android.graphics.Color.luminance(screen.getPixel(at[0] + 4, at[1] + 4));
        float text = android.graphics.Color.luminance(box.getSearchAutoCompleteView().getCurrentTextColor());
        assertTrue(field + " against " + text, Math.abs(text - field) > 0.5f);
        d.search("phone", true);
        d.app.waitFor("CATALOG");
        d.settle();
        assertEquals("phone", d.app.main().getActionBarTitle());
        d.see("2 items", "Aurora Smartphone X2", "Pocket Mini Phone");
        d.back();

        // a product suggestion opens the product
        d.app.waitFor("SEARCH_CATEGORIES");
        d.search("tote", false);
        // as a finger does: the touch goes to what is on top at that spot
        android.view.View row = d.texts("Canvas Tote Bag").get(d.texts("Canvas Tote Bag").size() - 1);
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        d.root().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        d.root().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        d.settle();
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.see("Canvas Tote Bag", "benstore");
        d.back();

        // no match: the no-results screen
        d.app.waitFor("SEARCH_CATEGORIES");
        d.search("zebra", true);
        d.app.waitFor("SEARCH_NO_RESULTS");
        d.see("No results found", "You may also like");
    }
}
