/*
 * Robolectric test of My shop and the shop information settings. It checks the count on each group
 * tile, that an empty group does not open, and that the sell button leads into the listing wizard
 * and back. It then checks that a banner photo is checked for height, cropped and shown, and that
 * an edited description is saved to the account's customer row on the server.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellMyShopTest {
    private final SellDriver d = new SellDriver();

    @After
    public void tearDown() {
        d.stop();
    }

    /**
     * Counts are then searched only inside this tile, so a "3" elsewhere on the screen cannot
     * match.
     */
    private View tile(View shop, String label) {
        return (View) SellDriver.text(shop, label).getParent();
    }

    @Test
    public void myShopShowsItsListingGroupsAndSavesTheShopInformation() throws Exception {
        d.app.startServer();
        d.installPictureApps();
        d.app.launchToHome(0);
        d.drawer(R.string.STRING_NAV_MY_SHOP_LABEL);
        d.login("ana@example.com", "secret1");
        View shop = d.app.waitFor("MY_SHOP").getView();
        d.later(300);
        assertNotNull(SellDriver.text(tile(shop, "Active"), "3"));
        assertNotNull(SellDriver.text(tile(shop, "Cancelled"), "0"));
        // a group without listings does not open
        tile(shop, "Waiting").performClick();
        d.later(300);
        // The active fragment is still MY_SHOP, which shows that the click on the empty Waiting
        // tile was ignored.
        assertEquals("MY_SHOP", d.app.main().getActiveFragment().getTag());
        d.app.click(R.id.sell_now_button);
        d.app.waitFor("CREATE_PRODUCT");
        // The screen reached by going back from the wizard must be My shop again.
        assertEquals("MY_SHOP", d.back().getTag());

        d.drawer(R.string.STRING_NAV_SETTINGS_LABEL);
        d.app.waitFor("SETTINGS");
        // Shop information is reached through the shop section of Settings, not from My shop.
        d.app.click(R.id.shop_section);
        View info = d.app.waitFor("SHOP_INFO").getView();
        d.later(300);
        EditText description = (EditText) info.findViewById(R.id.shop_descritption);
        assertEquals("Phones and gadgets, tested before shipping.", description.getText().toString());

        // a banner photo under 150 pixels high is refused before cropping
        d.app.click(R.id.add_banner_button);
        d.tapRow(d.dialog(), d.app.activity.getString(R.string.STRING_PRODUCT_PHOTOS_TAKE));
        // The 100-pixel height is what fails here; the 800-pixel width is not the problem.
        d.camera(800, 100);
        assertEquals(d.app.activity.getString(R.string.STRING_WRONG_DIMENSIONS), d.message());
        assertFalse(d.cropStarted());

        d.app.click(R.id.add_banner_button);
        d.tapRow(d.dialog(), d.app.activity.getString(R.string.STRING_PRODUCT_PHOTOS_TAKE));
        // 1000 by 300 passes the height rule and goes on to the crop step.
        d.camera(1000, 300);
        d.crop();
        ImageView banner = (ImageView) info.findViewById(R.id.banner_imageview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        android.graphics.Bitmap shown = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        // The shown banner is 5 wide to 1 high within 0.05, for example 1000 by 200. That differs
        // from the photo's ratio of about 3.3, so the crop changed its shape.
        assertEquals(5.0, shown.getWidth() / (double) shown.getHeight(), 0.05);

        description.setText("Phones, tablets and gadgets, all tested.");
        d.app.click(R.id.save_button);
        d.later(500);
        // Saving returns to Settings, and the customer row is then read by email to confirm the
        // stored description.
        assertEquals("SETTINGS", d.app.main().getActiveFragment().getTag());
        assertEquals("Phones, tablets and gadgets, all tested.", d.serverRow("customers", "email", "ana@example.com").get("shop_description").getAsString());
    }
}
