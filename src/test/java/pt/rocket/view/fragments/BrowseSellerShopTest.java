/*
 * Walks a BrowseDriver through seller shops: one opened from a home teaser, one from a product
 * page's full-shop button, a follow that needs a login, and finally an edit of the logged-in
 * seller's own shop description. Each navigation waits for the target screen's tag and settles
 * before any text is checked. All steps share one app session, so their order matters: the login
 * done for the follow is what lets anashop be edited later.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** A seller's shop (banner, description, products) and the own shop's info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseSellerShopTest {
    /**
     * A fresh driver for each test, since JUnit builds a new instance for every test method.
     */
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
    public void sellerShopsAndShopInfo() {
        // a shop from a home teaser, another from a product page
        d.tapTeaser("Shop of cleohome");
        d.app.waitFor("SELLER_SHOP");
        d.settle();
        d.see("cleohome", "Kitchen and garden things.", "3 items", "Cast Iron Skillet", "Ceramic Plant Pot Set", "Bamboo Cutting Board");
        d.back();
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.click(R.id.pdv_full_shop_button);
        d.app.waitFor("SELLER_SHOP");
        d.settle();
        d.see("anashop", "Phones and gadgets, tested before shipping.", "3 items", "Featherlight Laptop 13");
        d.back();
        // Two backs: from the shop to the product page, then to home, where the next teaser is
        // tapped.
        d.back();

        // a follow tapped while logged out is sent once the login is done
        d.tapTeaser("Phones week");
        d.app.waitFor("CATALOG");
        d.settle();
        d.tap("Pocket Mini Phone");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        d.click(R.id.pdv_full_shop_button);
        d.app.waitFor("SELLER_SHOP");
        d.settle();
        // Tapped while logged out, the follow button leads to the login screen; after the login
        // the app returns to the shop and reports the follow in the information bar.
        d.click(R.id.floating_action_button_single);
        d.login("ana@example.com", "secret1");
        d.app.waitFor("SELLER_SHOP");
        d.settle();
        assertEquals("You now follow benstore", ((TextView) d.app.view(R.id.information_text)).getText().toString());

        // the own shop: its info can be changed
        d.app.openDrawer();
        // The text Marketplace shows more than once, so the last match is the one tapped.
        d.tapView(d.texts("Marketplace").get(d.texts("Marketplace").size() - 1));
        d.app.waitFor("HOME");
        d.settle();
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.click(R.id.pdv_full_shop_button);
        d.app.waitFor("SELLER_SHOP");
        d.settle();
        // The customize entry reaches SHOP_INFO because anashop, the shop of Aurora Smartphone X2,
        // belongs to the account logged in above.
        d.menu(R.id.shop_action_customize);
        d.app.waitFor("SHOP_INFO");
        d.settle();
        // nothing changed yet: nothing to save
        assertFalse(d.app.view(R.id.save_button).isEnabled());
        d.type(R.id.shop_descritption, "Phones, laptops and sneakers.");
        d.click(R.id.save_button);
        d.app.waitFor("SELLER_SHOP");
        d.see("Phones, laptops and sneakers.");
    }
}
