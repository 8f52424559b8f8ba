/*
 * Drives the home screen through a BrowseDriver as a user would, by tapping shown texts and
 * waiting for fragment tags, then checks titles, texts and a few view internals. Before each test,
 * setUp starts the server, launches to home and settles, and tearDown stops the app afterwards.
 * The three tests cover the home page after a pause and resume, the teaser carousel with the brand
 * and category tabs, and a product teaser that must open only the product page.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pt.rocket.view.R;

/** Home page: teaser carousel, recommended boxes, categories and brands tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseHomeTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        // Lets the home page's requests answer before a test looks at the screen: settle runs
        // twenty rounds of 150 ms on the main looper.
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    @Test
    public void afterAPauseTheHomeStillHidesTheSearchBarOnScrollAndKeepsItsSpacing() {
        d.tap("City Sneakers");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        // Coming back from a product page fills the recently viewed list, which the decoration
        // checks below need.
        d.back();
        d.app.waitFor("HOME");
        d.settle();
        RecyclerView recent = (RecyclerView) d.app.view(R.id.recently_viewed_list);
        // The list must hold exactly one item decoration, read by reflection from RecyclerView's
        // private mItemDecorations field.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(recent, "mItemDecorations")).size());

        new Instrumentation().callActivityOnPause(d.app.main());
        new Instrumentation().callActivityOnResume(d.app.main());
        d.settle();
        // Still one after the pause and resume, so resuming did not add a second decoration to the
        // same list.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(recent, "mItemDecorations")).size());
        // scrolled down 200 px, as the window reports it on its next frame
        ScrollView scroll = (ScrollView) d.app.view(R.id.main_fragment_scroll);
        scroll.scrollTo(0, 200);
        // Calling the observer's dispatch by reflection runs the scroll listeners now, without
        // waiting for a drawn frame.
        ReflectionHelpers.callInstanceMethod(ViewTreeObserver.class, scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(View.GONE, d.app.view(R.id.search_bar_container).getVisibility());
    }

    @Test
    public void homeShowsTeasersBoxesCategoriesAndBrandsAndOpensThem() throws Exception {
        ViewPager teasers = (ViewPager) d.app.view(R.id.viewpager_teasers);
        assertEquals(5, ((ViewGroup) d.app.view(R.id.indicators_container)).getChildCount());
        d.see("Deals of the day", "New in", "Bamboo Cutting Board");

        // the carousel moves on by itself after 7 s
        int first = teasers.getCurrentItem();
        // Polls with real sleeps for at most 80 × 100 ms = 8 s, one second past the 7 s timer, and
        // stops as soon as the page changes; the assertion then requires exactly one step forward.
        for (int i = 0; i < 80 && teasers.getCurrentItem() == first; i++) {
            Thread.sleep(100);
            d.app.idle();
        }
        assertEquals(first + 1, teasers.getCurrentItem());

        d.tapTeaser("Phones week");
        d.app.waitFor("CATALOG");
        assertEquals("Phones week", d.app.main().getActionBarTitle());
        d.see("2 items", "Pocket Mini Phone");
        d.back();

        d.tap("Brands");
        d.see("Top brands", "All our brands", "New brands");
        d.tap("Lumora");
        d.app.waitFor("CATALOG");
        assertEquals("Lumora", d.app.main().getActionBarTitle());
        d.see("Aurora Smartphone X2", "Featherlight Laptop 13");
        d.back();
        d.tap("Kestrel");
        d.app.waitFor("CATALOG");
        // The two shoes show and Lumora's laptop does not, so this catalog holds Kestrel's
        // products rather than the previous brand's list.
        assertTrue(d.shows("Trail Runner Shoes") && d.shows("City Sneakers") && !d.shows("Featherlight Laptop 13"));
        d.back();

        // a brand with no products: the no-results screen
        d.tap("Quillon");
        d.app.waitFor("SEARCH_NO_RESULTS");
        assertEquals("No products found", d.app.main().getActionBarTitle());
        d.back();

        d.tap("Categories");
        d.tap("Fashion");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.see("Shoes", "Bags");
        d.back();
        d.back();

        d.tap("City Sneakers");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        d.see("Other items from this seller");
    }

    @Test
    public void productTeaserOpensOnlyTheProduct() {
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        // no catalog search of the product address follows (it ended on the no-results screen)
        assertEquals("PRODUCT_DETAILS", d.app.top().getTag());
        d.see("Aurora Smartphone X2", "anashop");
        // The string form of the whole fragment list is checked, so a no-results fragment stacked
        // under the product page would also fail the test.
        assertFalse(d.app.main().getSupportFragmentManager().getFragments().toString().contains("SEARCH_NO_RESULTS"));
    }
}
