/*
 * Robolectric tests of live chat. One test opens chat from the drawer and from the home screen's
 * floating action menu, sends lines in each and ends the second chat. The other test launches a
 * setup where the action button starts no activity. The helpers find the chat input by walking the
 * view tree, and they expand the action menu before searching it for the live chat button.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.activities.ZopimLiveChatActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialLiveChatTest {
    private final SocialDriver d = new SocialDriver();

    @Before
    public void setUp() throws Exception {
        // The server is started before each test, and tearDown stops the app after it.
        d.app.startServer();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    private static EditText input(View root) {
        // The first EditText found in a depth-first walk from root is taken as the chat input.
        for (View v : SocialDriver.all(root)) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no chat input");
    }

    /** Types a line in the chat window shown under root and taps Send. */
    private void say(View root, String line) {
        input(root).setText(line);
        // Send is found by its label text rather than an id.
        d.app.clickText("Send");
    }

    /** Expands the home page's action button menu and taps its live chat action. */
    private void fabLiveChat() {
        ViewGroup menu = (ViewGroup) d.app.activity.findViewById(R.id.floating_action_menu);
        // Child 1 of the menu is clicked to expand it. The live chat button is then matched by its
        // title from the string resource, not by its position.
        menu.getChildAt(1).performClick();
        for (View v : SocialDriver.all(menu)) {
            if (v instanceof FloatingActionButton && d.text(R.string.STRING_FAB_ZOPIM_LIVE_CHAT).equals(((FloatingActionButton) v).getTitle())) {
                v.performClick();
                d.app.idle();
                return;
            }
        }
        throw new AssertionError("no live chat action");
    }

    @Test
    public void chatFromDrawerAndFromActionButton() {
        // Index 1 here and 0 in the next test select the two launch setups; chat opens only in
        // this one.
        d.app.launchToHome(1);
        d.drawer(R.string.STRING_NAV_LIVECHAT_LABEL);
        d.app.waitFor("LIVE_CHAT");
        say(d.app.top().getView(), "Hello");
        say(d.app.top().getView(), "Is anyone there?");
        assertTrue(d.screenTexts().containsAll(java.util.Arrays.asList("Hello", "Is anyone there?")));
        d.back();
        d.app.waitFor("HOME");
        fabLiveChat();
        // The action button starts a separate chat activity, so the test waits for that activity
        // before reading its window.
        assertTrue(d.app.until(() -> d.app.activity instanceof ZopimLiveChatActivity));
        View chat = d.app.activity.getWindow().getDecorView();
        say(chat, "Where is my order?");
        assertTrue(SocialDriver.texts(chat).contains("Where is my order?"));
        d.app.clickText("End chat");
        // Ending the chat finishes the chat activity.
        assertTrue(d.app.activity.isFinishing());
    }

    @Test
    public void countryWithoutChatAccountOpensNoChat() {
        MainFragmentActivity main = d.app.launchToHome(0);
        fabLiveChat();
        d.app.idle();
        // No activity was started, and HOME is still on top.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("HOME", d.app.top().getTag());
    }
}
