/*
 * Robolectric tests of the Messages screens for a logged-in account. They cover the inbox, sent
 * and trash tabs, replying in a thread, sorting from the right drawer, deleting with undo,
 * restoring, marking as read, searching and liking a question. Each test opens Messages through
 * the drawer and login. Thread lists are read from the visible tab's child fragment, while the
 * stub server's threads table and the drawer badge are checked as well. Checks that wait on the
 * app, the screen or the server are wrapped in until().
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialMessagesTest {
    private final SocialDriver d = new SocialDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    /** The thread list of the tab shown. */
    private ListView threads() {
        // Tab pages are child fragments of the top screen. The shown one is the
        // MessagesListFragment whose user-visible hint is set and whose view exists.
        for (android.support.v4.app.Fragment f : d.app.top().getChildFragmentManager().getFragments()) {
            if (f instanceof MessagesListFragment && f.getUserVisibleHint() && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.threads_list);
            }
        }
        throw new AssertionError("no thread list shown");
    }

    private boolean listed(int count) {
        // threads() is called again on each poll, so a page that changes after a tab switch is
        // picked up. The count comes from the adapter, not from the rows laid out.
        return d.app.until(() -> threads().isShown() && threads().getAdapter().getCount() == count);
    }

    /** Taps the picture of a row, which selects the thread. */
    private void select(int row) {
        // A plain row tap opens the thread, so the picture is tapped here to reach the delete and
        // undelete actions.
        threads().getChildAt(row).findViewById(R.id.thread_image_flipper).performClick();
        d.app.idle();
    }

    private void search(String query) {
        // The search item is triggered first so its SearchView exists. setQuery with false does
        // not submit, and the 600 ms wait lets the search take effect.
        d.menu(R.id.action_custom_search);
        SearchView view = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) d.app.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_custom_search));
        view.setQuery(query, false);
        d.later(600);
    }

    private JsonArray messagesOf(int thread) {
        // Reads the thread's messages straight from the server state, not from the screen.
        return d.row("threads", "thread_id", String.valueOf(thread)).getAsJsonArray("messages");
    }

    @Test
    public void inboxThreadReplyAndSentTab() {
        d.openAsAna(R.string.STRING_MESSAGES, "MESSAGES");
        assertTrue(listed(2));
        // Two inbox threads give a badge of 2, and replying to one drops the badge to 1.
        assertEquals("2", d.badge(R.string.STRING_MESSAGES));
        d.tapRow(threads(), 0);
        d.app.waitFor("MESSAGE_THREAD");
        assertTrue(d.screenTexts().contains("Is the laptop still under warranty?"));
        d.type(R.id.response_edittext, "Yes, one more year.");
        d.app.click(R.id.send_message_button);
        assertTrue(d.app.until(() -> d.screenTexts().contains("Yes, one more year.")));
        assertEquals(d.text(R.string.STRING_MESSAGE_SENT_SUCCESSFULLY), d.message());
        // Thread 3 is the first inbox row, and the reply brings its messages to 2.
        assertEquals(2, messagesOf(3).size());
        assertEquals("1", d.badge(R.string.STRING_MESSAGES));
        d.back();
        d.app.waitFor("MESSAGES");
        d.app.clickText(d.text(R.string.STRING_MESSAGES_SENT_TAB));
        assertTrue(listed(1));
        assertTrue(SocialDriver.texts(threads()).contains("Can it go in the dishwasher?"));
    }

    @Test
    public void sortChosenInTheRightDrawer() {
        d.openAsAna(R.string.STRING_MESSAGES, "MESSAGES");
        assertTrue(listed(2));
        d.menu(R.id.action_right_drawer);
        d.tap(R.id.sort_container);
        // The sort options appear in a dialog. Row 1 is the oldest-first option, as the label
        // check below confirms.
        d.tapRow((ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list), 1);
        d.later(300);
        assertEquals(d.text(R.string.STRING_MESSAGES_SORT_OLD), ((TextView) d.app.activity.findViewById(R.id.catalog_sort_option_selected)).getText().toString());
        d.tap(R.id.apply_button);
        // With oldest first applied, the Aurora Smartphone X2 thread moves to the top.
        assertTrue(d.app.until(() -> SocialDriver.texts(threads().getChildAt(0)).contains("Aurora Smartphone X2")));
    }

    @Test
    public void deleteUndoRestoreMarkReadAndSearch() {
        d.openAsAna(R.string.STRING_MESSAGES, "MESSAGES");
        assertTrue(listed(2));
        select(0);
        d.tap(R.id.messages_action_delete);
        // Undo is tapped before the 3 seconds pass, so deleted_by never appears on the thread.
        d.app.click(R.id.messages_undo_delete_action);
        d.later(3000);
        assertTrue(listed(2));
        assertFalse(d.row("threads", "thread_id", "3").has("deleted_by"));
        select(0);
        d.tap(R.id.messages_action_delete);
        // Without undo the delete goes through after the delay. deleted_by then holds one entry,
        // and the inbox shows one thread.
        d.later(3000);
        assertTrue(listed(1));
        assertEquals(1, d.row("threads", "thread_id", "3").getAsJsonArray("deleted_by").size());
        d.app.clickText(d.text(R.string.STRING_MESSAGES_TRASH_TAB));
        assertTrue(listed(1));
        select(0);
        d.tap(R.id.messages_action_undelete);
        // Undeleting empties deleted_by, and the inbox shows two threads again.
        assertTrue(d.app.until(() -> d.row("threads", "thread_id", "3").getAsJsonArray("deleted_by").size() == 0));
        d.app.clickText(d.text(R.string.STRING_MESSAGES_INBOX_TAB));
        assertTrue(listed(2));
        d.menu(R.id.action_mark_read);
        // Mark read adds a read field to the first message of threads 3 and 1. The badge is then
        // hidden, which badge() reports as an empty string.
        assertTrue(d.app.until(() -> messagesOf(3).get(0).getAsJsonObject().has("read") && messagesOf(1).get(0).getAsJsonObject().has("read")));
        assertEquals("", d.badge(R.string.STRING_MESSAGES));
        search("charger");
        assertTrue(listed(1));
        assertTrue(SocialDriver.texts(threads()).contains("Aurora Smartphone X2"));
    }

    @Test
    public void emptyOrBlankReplyAndUnmatchedSearch() {
        d.openAsAna(R.string.STRING_MESSAGES, "MESSAGES");
        assertTrue(listed(2));
        // An unmatched query shows the empty-list text, and an empty query brings both threads
        // back.
        search("zzzz");
        assertTrue(listed(0));
        assertTrue(d.screenTexts().contains(d.text(R.string.STRING_NO_MESSAGES_TEXT)));
        search("");
        assertTrue(listed(2));
        d.tapRow(threads(), 0);
        d.app.waitFor("MESSAGE_THREAD");
        // The send button starts disabled, so the click on it sends nothing.
        assertFalse(d.app.view(R.id.send_message_button).isEnabled());
        d.app.click(R.id.send_message_button);
        // Only spaces are typed before the second Send; it is answered with a message, and thread
        // 3 keeps its single message.
        d.type(R.id.response_edittext, "   ");
        d.app.click(R.id.send_message_button);
        assertTrue(d.app.until(() -> "Write a message".equals(d.message())));
        assertEquals(1, messagesOf(3).size());
    }

    @Test
    public void likeTheQuestionOfAThread() {
        d.openAsAna(R.string.STRING_MESSAGES, "MESSAGES");
        assertTrue(listed(2));
        d.tapRow(threads(), 1);
        d.app.waitFor("MESSAGE_THREAD");
        d.app.click(R.id.thread_description_container);
        d.app.waitFor("PRODUCT_DETAILS");
        // The product page gets a second to load before its views are searched.
        d.later(1000);
        // the questions section of the product page
        for (View v : SocialDriver.all(d.app.top().getView())) {
            if (v instanceof TextView && d.text(R.string.STRING_PDV_CUSTOMER_QUESTION).contentEquals(((TextView) v).getText())) {
                // Starting from the question heading, parents are climbed until one holds the
                // section button that opens the questions.
                View section = (View) v.getParent();
                while (section.findViewById(R.id.section_button) == null) section = (View) section.getParent();
                section.findViewById(R.id.section_button).performClick();
                break;
            }
        }
        d.app.waitFor("QUESTIONS_ANSWERS");
        assertTrue(d.screenTexts().contains("2 people like this"));
        d.app.view(R.id.question_like_button).performClick();
        d.app.idle();
        // The like raises the count from 2 to 3 on screen. After leaving, thread 1's liked_by on
        // the server holds 101.
        assertTrue(d.screenTexts().contains("3 people like this"));
        d.back();
        assertTrue(d.app.until(() -> d.row("threads", "thread_id", "1").getAsJsonArray("liked_by").contains(new JsonPrimitive("101"))));
    }
}
