/*
 * Drives order actions end to end: a person signs in through OrdersSteps, taps actions on list
 * rows or on an order's detail, and the test then reads the order's record on the stub server to
 * check what the app sent. Each test starts a fresh server and app in setUp and stops them in
 * tearDown. The tests assume the seeded orders: Ana has a pending purchase 300003, a pending sale
 * 300005 and a shipped purchase 300002, and Cleo has the shipped purchases 300007 and 300008.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.rocket.view.fragments.OrdersSteps.ANA;
import static pt.rocket.view.fragments.OrdersSteps.CLEO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** Actions on orders from their lists and details: cancel, confirm the dispatch, confirm the delivery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersActionsTest {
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
    public void buyerCancelsAndSellerConfirmsDispatch() {
        steps.open("Purchases", "MY_PURCHASES", ANA);
        steps.tap("Pending");
        steps.await("MY_ORDERS_LIST");
        // The tap is limited to this row, so a "Cancel order" button on another row can't be hit.
        steps.tapIn(steps.row(R.id.my_orders_list, "Order 300003"), "Cancel order");
        assertTrue(steps.waitText("Found it cheaper"));
        steps.tap("Found it cheaper");
        steps.tap("OK");
        // the group is empty now: the list goes back to the dashboard
        steps.await("MY_PURCHASES");
        // orderField reads the server's stored record, so a match shows that the cancel request
        // and its reason reached the server.
        assertEquals("cancelled", steps.orderField("300003", "status"));
        assertEquals("Found it cheaper", steps.orderField("300003", "cancel_reason"));
        assertTrue(steps.waitText("Cancelled"));
        // The dashboard's Cancelled counter now counts this one order.
        assertEquals("1", steps.counter("Cancelled"));

        steps.drawer("Sales");
        steps.await("MY_SALES");
        steps.tap("Pending");
        steps.await("MY_ORDERS_LIST");
        steps.tapIn(steps.row(R.id.my_orders_list, "Order 300005"), "Confirm dispatch");
        assertTrue(steps.waitText("Save"));
        // the tracking number is required: the form stays open
        steps.tap("Save");
        assertTrue(steps.shows("Please fill in all required fields"));
        assertTrue(steps.field("Tracking number") != null);
        // The rejected Save sent nothing, so the server still has the order as pending.
        assertEquals("pending", steps.orderField("300005", "status"));
        steps.field("Tracking number").setText("TRK-9001");
        steps.tap("Save");
        steps.await("MY_SALES");
        assertEquals("shipped", steps.orderField("300005", "status"));
        assertEquals("TRK-9001", steps.orderField("300005", "tracking"));
        // OrdersDashboardTest shows Ana's sales with 3 shipped orders, and 300005 makes 4.
        assertEquals("4", steps.counter("Shipped"));
    }

    @Test
    public void confirmingADeliveryTakesTheOrderOffTheShippedListAndKeepsTheOthers() {
        steps.open("Purchases", "MY_PURCHASES", CLEO);
        steps.tap("Shipped");
        steps.await("MY_ORDERS_LIST");
        // Cleo has two shipped orders, 300007 and 300008.
        assertEquals(2, steps.list(R.id.my_orders_list).getAdapter().getItemCount());
        steps.tapIn(steps.row(R.id.my_orders_list, "Order 300007"), "I received it");
        assertTrue(steps.waitText("Did you receive this order?"));
        steps.tap("OK");
        // The list refreshes only after the server answers, so the test polls until it drops from
        // 2 rows to 1.
        assertTrue(steps.app.until(() -> steps.list(R.id.my_orders_list).getAdapter().getItemCount() == 1));
        assertTrue(steps.shows("Order 300008"));
        assertFalse(steps.shows("Order 300007"));
        assertEquals("delivered", steps.orderField("300007", "status"));
    }

    @Test
    public void anActionTheServerRefusesShowsAnErrorAndKeepsTheScreen() {
        steps.open("Purchases", "MY_PURCHASES", ANA);
        steps.openOrder("Shipped", "300002");
        assertTrue(steps.waitText("I received it"));
        steps.tap("I received it");
        assertTrue(steps.waitText("Did you receive this order?"));
        // meanwhile the order was confirmed elsewhere
        steps.order("300002").addProperty("status", "delivered");
        steps.tap("OK");
        assertTrue(steps.app.until(() -> "Something went wrong. Please try again.".equals(steps.banner())));
        // After the refusal the detail screen stays on top and does not go back to a list.
        assertEquals("MY_ORDERS_DETAIL", steps.tag());
    }
}
