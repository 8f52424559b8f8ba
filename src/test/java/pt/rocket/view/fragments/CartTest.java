/*
 * Tests the cart screen and the local cart table behind it: a reused row keeping another product's
 * discount, quantity changes and removal with their totals, refusing more than the stock, the
 * ten-line limit, and the stock checks made when checkout is tapped. Most tests build the cart
 * through CartSteps.cartWithTwoProducts from the home page; fullCartTakesNoNewLine fills
 * CartTableHelper directly and only then opens the cart. The totals below work out to 45,00 € for
 * the skillet and 35,00 € for the tote bag.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CartListAdapter;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.objects.ProductCartObject;

/** The cart: add from a product page, change a quantity, remove, totals; and the checks on stock and size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {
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

    /**
     * Counts the adapter's items, not the views on screen, so rows scrolled out of view count too.
     */
    private int rows() {
        return ((RecyclerView) app.view(R.id.cart_list)).getAdapter().getItemCount();
    }

    @Test
    public void aRowBoundToAnotherProductShowsOnlyItsOwnDiscount() {
        my.cartWithTwoProducts();
        RecyclerView list = (RecyclerView) app.view(R.id.cart_list);
        CartListAdapter adapter = (CartListAdapter) list.getAdapter();
        // the first product is on sale, the second is not
        List<ProductCartObject> products = ReflectionHelpers.getField(adapter, "mCartProducts");
        products.get(0).setMaxSavingPercentage(20d);
        // One holder is bound to row 0 and then to row 1, as a RecyclerView reuses it while
        // scrolling; the second bind must hide the discount the first one showed.
        CartListAdapter.SimpleViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.discount_text).getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.discount_text).getVisibility());
    }

    @Test
    public void addChangeQuantityRemoveAndTotal() {
        my.cartWithTwoProducts();
        assertEquals(2, rows());
        assertEquals("Total: 80,00 €", my.text(R.id.cart_total));

        my.pick((Spinner) my.row("Canvas Tote Bag").findViewById(R.id.product_quantity_spinner), 3);
        // 45,00 € for the skillet plus 3 × 35,00 € for the tote bags gives 150,00 €.
        assertEquals("Total: 150,00 €", my.text(R.id.cart_total));

        my.row("Cast Iron Skillet").findViewById(R.id.actions_container).performClick();
        my.wait(300);
        // The row's actions open a confirmation dialog, and its OK removes the skillet.
        my.tapInDialog(R.id.ok_button);
        assertEquals(1, rows());
        assertEquals("Total: 105,00 €", my.text(R.id.cart_total));
        assertEquals("Remove from cart", my.message());
        // The line left, the tote bag, keeps its quantity of 3 in the local table.
        assertEquals(3, CartTableHelper.getCartEntries().get(0).getCartItemQuantity());
    }

    /** A harmless mistake: a second one of an item the seller has only one of. */
    @Test
    public void moreThanTheStockIsRefused() {
        my.openFromHome("Bamboo Cutting Board");
        my.addToCart("Bamboo Cutting Board");
        assertEquals("Added to cart", my.message());
        my.addToCart("Bamboo Cutting Board");
        // The second add is refused with a message, so the cart keeps one board at 18,00 €.
        assertEquals("Out of stock", my.message());
        my.openCart();
        assertEquals("1", ((android.widget.TextView) ((Spinner) app.view(R.id.product_quantity_spinner)).getSelectedView()).getText().toString());
        assertEquals("Total: 18,00 €", my.text(R.id.cart_total));
    }

    /** The cart counts lines, not pieces: a full cart takes no new line but an existing line still grows. */
    @Test
    public void fullCartTakesNoNewLine() {
        for (int i = 0; i < 10; i++) assertEquals(2, CartTableHelper.addProductToCart(line("S" + i), 5));
        // With ten lines stored, an eleventh sku is not stored, while S3, already in the cart, is
        // taken; the count of 10 below shows that neither added a line.
        assertEquals(3, CartTableHelper.addProductToCart(line("S10"), 5));
        assertEquals(1, CartTableHelper.addProductToCart(line("S3"), 5));
        assertEquals(10, CartTableHelper.getCartEntriesCount());
        my.openCart();
        assertEquals("Your cart is full", my.text(R.id.cart_top_message_label));
    }

    /**
     * A minimal buyable cart line: sku and simple sku alike, price 1.0, no special price and five
     * available.
     */
    private static ProductCartObject line(String sku) {
        ProductCartObject p = new ProductCartObject();
        p.setSku(sku);
        p.setSimpleSku(sku);
        p.setName(sku);
        p.setPrice(1.0);
        p.setSpecialPrice(0.0);
        p.setIsBuyable(true);
        p.setQuantityAvailable(5);
        return p;
    }

    /** Checkout asks first when the server's stock dropped below the cart, and refuses when nothing is left. */
    @Test
    public void checkoutStopsWhenTheStockChanged() {
        my.cartWithTwoProducts();
        my.pick((Spinner) my.row("Canvas Tote Bag").findViewById(R.id.product_quantity_spinner), 3);

        // The tote bag's stock falls to 2, below the 3 in the cart: checkout asks the buyer to
        // review the cart, and Cancel stays on it.
        my.setStock("BG600", 2);
        app.click(R.id.proceed_checkout);
        my.wait(500);
        assertNotNull(CartSteps.find(my.dialog(), "Your cart has changed. Please review it."));
        my.tapInDialog(R.id.cancel_button);

        // With the skillet at 0 and the tote bag still below the cart, the dialog is the
        // unavailable-items one.
        my.setStock("KT700", 0);
        app.click(R.id.proceed_checkout);
        my.wait(500);
        assertNotNull(CartSteps.find(my.dialog(), "Some items are not available"));
        my.tapInDialog(R.id.cancel_button);

        // With neither product in stock, checkout is disabled and the cart stays on top.
        my.setStock("BG600", 0);
        app.click(R.id.proceed_checkout);
        my.wait(500);
        assertFalse(app.view(R.id.proceed_checkout).isEnabled());
        assertEquals("CART", app.top().getTag());

        // with the stock back, the cart's next refresh lets checkout go on again
        my.setStock("BG600", 5);
        my.setStock("KT700", 5);
        // Leaving and reopening the cart refreshes it against the server's stock.
        app.main().onBackPressed();
        my.wait(300);
        my.openCart();
        assertTrue(app.view(R.id.proceed_checkout).isEnabled());
    }
}
