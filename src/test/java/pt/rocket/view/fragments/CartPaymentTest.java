/*
 * Exercises checkout step two from the state CartSteps.toPayment leaves: selecting Bank transfer,
 * opening its more-info page and coming back, applying a valid and an invalid voucher, and
 * confirming without the terms ticked. Each change is checked both on screen and in the cart the
 * stub server keeps on the customer record, which serverCart reads through CartSteps.record.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;

/** Checkout step two: the payment method with its more-info page, a voucher; and the checks before confirming. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartPaymentTest {
    private final AppDriver app = new AppDriver();
    private final CartSteps my = new CartSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        my.toPayment();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private JsonObject serverCart() {
        return my.record("customers", "email", CartSteps.EMAIL).getAsJsonObject("cart");
    }

    @Test
    public void paymentMethodWithMoreInfoAndVoucher() {
        assertEquals("Total: 89,00 €", my.text(R.id.cart_total));
        my.tapRow("Bank transfer");
        // tapRow clicks the item through its ListView, which is what ticks the row's checkbox.
        assertTrue(((CheckBox) my.row("Bank transfer").findViewById(R.id.checkbox_item)).isChecked());

        my.row("Bank transfer").findViewById(R.id.more_info_button).performClick();
        app.waitFor("MORE_INFO_PAYMENT");
        assertTrue(my.text(R.id.more_info_content).startsWith("Transfer the total to IBAN WM00 1234 5678"));
        app.activity.onBackPressed();
        app.waitFor("CHECKOUT_STEP_TWO");

        my.type(R.id.voucher_edit_text, "save5");
        app.click(R.id.apply_button);
        // The server checks the voucher, so time passes before the total is read: 89,00 € minus
        // the 5 € voucher gives 84,00 €.
        my.wait(500);
        assertEquals("Total: 84,00 €", my.text(R.id.cart_total));
        // The server cart now holds both the payment method picked above and the voucher amount.
        assertEquals("2", serverCart().get("payment_method_id").getAsString());
        assertEquals(5.0, serverCart().get("voucher").getAsDouble(), 0.001);
    }

    /** Harmless mistakes: a voucher code that doesn't exist, and confirming without accepting the terms. */
    @Test
    public void wrongVoucherAndUncheckedTerms() {
        my.type(R.id.voucher_edit_text, "NOPE");
        app.click(R.id.apply_button);
        my.wait(500);
        assertEquals(View.VISIBLE, app.view(R.id.voucher_info_container).getVisibility());
        assertEquals("This voucher code is not valid", my.text(R.id.voucher_info_text));
        // A refused code leaves the total at 89,00 €.
        assertEquals("Total: 89,00 €", my.text(R.id.cart_total));

        app.click(R.id.confirm_button);
        my.wait(500);
        assertEquals("Please accept the terms and conditions", my.message());
        assertEquals("CHECKOUT_STEP_TWO", app.top().getTag());
        assertTrue("no order was placed", my.record("customers", "email", CartSteps.EMAIL).has("cart"));
    }
}
