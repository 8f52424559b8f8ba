/*
 * Walks from the home teasers to campaign pages, and from the About screen to its help pages,
 * using BrowseDriver's tap, see, back and settle steps. A screen opened by tapping is waited for
 * by tag and then settled before its content is checked.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.objects.GenericCatalogPage;

/** Campaign pages from the home teasers, and CMS pages from the about screen's help links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseCampaignTest {
    /**
     * A new driver is made for each test method, and it wraps the AppDriver used here.
     */
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        // Lets the home screen finish loading its teasers before they are tapped.
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    @Test
    public void campaignAndCmsPages() {
        d.tapTeaser("Autumn sale");
        d.app.waitFor("CAMPAIGN");
        d.settle();
        assertEquals("Autumn sale", d.app.main().getActionBarTitle());
        d.see("to go", "Aurora Smartphone X2", "City Sneakers", "Ceramic Plant Pot Set");
        // the banner picture made for this screen density (mdpi here)
        GenericCatalogPage page = d.app.top().getArguments().getParcelable("catalog_product_page");
        // The banner path is also the assertion message, so a wrong file shows in the failure.
        assertTrue(page.getPortraitBanner(), page.getPortraitBanner().endsWith("banner-autumn-mdpi.png"));
        d.tap("City Sneakers");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        // Two backs: from the product to the campaign, then to home.
        d.back();
        d.back();

        // a campaign that has not started yet
        d.tapTeaser("Winter preview");
        d.app.waitFor("CAMPAIGN");
        d.settle();
        // A campaign that has not started shows this notice.
        d.see("Coming soon");
        d.back();

        // CMS pages
        d.drawer("About the app");
        d.app.waitFor("ABOUT_APP");
        d.settle();
        d.tap("How to buy");
        d.app.waitFor("CMS_CONTENT");
        d.settle();
        d.see("Add items to the cart and check out in three steps.");
        // Back to the About list, so the second link can be tapped.
        d.back();
        d.tap("Contact us");
        d.app.waitFor("CMS_CONTENT");
        d.settle();
        d.see("Write to help@example.com.");
    }
}
