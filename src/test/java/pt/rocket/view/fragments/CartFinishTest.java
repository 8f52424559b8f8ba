/*
 * Checks what happens once checkout step two is confirmed: a bank-transfer order split in two, a
 * card payment whose provider page reports it unpaid, a cash-on-delivery order later confirmed by
 * SMS code, and a product sold out just before confirming. Each test starts at step two through
 * CartSteps.toPayment and picks a payment method with confirmWith. It then compares the screen,
 * the local cart table and the stub server's order and customer records, read through CartSteps.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.database.CartTableHelper;

/** Finishing a checkout: the order placed, an online payment left unpaid, confirming a purchase by SMS code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartFinishTest {
    private final AppDriver app = new AppDriver();
    private final CartSteps my = new CartSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        // toPayment launches the app, fills the cart with the skillet and the tote bag, logs in
        // and stops at CHECKOUT_STEP_TWO, where every test here begins.
        my.toPayment();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Selects the payment row and ticks the terms box before confirming; without the tick the app
     * shows a message instead of placing the order, as CartPaymentTest shows.
     */
    private void confirmWith(String paymentMethod) {
        my.tapRow(paymentMethod);
        ((CheckBox) app.view(R.id.terms_checkbox)).setChecked(true);
        app.click(R.id.confirm_button);
    }

    private String title() {
        return ((BaseActivity) app.activity).getActionBarTitle();
    }

    @Test
    public void orderPlaced() {
        confirmWith("Bank transfer");
        app.waitFor("CHECKOUT_FINISH");
        assertEquals("Thank you for your order", my.text(R.id.checkout_title));
        // Two orders, because the two products come from two sellers, cleohome and benstore.
        assertEquals("You will receive 2 orders", my.text(R.id.number_orders));
        assertEquals("Total: 89,00 €", my.text(R.id.order_total));
        assertEquals("Bank transfer", my.text(R.id.payment_method));
        assertEquals(0, CartTableHelper.getCartEntriesCount());
        int placed = 0;
        for (JsonObject order : my.records("orders", "buyer", "101")) {
            // Counts the buyer's orders that carry a confirmed field and payment id 2, the id the
            // server stores for Bank transfer in CartPaymentTest.
            if (order.has("confirmed") && "2".equals(order.get("payment").getAsString())) placed++;
        }
        assertEquals(2, placed);
    }

    /** The card provider is a billing stand-in that always answers "not paid": the app shows the payment failure. */
    @Test
    public void onlinePaymentLeftUnpaid() throws Exception {
        confirmWith("Card online");
        WebView web = (WebView) my.waitForScreen("PAYMENT_WEBVIEW").getView();
        String url = shadowOf(web).getLastLoadedUrl();
        // Under Robolectric the web view fetches no pages, so the test only reads the URL the app
        // loaded and checks that it is the pay page with a numeric sales_nr.
        assertTrue(url, url.matches("http://localhost:8080/pay/\\?sales_nr=\\d+"));

        // the web view's part: load the provider's page and follow where it sends the browser
        String page;
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        assertTrue(page, page.contains("unpaid"));
        Matcher next = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(next.find());
        // Hands the page's first link to the app's own WebViewClient, as a real web view would on
        // a tap, so the app's redirect handling picks the next screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));

        app.waitFor("PAYMENT_FAILURE");
        assertEquals("Payment failed", title());
        assertEquals("Your payment could not be completed", my.text(R.id.payment_failure_messages));
        // The cart is emptied even though the payment failed.
        assertEquals(0, CartTableHelper.getCartEntriesCount());
        app.click(R.id.return_to_kaymu_home_button);
        app.waitFor("HOME");
    }

    /** From my purchases, a pending order is confirmed with the SMS code; a wrong code is refused first. */
    @Test
    public void purchaseConfirmedWithSmsCode() {
        confirmWith("Cash on delivery");
        app.waitFor("CHECKOUT_FINISH");
        app.click(R.id.cta_blue);
        my.waitForScreen("MY_PURCHASES");
        my.tapText("Pending");
        my.waitForScreen("MY_ORDERS_LIST");
        my.tapText("Confirm with SMS code");
        my.waitForScreen("VALIDATE_PURCHASE");

        my.type(R.id.purchase_validation_code_edittext, "9999");
        app.click(R.id.purchase_validation_validate_button);
        // The refusal comes back from the server, so time passes before the message is read: wait
        // idles the main looper for 300 ms, then the driver five times.
        my.wait(300);
        assertEquals("Wrong code", my.message());
        assertEquals("VALIDATE_PURCHASE", app.top().getTag());

        my.type(R.id.purchase_validation_code_edittext, "1234");
        app.click(R.id.purchase_validation_validate_button);
        app.waitFor("CHECKOUT_FINISH");
        assertEquals("Order confirmed", my.text(R.id.checkout_title));
        int placed = 0, confirmed = 0;
        for (JsonObject order : my.records("orders", "buyer", "101")) {
            if (order.has("confirmed")) placed++;
            if (order.has("confirmed") && order.get("confirmed").getAsBoolean()) confirmed++;
        }
        assertEquals(2, placed);
        // Both orders exist, yet only the one whose code was entered is confirmed.
        assertEquals(1, confirmed);
    }

    /** The last one was sold while the buyer was paying: the finish screen reports the failure and offers a retry. */
    @Test
    public void soldOutAtConfirm() {
        // KT700 is the skillet's sku, as the failure message shows; its stock is set to zero on
        // the server just before confirming.
        my.setStock("KT700", 0);
        confirmWith("Bank transfer");
        app.waitFor("CHECKOUT_FINISH");
        assertFalse(app.view(R.id.success_screen_content).isShown());
        assertTrue(app.view(R.id.failed_screen_content).isShown());
        assertEquals("Cast Iron Skillet is no longer in stock", my.text(R.id.failure_message));
        assertEquals("Retry", my.text(R.id.cta_blue));
        // The customer record still holding a cart shows that no order was created.
        assertTrue("no order was placed", my.record("customers", "email", CartSteps.EMAIL).has("cart"));
    }
}
