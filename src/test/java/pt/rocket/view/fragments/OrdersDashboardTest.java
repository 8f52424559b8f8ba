/*
 * Checks Ana's purchases and sales dashboards against the seeded orders: the drawer badges, the
 * group counters, and each group's list with its row count and order. Ben has no sales and sees
 * the empty state. Every check reads only what is on screen: drawer rows, dashboard buttons, and
 * the full list laid out by OrdersSteps.list.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.rocket.view.fragments.OrdersSteps.ANA;
import static pt.rocket.view.fragments.OrdersSteps.BEN;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** Purchases and sales dashboards and their order lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersDashboardTest {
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
    public void purchasesAndSalesListTheOrdersOfEachGroup() {
        // the drawer's badges, from the login answer, count as the dashboards do
        steps.open("Messages", "MESSAGES", ANA);
        // Badges are read while MESSAGES is on screen, before either dashboard has loaded, so they
        // can only come from the login answer.
        assertEquals("2", steps.badge("Purchases"));
        assertEquals("1", steps.badge("Sales"));
        steps.drawer("Purchases");
        steps.await("MY_PURCHASES");
        assertEquals("1", steps.counter("Pending"));
        assertEquals("1", steps.counter("Shipped"));
        assertEquals("1", steps.counter("Delivered"));
        steps.tap("Shipped");
        steps.await("MY_ORDERS_LIST");
        // The list has as many rows as the Shipped counter shows, here 1.
        assertEquals(1, steps.list(R.id.my_orders_list).getAdapter().getItemCount());
        assertTrue(steps.shows("Order 300002"));

        steps.drawer("Sales");
        steps.await("MY_SALES");
        assertEquals("1", steps.counter("Pending"));
        // Opening the sales dashboard leaves the Sales badge at its login value.
        assertEquals("1", steps.badge("Sales"));
        assertEquals("3", steps.counter("Shipped"));
        assertEquals("2", steps.counter("Delivered"));
        steps.tap("Shipped");
        steps.await("MY_ORDERS_LIST");
        // Three rows, one for each of the 3 orders the Shipped counter reports.
        assertEquals(3, steps.list(R.id.my_orders_list).getAdapter().getItemCount());
        // newest first
        assertTrue(steps.texts(), steps.texts().matches(".*Order 300006.*Order 300008.*Order 300007.*"));

        // the purchases dashboard's sell-now button starts a listing
        steps.drawer("Purchases");
        steps.await("MY_PURCHASES");
        steps.tap("Sell now");
        steps.await("CREATE_PRODUCT");
    }

    @Test
    public void salesOfACustomerWhoSoldNothingShowTheEmptyScreen() {
        steps.open("Sales", "MY_SALES", BEN);
        assertTrue(steps.waitText("Your sales will show here"));
        // With no orders the dashboard's counters are hidden completely (GONE), not just emptied.
        assertEquals(android.view.View.GONE, steps.view(R.id.orders_dashboard_container).getVisibility());
    }
}
