/*
 * Robolectric walk through each step of the create-listing wizard. It makes one small mistake per
 * step and checks how that mistake is refused: an inline marker, an opened list, a message, a
 * field error, a cleared value or a disabled step. Each mistake is corrected before the test moves
 * on. That keeps the steps valid in turn, so the final Next reaches the preview screen. One driver
 * serves the whole test and is stopped afterwards.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellWizardRulesTest {
    private final SellDriver d = new SellDriver();

    @After
    public void tearDown() {
        d.stop();
    }

    /**
     * Formats a resource string with arguments, so expected texts use the app's own wording. For
     * example, the minimum-resolution message is built with 300.
     */
    private String string(int id, Object... args) {
        return d.app.activity.getString(id, args);
    }

    @Test
    public void eachStepRefusesAHarmlessMistake() throws Exception {
        d.app.startServer();
        d.installPictureApps();
        d.openWizardAsAna();

        // title: Next without one points at the title
        d.app.click(R.id.preview_button);
        // After the marker shows, a title is typed so the next Next gets past the title check.
        assertEquals(View.VISIBLE, d.app.view(R.id.text_name_missing).getVisibility());
        d.type(R.id.product_name, "Old phone");

        // category: Next without one opens the category list
        d.app.click(R.id.preview_button);
        d.app.waitFor("CREATE_PRODUCT_CATEGORIES");
        // Two taps go from the top category down to a subcategory, and choosing it returns to the
        // wizard.
        d.tapRow(d.app.top().getView(), "Electronics");
        d.tapRow(d.app.top().getView(), "Phones");
        d.app.waitFor("CREATE_PRODUCT");
        d.later(500);

        // photos: a picture below the country's minimum resolution is not uploaded
        View grid = d.app.view(R.id.draggablegridview);
        d.tapSlot(grid, 0);
        d.tapRow(d.dialog(), string(R.string.STRING_PRODUCT_PHOTOS_TAKE));
        // Skipping the crop sends the picture straight to the resolution check. A 120-pixel
        // picture is below the minimum of 300 used in the message.
        d.dialog().findViewById(R.id.dont_crop).performClick();
        d.camera(120);
        assertEquals(string(R.string.STRING_PRODUCT_PHOTOS_MIN_RESOLUTION, 300), d.message());
        assertEquals(Boolean.TRUE, ((ImageView) ((ViewGroup) grid).getChildAt(0)).getTag());

        // details: a description under 10 characters is shown red, and Next brings the field's error up
        d.app.click(R.id.product_item_details);
        View details = d.app.waitFor("CREATE_PRODUCT_ITEM_DETAILS").getView();
        d.later(300);
        // "Old" has 3 characters, under the 10 required. So the summary turns red, and Next
        // reopens the details step with the field error.
        SellDriver.field(details, "Description").setText("Old");
        SellDriver.field(details, "Brand").setText("Tessel");
        d.back();
        // The summary joins description and brand with " - ".
        TextView summary = SellDriver.text(d.app.view(R.id.product_item_details), "Old - Tessel");
        assertEquals(d.app.activity.getResources().getColor(R.color.red), summary.getCurrentTextColor());
        d.app.click(R.id.preview_button);
        details = d.app.waitFor("CREATE_PRODUCT_ITEM_DETAILS").getView();
        d.later(300);
        assertNotNull(SellDriver.text(details, "Write at least 10 characters"));
        SellDriver.field(details, "Description").setText("Old phone, still works well.");
        d.back();

        // price: a quantity above the country's maximum is flagged; a special price not below the price is cleared
        d.app.click(R.id.product_pricequantity_details);
        // 150 is above the maximum of 99, so the error quotes 99. Typing 1 afterwards makes the
        // quantity valid again.
        d.type(R.id.quantity_edittext, "150");
        assertEquals(string(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_MAX_ACCEPTED, 99),
                ((EditText) d.app.view(R.id.quantity_edittext)).getError().toString());
        d.type(R.id.quantity_edittext, "1");
        d.type(R.id.price_edit_text, "50");
        d.app.click(R.id.checkbox_item);
        EditText special = (EditText) d.app.view(R.id.special_price_edit_text);
        // Focus moves back to the price field so the special price is checked. 60 is not below 50,
        // so a message shows and the field is emptied.
        special.requestFocus();
        special.setText("60");
        d.app.view(R.id.price_edit_text).requestFocus();
        d.later(300);
        assertEquals(string(R.string.STRING_CREATE_PRODUCT_PRICE_QUANTITY_SPECIAL_PRICE_HIGHER_THAN_PRICE), d.message());
        assertEquals("", special.getText().toString());
        // Unticking the box again keeps a special price out of the later steps.
        d.app.click(R.id.checkbox_item);

        // payment: with no method chosen the shipping step is closed
        d.app.click(R.id.product_payment_details);
        View payments = d.app.view(R.id.fragment_create_product_listing_payment);
        // Cash on delivery starts chosen here. The first tap clears it, which disables shipping,
        // and the second chooses it again.
        d.tapRow(payments, "Cash on delivery");
        assertFalse(d.app.view(R.id.product_shipping_details).isEnabled());
        d.tapRow(payments, "Cash on delivery");
        assertTrue(d.app.view(R.id.product_shipping_details).isEnabled());

        // shipping: Done without weight and delivery option is refused
        d.app.click(R.id.product_shipping_details);
        View shipping = d.app.waitFor("CREATE_PRODUCT_SHIPPING").getView();
        d.later(300);
        // Done with nothing filled shows the mandatory message and the unfilled-delivery marker,
        // and the screen stays on shipping.
        d.app.click(R.id.done_button);
        assertEquals(string(R.string.STRING_FILL_MANDATORY), d.message());
        assertEquals(View.VISIBLE, shipping.findViewById(R.id.title_item_delivery_unfilled).getVisibility());
        assertEquals("CREATE_PRODUCT_SHIPPING", d.app.main().getActiveFragment().getTag());
        d.type(R.id.no_volume_edit_text_value, "1");
        // Time is let pass after the weight is typed, before a delivery option is tapped.
        d.later(2500);
        d.tapRow(shipping, "Standard post");
        d.app.click(R.id.done_button);
        d.app.waitFor("CREATE_PRODUCT");
        d.later(300);

        // return policy: a period that needs a refund option is not taken without one; the refund tab comes up, also on Next
        d.app.click(R.id.product_item_return_policy);
        View returns = d.app.view(R.id.fragment_create_product_listing_return_policy);
        d.tapRow(returns, "14 days");
        TabLayout tabs = (TabLayout) d.app.view(R.id.tabs_return_policy);
        // Tab position 1 is the refund tab; choosing 14 days selected it without a tab tap.
        assertEquals(1, tabs.getSelectedTabPosition());
        // Going back to tab 0 and pressing Next checks that the wizard stays put and selects tab 1
        // again.
        tabs.getTabAt(0).select();
        d.later(300);
        d.app.click(R.id.preview_button);
        d.later(300);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("CREATE_PRODUCT", d.app.main().getActiveFragment().getTag());
        // Choosing Exchange supplies the refund option, so Next now reaches the preview.
        d.tapRow(returns, "Exchange");
        d.app.click(R.id.preview_button);
        d.app.waitFor("CREATE_PRODUCT_PREVIEW");
    }
}
