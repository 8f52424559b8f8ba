/*
 * Reports two products, each reached by searching a word of its name and taking the matching
 * result. For each one, the test checks that the "Other" reason without a description sends
 * nothing. It then checks that another reason starts a chooser holding a mail intent, with the
 * subject, the recipient and a text that contains the product name, the given code and the reason.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** Reporting an item: a reason is picked and the report goes out as an e-mail to customer service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseReportTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    @Test
    public void reportAnItem() {
        // Each pair is a product name and a code that the mail text must contain.
        for (String[] item : new String[][]{{"Aurora Smartphone X2", "PH100"}, {"Canvas Tote Bag", "BG600"}}) {
            d.tap("Search");
            d.app.waitFor("SEARCH_CATEGORIES");
            // Searches the name's second word in lower case, for example "Aurora Smartphone X2"
            // gives "smartphone" and "Canvas Tote Bag" gives "tote".
            d.search(item[0].split(" ")[1].toLowerCase(), false);
            d.tapView(d.texts(item[0]).get(d.texts(item[0]).size() - 1));
            d.app.waitFor("PRODUCT_DETAILS");
            d.settle();
            d.click(R.id.product_details_report_item_button);
            d.app.waitFor("REPORT_ITEM");
            d.settle();
            d.see("Counterfeit item", "Misleading description", "Other");
            // "Other" needs words of its own: without them nothing is sent
            d.tap("Other");
            d.app.view(R.id.send_report_button).performClick();
            d.app.idle();
            d.see("Please describe the problem");
            // No activity was started, which means no mail went out.
            assertNull(Shadows.shadowOf(d.app.activity).getNextStartedActivity());
            d.tap("Misleading description");
            d.tap("Send");
            Intent chooser = Shadows.shadowOf(d.app.activity).getNextStartedActivity();
            // Send starts a chooser, and the mail itself is the intent carried in the chooser's
            // EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Report item", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            String text = mail.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains(item[0]) && text.contains(item[1]) && text.contains("Misleading description"));
            d.back();
            // The three backs leave the report, product and search screens, so the second round
            // begins where the first did.
            d.back();
            d.back();
        }
    }
}
