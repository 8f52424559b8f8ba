/*
 * Compares what a purchase's detail shows with what a sale's detail shows, using Ana's seeded
 * orders, and checks that cancelling an order without a reason changes nothing. openOrder goes
 * from a dashboard through a group's list to MY_ORDERS_DETAIL. The test then reads all visible
 * texts at once and looks for the seller, the buyer, tracking, carrier and amounts.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.rocket.view.fragments.OrdersSteps.ANA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** The details of a purchase and of a sale. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersDetailsTest {
    private final OrdersSteps steps = new OrdersSteps();

    @Before
    public void setUp() throws Exception {
        steps.start();
    }

    @After
    public void tearDown() {
        steps.stop();
    }

    @Test
    public void purchaseShowsTheSellerAndSaleShowsTheBuyer() {
        steps.open("Purchases", "MY_PURCHASES", ANA);
        steps.openOrder("Shipped", "300002");
        assertTrue(steps.waitText("Order 300002"));
        // texts joins every visible text with " | ", so one contains check covers values spread
        // over separate views.
        String purchase = steps.texts();
        assertTrue(purchase, purchase.contains("cleohome"));
        assertTrue(purchase, purchase.contains("TRK-5501"));
        assertTrue(purchase, purchase.contains("Express courier"));
        assertTrue(purchase, purchase.contains("54,90"));
        // A purchase names the seller and never shows the buyer's own e-mail.
        assertFalse(purchase, purchase.contains("ana@example.com"));

        steps.drawer("Sales");
        steps.await("MY_SALES");
        steps.openOrder("Pending", "300005");
        assertTrue(steps.waitText("Order 300005"));
        String sale = steps.texts();
        assertTrue(sale, sale.contains("cleohome"));
        // On a sale the buyer's e-mail is shown, and so is the seller's dispatch action.
        assertTrue(sale, sale.contains("cleo@example.com"));
        assertTrue(sale, sale.contains("Confirm dispatch"));

        // free shipping by the default method: no fee, as in the cart
        steps.drawer("Sales");
        steps.await("MY_SALES");
        steps.openOrder("Shipped", "300007");
        assertTrue(steps.waitText("Order 300007"));
        String free = steps.texts();
        // "Total | 249,00" only matches when the label and the amount sit next to each other in
        // separate text views.
        assertTrue(free, free.contains("Shipping fee: 0,00") && free.contains("Total | 249,00"));
    }

    @Test
    public void cancellingWithoutAReasonLeavesTheOrderAsItWas() {
        steps.open("Purchases", "MY_PURCHASES", ANA);
        steps.openOrder("Pending", "300003");
        assertTrue(steps.waitText("Cancel order"));
        steps.tap("Cancel order");
        assertTrue(steps.waitText("Changed my mind"));
        // tap returns false because the OK button is disabled until a reason is chosen.
        assertFalse("OK takes no tap before a reason is chosen", steps.tap("OK"));
        steps.tap("Cancel");
        // Dismissing with Cancel sends nothing, so the order stays pending and the detail screen
        // still offers the cancel action.
        assertEquals("pending", steps.orderField("300003", "status"));
        assertEquals("MY_ORDERS_DETAIL", steps.tag());
        assertTrue(steps.shows("Cancel order"));
    }
}
