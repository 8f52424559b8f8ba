/*
 * Rates Ana's two orders that are waiting for feedback, then follows the seller's profile to the
 * full review. Ratings opens on RATINGS_AND_FEEDBACK. Its waiting container leads to the list, and
 * each entry in the list leads to FEEDBACK_SCREEN. Every send is checked on the stub server's
 * order record through the rated_by_buyer and rated_by_seller flags.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.rocket.view.fragments.OrdersSteps.ANA;

import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/**
 * Feedback on orders waiting for it: Ana rates the seller of a purchase and the buyer of a sale; the
 * seller's profile then shows her review.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersFeedbackTest {
    private final OrdersSteps steps = new OrdersSteps();

    @Before
    public void setUp() throws Exception {
        steps.start();
    }

    @After
    public void tearDown() {
        steps.stop();
    }

    private ListView list() {
        // The ratings list is a ListView and not a RecyclerView, so it is read through its
        // adapter's getCount.
        return (ListView) steps.view(R.id.ratings_list_view);
    }

    /** From the waiting list: opens the first entry, rates it and sends. */
    private void rateFirst(int stars, String comment) {
        // The helper always opens the list's first row. The second call therefore rates whatever
        // entry is shown first after the first send.
        assertTrue(steps.app.until(() -> list().getAdapter() != null && list().getAdapter().getCount() > 0));
        steps.tapView(list().getChildAt(0));
        steps.await("FEEDBACK_SCREEN");
        ((RatingBar) steps.view(R.id.ratingbar)).setRating(stars);
        ((android.widget.EditText) steps.view(R.id.dialog_text_review)).setText(comment);
        steps.shot();
        // tapView returns true only when OK was enabled and its click listener ran, which proves
        // the stars made it tappable.
        assertTrue(steps.tapView(steps.view(R.id.ok)));
        // Sending leaves FEEDBACK_SCREEN. The test waits for that so the banner and the server
        // record can be read after it.
        steps.app.until(() -> !"FEEDBACK_SCREEN".equals(steps.tag()));
    }

    @Test
    public void ratesTheSellerOfAPurchaseAndTheBuyerOfASale() {
        steps.open("Ratings", "RATINGS_AND_FEEDBACK", ANA);
        assertTrue(steps.app.until(() -> steps.view(R.id.rating_watting_container).isShown()));
        steps.tapView(steps.view(R.id.rating_watting_container));
        steps.await("RATINGS_AND_FEEDBACK_LIST");
        // Two orders are waiting: purchase 300004, rated as the buyer, and sale 300009, rated as
        // the seller.
        assertTrue(steps.app.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2));

        // no stars yet: Send takes no tap
        steps.tapView(list().getChildAt(0));
        steps.await("FEEDBACK_SCREEN");
        // With no stars set, Send is disabled, tapView returns false and nothing is sent.
        assertFalse(steps.view(R.id.ok).isEnabled());
        assertFalse(steps.tapView(steps.view(R.id.ok)));
        steps.back();
        steps.await("RATINGS_AND_FEEDBACK_LIST");

        rateFirst(5, "Lovely pots, quick delivery.");
        assertEquals("Review sent", steps.banner());
        rateFirst(4, "Paid at once, thanks.");
        assertEquals("true", steps.orderField("300004", "rated_by_buyer"));
        assertEquals("true", steps.orderField("300009", "rated_by_seller"));

        // the seller's profile (from the order's details) lists the feedback; it opens in full
        steps.drawer("Purchases");
        steps.await("MY_PURCHASES");
        steps.openOrder("Delivered", "300004");
        assertTrue(steps.waitText("cleohome"));
        steps.tap("cleohome");
        steps.await("USER_PROFILE");
        TabLayout tabs = (TabLayout) steps.view(R.id.profile_pager_tab);
        // Every tab whose label ends in "Feedback" is selected, so the profile shows its feedback
        // page before the review is looked for.
        for (int i = 0; i < tabs.getTabCount(); i++) if (String.valueOf(tabs.getTabAt(i).getText()).endsWith("Feedback")) tabs.getTabAt(i).select();
        assertTrue(steps.waitText("Feedback by anashop"));
        steps.tap("Feedback by anashop");
        steps.await("RATINGS_AND_FEEDBACK_DETAILED");
        String detail = steps.texts();
        assertTrue(detail, detail.contains("Lovely pots, quick delivery.") && detail.contains("anashop"));
    }
}
