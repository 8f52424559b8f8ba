/*
 * Drives the selling wizard end to end under Robolectric through SellDriver, whose AppDriver
 * starts a stub server, launches the app and waits for screens by their tag. Each test starts the
 * server before opening the wizard, and the driver is stopped after each test. One test checks
 * that the category list keeps its expanded group across an activity rebuild. The other walks
 * every wizard step, resumes the saved draft, publishes it, checks the row the stub server stored
 * and ends the listing from My listings.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellCreateListingTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh driver whose constructor
     * sets the real spinner selection property before anything runs.
     */
    private final SellDriver d = new SellDriver();

    @After
    public void tearDown() {
        // Clears the spinner property and stops the app driver; without it the property would stay
        // set for later tests in the same JVM.
        d.stop();
    }

    @Test
    public void theCategoryListKeepsItsOpenGroupWhenTheScreenIsRebuilt() throws Exception {
        d.app.startServer();
        d.openWizardAsAna();
        d.app.click(R.id.product_category_details);
        d.app.waitFor("CREATE_PRODUCT_CATEGORIES");
        // Tapping the parent row expands group 0 and titles the screen Electronics; both are
        // checked again after the rebuild.
        d.tapRow(d.app.top().getView(), "Electronics");
        // Runs pause, save state, stop and destroy, then sets up a new activity from the saved
        // bundle, so the category screen has to be waited for again.
        d.recreate();
        d.app.waitFor("CREATE_PRODUCT_CATEGORIES");
        assertEquals("Electronics", d.app.main().getActionBarTitle());
        assertTrue(((ExpandableListView) d.app.view(R.id.categories_list_view)).isGroupExpanded(0));
    }

    @Test
    public void listingMadeThroughEveryStepIsPublishedAndCanBeEndedFromMyListings() throws Exception {
        d.app.startServer();
        // Registers apps for the camera and pick intents so the wizard's photo options find
        // something to start; camera(), crop() and gallery() then answer those started intents.
        d.installPictureApps();
        d.openWizardAsAna();
        // The third argument picks the product type from the dialog when the leaf offers several.
        d.chooseCategory("Fashion", "Shoes", "Shoes");

        // photos: one taken and cropped, one picked from the gallery; the second is dragged first, then removed
        View grid = d.app.view(R.id.draggablegridview);
        // Each slot is a quarter of the grid's width, so slot 0 is tapped at one eighth of the
        // width and slot 1 at three eighths, both at half the height.
        d.tapSlot(grid, 0);
        d.tapRow(d.dialog(), d.app.activity.getString(R.string.STRING_PRODUCT_PHOTOS_TAKE_AND_CROP));
        // Writes a 400 by 400 blue PNG to the camera intent's output URI and hands back OK; the
        // wizard then starts CropActivity, which crop() runs and answers.
        d.camera(400);
        d.crop();
        d.tapSlot(grid, 1);
        d.tapRow(d.dialog(), d.app.activity.getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH));
        // Choosing not to crop means the next started activity is the gallery pick, which
        // gallery() answers directly.
        d.dialog().findViewById(R.id.dont_crop).performClick();
        File picked = new File(d.app.activity.getCacheDir(), "picked.png");
        SellDriver.writePng(picked.getPath(), 500, Color.GREEN);
        d.gallery(picked.getPath());
        // Slot 1 has a null tag while it holds the picked photo; after the drag and the removal
        // the assert below expects Boolean.TRUE there.
        assertTrue(((ImageView) ((ViewGroup) grid).getChildAt(1)).getTag() == null);
        // The driver waits 700 ms between the press and the move, so the press counts as a long
        // one before the drop on slot 0.
        d.dragSlot(grid, 1, 0);
        d.tapSlot(grid, 1);
        d.tapSlot(grid, 1);
        // button1 is the dialog's positive button, confirming the removal of the photo now in slot
        // 1.
        d.dialog().findViewById(android.R.id.button1).performClick();
        d.later(300);
        assertEquals(Boolean.TRUE, ((ImageView) ((ViewGroup) grid).getChildAt(1)).getTag());
        // a picture the gallery hands back to be cropped, as a file with no media row, doesn't stop the wizard
        d.tapSlot(grid, 1);
        d.tapRow(d.dialog(), d.app.activity.getString(R.string.STRING_PRODUCT_PHOTOS_ATTACH_AND_CROP));
        d.gallery(picked.getPath());
        // The wizard must still be the top screen after this pick.
        assertEquals("CREATE_PRODUCT", d.app.top().getTag());

        d.type(R.id.product_name, "Red running shoes");

        d.app.click(R.id.product_item_details);
        View details = d.app.waitFor("CREATE_PRODUCT_ITEM_DETAILS").getView();
        d.later(300);
        // Item detail fields are found by their hint and only while shown, so the wait comes
        // first.
        SellDriver.field(details, "Description").setText("Light running shoes, worn twice.");
        AutoCompleteTextView brand = (AutoCompleteTextView) SellDriver.field(details, "Brand");
        brand.setText("Kes");
        d.later(300);
        // Three typed letters plus the wait must bring up the suggestion popup; committing the
        // completion then picks Kestrel, which the server row later stores as the brand.
        assertTrue(brand.isPopupShowing());
        brand.onCommitCompletion(new CompletionInfo(0, 0, "Kestrel"));
        SellDriver.text(details, "Used").performClick();
        // The back key leaves item details for the wizard; the summary checks further down show
        // the entries were kept.
        d.app.activity.onBackPressed();
        d.app.waitFor("CREATE_PRODUCT");
        d.later(300);

        d.app.click(R.id.product_pricequantity_details);
        d.later(300);
        d.app.click(R.id.size_container);
        // Size 40, quantity 2 and price 59 later show on the wizard as "59,00 € - 2 - 40" and are
        // stored as the first simple's size and stock.
        d.tapRow(d.dialog(), "40");
        d.type(R.id.quantity_edittext, "2");
        d.type(R.id.price_edit_text, "59");

        d.app.click(R.id.product_item_return_policy);
        d.later(300);
        View returns = d.app.view(R.id.fragment_create_product_listing_return_policy);
        d.tapRow(returns, "14 days");
        ((TabLayout) d.app.view(R.id.tabs_return_policy)).getTabAt(1).select();
        d.later(300);
        d.tapRow(returns, "Money back");

        d.app.click(R.id.product_shipping_details);
        d.app.waitFor("CREATE_PRODUCT_SHIPPING");
        d.app.click(R.id.change_location);
        d.app.waitFor("CREATE_PRODUCT_CHANGE_ADDRESS");
        d.app.click(R.id.region_spinner_container);
        d.tapRow(d.dialog(), "South Region");
        d.app.click(R.id.city_spinner_container);
        d.tapRow(d.dialog(), "Lake Village");
        d.app.click(R.id.confirm);
        d.app.waitFor("CREATE_PRODUCT_SHIPPING");
        d.type(R.id.no_volume_edit_text_value, "2");
        // The long wait lets the shipping options appear for the new address and volume before
        // Standard post is tapped.
        d.later(2500);
        d.tapRow(d.app.top().getView(), "Standard post");
        d.app.click(R.id.done_button);
        d.app.waitFor("CREATE_PRODUCT");
        // the wizard is left (its draft is saved) and continued from My shop's drafts
        d.drawer(R.string.STRING_NAV_MY_SHOP_LABEL);
        d.app.waitFor("MY_SHOP");
        d.app.click(R.id.drafts_button);
        AdapterView<?> drafts = (AdapterView<?>) d.app.waitFor("MY_DRAFTS").getView().findViewById(R.id.mydrafts_list_grid);
        d.later(300);
        drafts.performItemClick(drafts.getChildAt(0), 0, drafts.getItemIdAtPosition(0));
        View wizard = d.app.waitFor("CREATE_PRODUCT").getView();
        d.later(300);
        // The summary string is passed as the assert message, so a failure names the summary that
        // is missing.
        for (String summary : new String[]{"Shoes", "Light running shoes, worn twice. - Kestrel", "59,00 € - 2 - 40", "Standard post",
                "Cash on delivery", "14 days, Money back"}) {
            assertNotNull(summary, SellDriver.text(wizard, summary));
        }

        d.app.click(R.id.preview_button);
        View preview = d.app.waitFor("CREATE_PRODUCT_PREVIEW").getView();
        assertNotNull(SellDriver.text(preview, "Red running shoes"));
        d.app.click(R.id.submit_button);
        View success = d.app.waitFor("CREATE_PRODUCT_SUCCESS").getView();
        assertNotNull(SellDriver.text(success, "Red running shoes"));

        JsonObject listing = d.serverRow("products", "name", "Red running shoes");
        assertEquals("Kestrel", listing.get("brand").getAsString());
        assertEquals("Used", listing.get("condition").getAsString());
        assertEquals("21", listing.get("category").getAsString());
        assertEquals(59.0, listing.get("price").getAsDouble(), 0.001);
        assertEquals("40", listing.getAsJsonArray("simples").get(0).getAsJsonObject().get("size").getAsString());
        assertEquals(2, listing.getAsJsonArray("simples").get(0).getAsJsonObject().get("stock").getAsInt());
        // One upload is stored: the photo left after the removal.
        assertEquals(1, listing.getAsJsonArray("uploads").size());

        // my listings: the new listing is among the active ones and is ended there
        d.drawer(R.string.STRING_NAV_MY_SHOP_LABEL);
        View shop = d.app.waitFor("MY_SHOP").getView();
        ((View) SellDriver.text(shop, "Active").getParent()).performClick();
        AdapterView<?> listings = (AdapterView<?>) d.app.waitFor("MY_LISTINGS").getView().findViewById(R.id.mylistings_list_grid);
        d.later(300);
        // Four active listings after publishing and three after ending this one; the new listing
        // is the first row.
        assertEquals(4, listings.getCount());
        View row = listings.getChildAt(0);
        assertNotNull(SellDriver.text(row, "Red running shoes"));
        // the photo kept is the green one picked from the gallery, dragged before the removed camera photo
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mylistings_item_image)).getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The centre pixel is checked with margins rather than against Color.GREEN exactly; its
        // hex value becomes the failure message.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.blue(pixel) < 60);
        row.findViewById(R.id.catalog_item_actions_container).performClick();
        ((Spinner) row.findViewById(R.id.catalog_item_actions)).setSelection(3);
        d.later(500);
        assertEquals(d.app.activity.getString(R.string.STRING_CANCELED_LISTING), d.message());
        assertEquals("products_cancel", d.serverRow("products", "name", "Red running shoes").get("status").getAsString());
        assertEquals(3, listings.getCount());
        assertNull(SellDriver.text(listings, "Red running shoes"));

        // the published draft is no longer among the drafts
        d.drawer(R.string.STRING_NAV_MY_SHOP_LABEL);
        d.app.waitFor("MY_SHOP");
        d.app.click(R.id.drafts_button);
        View noDrafts = d.app.waitFor("MY_DRAFTS").getView().findViewById(R.id.mydrafts_no_drafts_container);
        d.later(300);
        // An empty drafts screen shows that publishing removed the draft saved when the wizard was
        // left.
        assertEquals(View.VISIBLE, noDrafts.getVisibility());
    }
}
