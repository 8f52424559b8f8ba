/*
 * Covers the ratings and feedback area: the dashboard's three counters and the navigation badge,
 * the lists behind the waiting and received counters, the detail of a received rating, and leaving
 * feedback for an order. count reads the first child of a counter container as its number; list
 * returns the list of whichever list screen is on top.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialRatingsTest {
    private final SocialDriver d = new SocialDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    /**
     * Relies on the first child of the container being the TextView that holds the number; a
     * layout change there breaks the cast.
     */
    private String count(int container) {
        return ((TextView) ((ViewGroup) d.app.view(container)).getChildAt(0)).getText().toString();
    }

    private ListView list() {
        return (ListView) d.app.view(R.id.ratings_list_view);
    }

    @Test
    public void dashboardCountsListsAndDetail() {
        d.openAsAna(R.string.STRING_NAV_RATINGS_LABEL, "RATINGS_AND_FEEDBACK");
        // The waiting container showing is taken as the sign that the dashboard has loaded, before
        // the counters are read.
        assertTrue(d.app.until(() -> d.app.view(R.id.rating_watting_container).isShown()));
        assertEquals("1", count(R.id.rating_receive_container));
        assertEquals("1", count(R.id.rating_given_container));
        assertEquals("2", count(R.id.rating_watting_container));
        // The badge equals the waiting count of 2, not the received or given counts.
        assertEquals("2", d.badge(R.string.STRING_NAV_RATINGS_LABEL));
        d.app.click(R.id.rating_watting_container);
        d.app.waitFor("RATINGS_AND_FEEDBACK_LIST");
        assertTrue(d.app.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2));
        assertTrue(d.screenTexts().containsAll(java.util.Arrays.asList("Sold by cleohome", "Featherlight Laptop 13")));
        d.back();
        d.app.waitFor("RATINGS_AND_FEEDBACK");
        d.app.click(R.id.rating_receive_container);
        d.app.waitFor("RATINGS_AND_FEEDBACK_LIST");
        assertTrue(d.app.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1));
        d.tapRow(list(), 0);
        d.app.waitFor("RATINGS_AND_FEEDBACK_DETAILED");
        assertTrue(d.screenTexts().contains("Friendly buyer, paid at once."));
    }

    @Test
    public void feedbackNeedsStarsThenLeavesTheWaitingList() {
        d.openAsAna(R.string.STRING_NAV_RATINGS_LABEL, "RATINGS_AND_FEEDBACK");
        assertTrue(d.app.until(() -> d.app.view(R.id.rating_watting_container).isShown()));
        d.app.click(R.id.rating_watting_container);
        d.app.waitFor("RATINGS_AND_FEEDBACK_LIST");
        assertTrue(d.app.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2));
        d.tapRow(list(), 0);
        d.app.waitFor("FEEDBACK_SCREEN");
        // Submitting starts blocked: OK is disabled before any rating is set.
        assertFalse(d.app.view(R.id.ok).isEnabled());
        ((android.widget.RatingBar) d.app.view(R.id.ratingbar)).setRating(4);
        d.type(R.id.dialog_text_review, "Well packed, thanks.");
        assertTrue(d.app.view(R.id.ok).isEnabled());
        d.app.click(R.id.ok);
        // The feedback must set rated_by_buyer on order 300004 on the server, after which the
        // waiting list shrinks from 2 to 1; list() itself is also null-checked.
        assertTrue(d.app.until(() -> d.row("orders", "order_nr", "300004").get("rated_by_buyer").getAsBoolean()));
        assertTrue(d.app.until(() -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() == 1));
        assertEquals(d.text(R.string.STRING_RATINGS_REVIEW_SENT), d.message());
    }
}
