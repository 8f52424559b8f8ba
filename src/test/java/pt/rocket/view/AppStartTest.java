package pt.rocket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.activities.MainFragmentActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.startServer();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void firstRunChoosesCountryAndReachesHome() {
        MainFragmentActivity main = app.launchToHome(0);
        assertEquals("HOME", app.top().getTag());
        assertTrue(main.getSharedPreferences("kaymu_prefs", 0).contains("country_iso"));
    }
}
