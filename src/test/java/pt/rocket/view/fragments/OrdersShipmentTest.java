/*
 * The seller changes the carrier of shipped sales through the Shipment dialog on the orders list.
 * changeCarrier selects a carrier in the dialog's spinner by its label and saves. The test then
 * checks the success screen and the order's shipping value on the stub server. OrdersSteps.start
 * switches on Robolectric's real spinner selection, so setSelection reports a change the way
 * Android does.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.rocket.view.fragments.OrdersSteps.ANA;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** The seller changes the carrier of shipped orders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersShipmentTest {
    private final OrdersSteps steps = new OrdersSteps();

    @Before
    public void setUp() throws Exception {
        steps.start();
    }

    @After
    public void tearDown() {
        steps.stop();
    }

    /** Taps the row's Shipment action and, in the carrier dialog, picks the carrier (null: none) and saves. */
    private void changeCarrier(String order, String carrier) {
        // Shipment is tapped inside the order's own row, so the dialog opens for that order.
        steps.tapIn(steps.row(R.id.my_orders_list, order), "Shipment");
        assertTrue(steps.waitText("Select provider"));
        if (carrier != null) {
            // The spinner lives in the dialog and not on the screen, so it is looked up from
            // root().
            Spinner spinner = (Spinner) steps.root().findViewById(R.id.carriers_spinner);
            for (int i = 0; i < spinner.getCount(); i++) {
                // Items are ShippingActions and are matched by their label. No match leaves the
                // current selection as it is.
                if (carrier.equals(((pt.rocket.view.objects.ShippingAction) spinner.getItemAtPosition(i)).getActionLabel())) spinner.setSelection(i);
            }
            steps.app.idle();
            // The spinner now shows the chosen carrier, which proves the selection took.
            assertTrue(steps.shows(carrier));
        }
        steps.shot();
        steps.tap("Save");
    }

    @Test
    public void sellerChangesTheCarrierOfTwoShippedOrders() {
        steps.open("Sales", "MY_SALES", ANA);
        steps.tap("Shipped");
        steps.await("MY_ORDERS_LIST");

        // Save before choosing a carrier closes the dialog and changes nothing
        changeCarrier("Order 300006", null);
        assertFalse(steps.shows("Select provider"));
        assertEquals("MY_ORDERS_LIST", steps.tag());
        // With no carrier chosen, Save sends nothing, and the order keeps shipping "1".
        assertEquals("1", steps.orderField("300006", "shipping"));

        changeCarrier("Order 300006", "Express courier");
        steps.await("SHIPMENT_CHANGE_SUCCESS_FRAGMENT");
        String done = steps.texts();
        assertTrue(done, done.contains("300006") && done.contains("Express courier") && done.contains("TRK-6601"));
        // Choosing Express courier moves the order's shipping from "1" to "2".
        assertEquals("2", steps.orderField("300006", "shipping"));
        steps.tap("OK");
        steps.await("MY_ORDERS_LIST");

        changeCarrier("Order 300008", "Standard post");
        steps.await("SHIPMENT_CHANGE_SUCCESS_FRAGMENT");
        done = steps.texts();
        assertTrue(done, done.contains("300008") && done.contains("Standard post") && done.contains("TRK-8801"));
        // 300008 is set to Standard post and is stored with shipping "1".
        assertEquals("1", steps.orderField("300008", "shipping"));

        // left through the drawer, a list opened anew shows its orders
        steps.drawer("Sales");
        steps.await("MY_SALES");
        steps.tap("Shipped");
        steps.await("MY_ORDERS_LIST");
        // The list is reopened from the drawer and loads its orders again, so 300006 shows up once
        // more.
        assertTrue(steps.waitText("Order 300006"));
    }
}
