/*
 * Checks how MainFragmentActivity's back stack and FragmentController's tag entries change as
 * screens are pushed and popped. Each test starts the stub server in setUp and stops the app and
 * server in tearDown. The test reaches HOME with launchToHome, and the activity it returns is kept
 * in main, so the push and back helpers can only run after that. Each step shows a screen through
 * ScreenManager or presses back, then waits for the expected tag before it asserts anything.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.utils.ScreenManager;

/** The screen back stack as MainFragmentActivity drives it: push, back, pop until a tag, remove by tag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentControllerTest {
    private final AppDriver app = new AppDriver();
    /**
     * Asked with hasEntry after each step, to see which screen tags the back stack still holds.
     */
    private final FragmentController controller = FragmentController.getInstance();
    private MainFragmentActivity main;

    @Before
    public void setUp() throws Exception {
        app.startServer();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void push(FragmentType type, boolean addToBackstack) {
        ScreenManager.Builder builder = ScreenManager.newScreen(type);
        if (addToBackstack) builder.addToBackstack();
        builder.show(main);
        // The tag to wait for is the enum constant's name, so pushing FragmentType.LOGIN waits for
        // "LOGIN".
        app.waitFor(type.toString());
    }

    private void back(String expected) {
        main.onBackPressed();
        app.waitFor(expected);
    }

    @Test
    public void backStackFollowsPushesAndPops() {
        main = app.launchToHome(0);
        assertTrue(controller.hasEntry("HOME"));

        // a screen shown without addToBackstack is skipped by back
        push(FragmentType.LOGIN, true);
        push(FragmentType.SETTINGS, false);
        push(FragmentType.ABOUT_APP, true);
        // SETTINGS was shown without addToBackstack, so it has no entry, and back from ABOUT_APP
        // lands on LOGIN rather than SETTINGS.
        assertFalse(controller.hasEntry("SETTINGS"));
        back("LOGIN");
        assertFalse(controller.hasEntry("ABOUT_APP"));

        // pop until a tag keeps that screen on top
        push(FragmentType.SETTINGS, true);
        push(FragmentType.ABOUT_APP, true);
        // This pops SETTINGS and ABOUT_APP and leaves LOGIN on top, without going past it to HOME.
        main.popBackStackUntilTag("LOGIN");
        app.waitFor("LOGIN");
        assertFalse(controller.hasEntry("SETTINGS"));

        // entries removed by tag are skipped by back
        push(FragmentType.SETTINGS, true);
        main.removeAllEntriesWithTag("LOGIN");
        assertFalse(controller.hasEntry("LOGIN"));
        // With LOGIN removed, back from SETTINGS skips straight to HOME.
        back("HOME");
        // Only HOME's entry is left, so the count is 1.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
