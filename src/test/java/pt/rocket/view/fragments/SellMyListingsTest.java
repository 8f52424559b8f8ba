/*
 * Robolectric end-to-end test of the seller's listing groups on My shop. Two helpers support it:
 * group() opens a group tile and returns its listings grid, and action() picks a choice from one
 * row's action spinner. The test cancels a listing, relists it and then edits another. After each
 * step it checks the message on screen and reads the product row back from the server. One driver
 * field is shared by the helpers and the test, and it is stopped after each test.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellMyListingsTest {
    /**
     * JUnit builds a new instance for each test method, so this driver is never shared between
     * tests.
     */
    private final SellDriver d = new SellDriver();

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the driver is stopped after every test.
        d.stop();
    }

    /** Opens the group's tile on My shop and returns its listings grid. */
    private AdapterView<?> group(String label) {
        // The group label is a TextView inside its tile, so the label's parent gets the click. The
        // grid is looked up only once the MY_LISTINGS screen has been reached.
        View shop = d.app.waitFor("MY_SHOP").getView();
        d.later(300);
        ((View) SellDriver.text(shop, label).getParent()).performClick();
        AdapterView<?> grid = (AdapterView<?>) d.app.waitFor("MY_LISTINGS").getView().findViewById(R.id.mylistings_list_grid);
        d.later(300);
        return grid;
    }

    /** Picks an action from the menu of the listing's row. */
    private void action(AdapterView<?> grid, String name, int action) {
        // Only rows laid out as children are searched, not the whole adapter, so a listing
        // scrolled out of view counts as missing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (SellDriver.text(row, name) != null) {
                // The container is clicked to open the row's menu, and then the spinner position
                // is set directly. In the test below, position 3 cancels in Active, and position 1
                // relists in Cancelled and edits in Active.
                row.findViewById(R.id.catalog_item_actions_container).performClick();
                ((Spinner) row.findViewById(R.id.catalog_item_actions)).setSelection(action);
                d.later(500);
                return;
            }
        }
        throw new AssertionError("no listing " + name);
    }

    @Test
    public void listingIsEndedRelistedAndEdited() throws Exception {
        // Order matters here: the server starts before launch, and login follows the My shop
        // drawer choice, so My shop comes up after login.
        d.app.startServer();
        d.app.launchToHome(0);
        d.drawer(R.string.STRING_NAV_MY_SHOP_LABEL);
        d.login("ana@example.com", "secret1");
        AdapterView<?> active = group("Active");
        // The account starts with three active listings. Cancelling one leaves two in Active and
        // puts one in Cancelled.
        assertEquals(3, active.getCount());
        action(active, "Aurora Smartphone X2", 3);
        assertEquals(d.app.activity.getString(R.string.STRING_CANCELED_LISTING), d.message());
        assertEquals(2, active.getCount());
        // The message alone does not show that the change reached the server, so the product row
        // is read back by its SKU.
        assertEquals("products_cancel", d.serverRow("products", "sku", "PH100").get("status").getAsString());

        // Going back returns to My shop, where the Cancelled tile can be found.
        d.back();
        AdapterView<?> cancelled = group("Cancelled");
        assertEquals(1, cancelled.getCount());
        action(cancelled, "Aurora Smartphone X2", 1);
        View relist = d.dialog();
        // OK before a duration is chosen does nothing
        relist.findViewById(R.id.ok_button).performClick();
        d.later(300);
        assertTrue(relist.isShown());
        assertEquals("products_cancel", d.serverRow("products", "sku", "PH100").get("status").getAsString());
        // The relist goes through only after a duration is chosen; it then sets the status back to
        // active and stores 60.
        d.tapRow(relist, "60 days");
        relist.findViewById(R.id.ok_button).performClick();
        d.later(500);
        assertEquals(d.app.activity.getString(R.string.STRING_RE_LISTED), d.message());
        assertEquals("products_active", d.serverRow("products", "sku", "PH100").get("status").getAsString());
        assertEquals(60, d.serverRow("products", "sku", "PH100").get("listing_duration").getAsInt());

        // the cancelled group is empty now, so its screen closes by itself
        active = group("Active");
        // Position 1 in the Active group opens the create-product wizard filled with this
        // listing's saved data.
        action(active, "Featherlight Laptop 13", 1);
        View wizard = d.app.waitFor("CREATE_PRODUCT").getView();
        d.later(500);
        // The prefilled shipping summary shows the listing was loaded into the wizard rather than
        // started blank.
        assertNotNull(SellDriver.text(wizard, "Standard post, Express courier, Pick-up station"));
        d.app.click(R.id.product_pricequantity_details);
        d.type(R.id.price_edit_text, "850");
        d.app.click(R.id.product_listing_duration);
        // The duration choice is its own list view. After 60 days is tapped, the duration field
        // shows 60.
        d.tapRow(d.app.view(R.id.fragment_create_product_listing_duration), "60 days");
        assertNotNull(SellDriver.text(d.app.view(R.id.product_listing_duration), "60"));
        // The wizard goes from preview to submit, and the success screen is awaited before the
        // server is read.
        d.app.click(R.id.preview_button);
        d.app.waitFor("CREATE_PRODUCT_PREVIEW");
        d.later(300);
        d.app.click(R.id.submit_button);
        d.app.waitFor("CREATE_PRODUCT_SUCCESS");
        d.later(300);
        // The price is read as a double, so it is compared with a 0.001 tolerance.
        assertEquals(850.0, d.serverRow("products", "sku", "LP300").get("price").getAsDouble(), 0.001);
        assertEquals(60, d.serverRow("products", "sku", "LP300").get("listing_duration").getAsInt());
    }
}
