/*
 * Tests the wishlist within a signed-in session. setUp signs in through the profile screen and
 * returns home, so each test starts on the home screen. Items are added from product pages, then
 * the profile grid, the per-item menu and the visibility dialog are driven. Each step is checked
 * against the wishlists and customers records read back from the server.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;

/** The wishlist: add from product pages, view it on the profile, remove, make it private; and adding one's own item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WishlistTest {
    private final AppDriver app = new AppDriver();
    /**
     * CartSteps wraps the same AppDriver, so both fields act on one running app.
     */
    private final CartSteps my = new CartSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(0);
        my.openDrawer();
        my.tapText("My profile");
        my.login(CartSteps.EMAIL, CartSteps.PASSWORD);
        my.waitForScreen("USER_PROFILE");
        // Backing out of the profile reached through login brings the test to the home screen
        // before it starts.
        app.activity.onBackPressed();
        app.waitFor("HOME");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * SKUs of the wishlists records whose customer is 101, in the order returned; used to check
     * the server side after each change.
     */
    private List<String> wishedOnServer() {
        List<String> skus = new ArrayList<>();
        for (JsonObject w : my.records("wishlists", "customer", "101")) skus.add(w.get("sku").getAsString());
        return skus;
    }

    private void openMyWishlist() {
        my.openDrawer();
        my.tapText("My profile");
        my.waitForScreen("USER_PROFILE");
        // A short pause after the screen appears, before its views are read.
        my.wait(300);
    }

    @Test
    public void aWishlistLinkOpensTheProfile() {
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("shop:/WM/w")));
        my.waitForScreen("USER_PROFILE");
    }

    @Test
    public void addViewRemoveAndMakePrivate() {
        my.openFromHome("Cast Iron Skillet");
        my.onPage("Cast Iron Skillet", R.id.pdv_wishlist_button).performClick();
        my.wait(300);
        my.swipeTo(3);
        my.onPage("Canvas Tote Bag", R.id.pdv_wishlist_button).performClick();
        my.wait(300);
        assertEquals("Added to wishlist", my.message());
        // Two items are added here but three are expected, so the list is taken to hold one entry
        // before the test.
        assertEquals(3, wishedOnServer().size());

        openMyWishlist();
        RecyclerView grid = (RecyclerView) app.view(R.id.profile_products_grid);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertNotNull(my.row("Cast Iron Skillet"));

        my.row("Canvas Tote Bag").findViewById(R.id.catalog_product_actions).performClick();
        my.wait(300);
        my.tapMenu("Remove from wishlist");
        assertEquals("Removed from wishlist", my.message());
        assertEquals(2, grid.getAdapter().getItemCount());
        // The removed item's SKU, BG600, must also be gone from the server list.
        assertFalse(wishedOnServer().contains("BG600"));

        app.click(R.id.profile_products_settings);
        // The visibility dialog is found by its fragment tag, and its views through the dialog
        // window, because they are not in the activity's view tree.
        View dialog = ((DialogFragment) app.main().getSupportFragmentManager().findFragmentByTag("wishlist_visibility"))
                .getDialog().getWindow().getDecorView();
        ((CompoundButton) dialog.findViewById(R.id.switch_item)).toggle();
        dialog.findViewById(R.id.button2).performClick();
        my.wait(300);
        assertEquals("Private", my.message());
        assertEquals("private", my.record("customers", "email", CartSteps.EMAIL).get("wishlist_status").getAsString());
        // Once the wishlist is private, its share button is no longer shown.
        assertFalse(app.view(R.id.profile_share_wishlist).isShown());
    }

    /** A harmless mistake: Ana wishes for her own phone; the server refuses and the app says so. */
    @Test
    public void ownProductIsRefused() {
        my.openFromHome("Aurora Smartphone X2");
        my.onPage("Aurora Smartphone X2", R.id.pdv_wishlist_button).performClick();
        my.wait(300);
        assertEquals("Could not add to wishlist", my.message());
        assertFalse(wishedOnServer().contains("PH100"));
        // wishlist_status stays absent, showing the refused add left the customer record
        // untouched.
        assertNull(my.record("customers", "email", CartSteps.EMAIL).get("wishlist_status"));
    }
}
