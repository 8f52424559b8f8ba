/*
 * Each test drives the app through one AppDriver from a launch and checks which screen tag ends up
 * on top. The driver is created per test instance and stopped after each test. Three tests start
 * the stub server before launching. The last test never calls startServer and expects the splash
 * screen to stay up with its connection-lost view shown.
 */
package pt.rocket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.activities.SplashScreenActivity;
import pt.rocket.view.app.CustomApplication;

/** The start, as the README's start command runs it: splash, first-run country choice, home, drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final AppDriver app = new AppDriver();

    /**
     * JUnit runs this even when an assertion fails, so a failed test does not leave its server or
     * activity behind for the next one.
     */
    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void firstRunChoosesCountryAndReachesHome() throws Exception {
        app.startServer();
        // The returned main activity is kept so the drawer label below can be read from its
        // resources.
        MainFragmentActivity main = app.launchToHome(0);
        assertEquals("HOME", app.top().getTag());
        // The country chosen in the first-run flow is read from the application singleton; the
        // second launch at the end of the test relies on that saved choice.
        assertEquals("WM", CustomApplication.INSTANCE.getCountry().getCountryIso());
        app.openDrawer();
        // The row is found by its visible label, taken from the string resources so the test
        // follows the app's text.
        app.clickText(main.getString(R.string.STRING_CHOOSE_CATEGORY));
        app.waitFor("CATEGORIES");

        // The next start reads the saved country back and goes straight home.
        app.launch();
        app.waitFor("HOME");
    }

    @Test
    public void firstRunWithPushChoosesCountryFirst() throws Exception {
        app.startServer();
        Bundle payload = new Bundle();
        payload.putString("u", "WM/d/PH100");
        // The link sits under "u" inside a bundle stored under the push SDK's payload extra. Even
        // though it points at a product, no country is chosen yet, so the country screen must come
        // first.
        app.launch(new Intent().putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload));
        app.waitFor("CHOOSE_COUNTRY");
    }

    @Test
    public void firstRunFromALinkReachesHome() throws Exception {
        app.startServer();
        // a cart link with no host, opened before any country is chosen
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("shop:/WM/ct")));
        app.waitFor("HOME");
        // a web link with no query string
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")));
        app.waitFor("HOME");
    }

    @Test
    public void withoutServerSplashShowsConnectionError() {
        app.launch();
        // The result of until is asserted, so the test fails if the connection-lost view never
        // becomes visible.
        assertTrue(app.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.activity.findViewById(R.id.connection_lost_view).getVisibility() == View.VISIBLE;
            }
        }));
        app.screen();
        // The app never left the splash activity.
        assertTrue(app.activity instanceof SplashScreenActivity);
    }
}
