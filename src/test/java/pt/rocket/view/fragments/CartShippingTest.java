/*
 * Covers checkout step one: the saved address and total shown after login, a changed shipping
 * method for the skillet and a chosen pick-up station, and the stock check that runs when the
 * buyer logs in during checkout. Unlike the other cart tests, setUp only launches to home, so each
 * test builds its own cart and can change it before checking out. Results are checked on screen,
 * in the local cart table and in the cart on the stub server's customer record.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.database.CartTableHelper;

/** Checkout step one: the shipping address and a pick-up station; and the stock check on the way in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartShippingTest {
    private final AppDriver app = new AppDriver();
    private final CartSteps my = new CartSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(0);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private JsonObject serverCart() {
        return my.record("customers", "email", CartSteps.EMAIL).getAsJsonObject("cart");
    }

    @Test
    public void addressAndPickUpStation() {
        my.cartWithTwoProducts();
        my.checkoutAndLogIn();
        assertEquals("1 Long Street", my.text(R.id.street_line_1));
        assertEquals("Total: 89,00 €", my.text(R.id.cart_total));
        // After the login, the customer's address 1 shows both on screen and in the server cart.
        assertEquals("1", serverCart().get("address_id").getAsString());

        // row with a list id scrolls the orders RecyclerView until the skillet's row exists, then
        // position 2 of its shipping-method spinner is picked before save_edit.
        my.pick((Spinner) my.row(R.id.orders_list, "Cast Iron Skillet").findViewById(R.id.shipping_method_spinner), 2);
        app.click(R.id.save_edit);
        my.wait(500);
        app.click(R.id.select_pick_up);
        app.waitFor("PICKUP_SATION");
        app.click(R.id.pick_up_station_button);
        app.waitFor("CHECKOUT_STEP_ONE");
        my.wait(500);
        assertEquals("North City station", my.text(R.id.add_pick_up_name));
        // 89,00 € becomes 86,50 €: delivery to the pick-up station costs 2,50 € less.
        assertEquals("Total: 86,50 €", my.text(R.id.cart_total));
        assertEquals("1", serverCart().get("pickup_station_id").getAsString());

        app.click(R.id.proceed_payment);
        app.waitFor("CHECKOUT_STEP_TWO");
        assertEquals("Total: 86,50 €", my.text(R.id.cart_total));
    }

    /** The seller sold some while the buyer was logging in: the cart is cut to the stock and the buyer asked to review it. */
    @Test
    public void stockDroppedOnTheWayIn() {
        my.cartWithTwoProducts();
        // Position 3 sets the tote bag to 3 pieces, one more than the stock set below.
        my.pick((Spinner) my.row("Canvas Tote Bag").findViewById(R.id.product_quantity_spinner), 3);
        app.click(R.id.proceed_checkout);
        app.waitFor("LOGIN");
        // The stock drops while the app is on the login screen, so the check made after the login
        // sees it.
        my.setStock("BG600", 2);
        my.login(CartSteps.EMAIL, CartSteps.PASSWORD);
        app.waitFor("CHECKOUT_STEP_ONE");
        // A second lets the stock check finish and its dialog show.
        my.wait(1000);
        assertNotNull(CartSteps.find(my.dialog(), "Your cart has changed. Please review it."));
        // Both the local line, keyed by the simple sku BG600-0, and the server line are cut to the
        // stock of 2.
        assertEquals(2, CartTableHelper.getQuantityOfProduct("BG600-0"));
        int onServer = 0;
        for (JsonElement line : serverCart().getAsJsonArray("lines")) {
            if ("BG600".equals(line.getAsJsonObject().get("sku").getAsString())) onServer = line.getAsJsonObject().get("quantity").getAsInt();
        }
        assertEquals(2, onServer);
    }
}
