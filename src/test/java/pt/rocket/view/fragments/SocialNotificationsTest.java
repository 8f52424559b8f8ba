/*
 * Drives the notifications screen end to end under Robolectric. Each test starts the server
 * through its own SocialDriver, signs in, opens the activity entry from the navigation, and checks
 * three things: list contents, the navigation badge count and the read flags stored in the
 * server's notification rows. The first test follows one notification from unread to read, across
 * leaving the screen and coming back. The second checks the empty state for a member who has no
 * notifications.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
public class SocialNotificationsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh driver; setUp
     * starts its server and tearDown stops it.
     */
    private final SocialDriver d = new SocialDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    private ListView list() {
        return (ListView) d.app.view(R.id.notifications_list);
    }

    @Test
    public void openNotificationMarksItReadAndCounterFollows() {
        d.openAsAna(R.string.STRING_NAV_ACTIVITY_LABEL, "NOTIFICATIONS");
        // The adapter is null-checked first because the list may not be bound yet when until
        // evaluates the condition; the badge is read only after both rows are present.
        assertTrue(d.app.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2));
        assertEquals("2", d.badge(R.string.STRING_NAV_ACTIVITY_LABEL));
        d.tapRow(list(), 1);
        d.app.waitFor("MESSAGE_THREAD");
        assertTrue(d.screenTexts().contains("Can it go in the dishwasher?"));
        d.back();
        d.app.waitFor("NOTIFICATIONS");
        // The server row with id 1 must turn read while id 2 stays unread, after exactly one
        // notification was opened.
        assertTrue(d.app.until(() -> d.row("notifications", "id", "1").get("is_read").getAsBoolean()));
        assertFalse(d.row("notifications", "id", "2").get("is_read").getAsBoolean());
        // Going home and back makes the screen load again, so the badge is read anew: 2 unread
        // minus the 1 opened gives 1.
        d.drawer(R.string.STRING_HOME);
        d.app.waitFor("HOME");
        d.drawer(R.string.STRING_NAV_ACTIVITY_LABEL);
        d.app.waitFor("NOTIFICATIONS");
        assertTrue(d.app.until(() -> "1".equals(d.badge(R.string.STRING_NAV_ACTIVITY_LABEL))));
        // the opened notification is drawn as read: its text on the second line
        View read = list().getChildAt(1);
        assertEquals("", ((TextView) read.findViewById(R.id.list_item_first_line)).getText().toString());
        assertEquals("cleohome has not answered yet", ((TextView) read.findViewById(R.id.list_item_second_line)).getText().toString());
    }

    @Test
    public void memberWithoutNotificationsSeesEmptyScreen() {
        d.openAs("cleo@example.com", "secret3", R.string.STRING_NAV_ACTIVITY_LABEL, "NOTIFICATIONS");
        assertTrue(d.app.until(() -> d.app.view(R.id.no_notifications_container).getVisibility() == View.VISIBLE));
        assertEquals("", d.badge(R.string.STRING_NAV_ACTIVITY_LABEL));
        assertTrue(d.screenTexts().contains("No notifications"));
    }
}
