package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;

/** Login with e-mail and password, auto-login of the stored customer at the next start, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountLoginTest {
    private final AppDriver app = new AppDriver();
    private final AccountSteps steps = new AccountSteps(app);

    @Before
    public void setUp() throws Exception {
        app.startServer();
        app.launchToHome(0);
        steps.connectService();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Login (wrong password, then ana), logout by changing country, login as ben. */
    @Test
    public void loginLogoutAndLoginAsAnother() {
        // Westmark has no single credentials: the login screen shows no CMS block
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("LOGIN");
        assertFalse(app.view(R.id.cms_content).isShown());
        steps.login("ana@example.com", "secret9");
        assertTrue(app.until(() -> "Wrong email or password".equals(steps.message())));
        assertEquals("LOGIN", app.top().getTag());

        steps.login("ana@example.com", "secret1");
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("Welcome to Marketplace", steps.message());
        assertEquals("Ana", steps.text(R.id.my_account_first_name_value));
        assertEquals("tok-ana-101", CustomApplication.INSTANCE.getCustomerUtils().getToken());

        // logout: settings, change country while logged in
        app.activity.onBackPressed();
        steps.waitShown("SETTINGS");
        app.click(R.id.country_section);
        app.waitFor("CHOOSE_COUNTRY");
        steps.clickRow((ListView) app.view(R.id.choose_country_list_view), 1);
        app.click(R.id.choose_country_fragment_save_button);
        app.waitFor("HOME");
        assertFalse(CustomApplication.INSTANCE.isLoggedIn());
        assertNull(CustomApplication.INSTANCE.getCustomerUtils().getToken());

        // Eastvale has single credentials: the login screen shows its CMS block
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("LOGIN");
        WebView cms = (WebView) app.view(R.id.cms_content);
        assertTrue(app.until(() -> cms.isShown() && shadowOf(cms).getLastLoadData().data.contains("Log in to buy")));
        steps.login("ben@example.com", "secret2");
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("Ben", steps.text(R.id.my_account_first_name_value));
    }

    /** The stored customer is logged in again when the app starts the next time. */
    @Test
    public void storedCustomerIsLoggedInAtNextStart() {
        steps.openSettingsSection(R.id.account_section, "MY_ACCOUNT_INFO", "ben@example.com", "secret2");
        // the process ends: what was only in memory is gone
        app.activity.finish();
        CustomApplication.INSTANCE.setLoggedIn(false);
        CustomApplication.setCustomer(null);

        app.launch();
        app.waitFor("HOME");
        assertTrue(app.until(() -> CustomApplication.INSTANCE.isLoggedIn()));
        assertEquals("benstore", CustomApplication.CUSTOMER.getScreenName());
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("MY_ACCOUNT_INFO");
        assertEquals("Ben", steps.text(R.id.my_account_first_name_value));
    }

    /** Empty fields and a malformed e-mail are refused on the phone, without a request. */
    @Test
    public void emptyOrMalformedFieldsAreRefusedBeforeSending() {
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("LOGIN");
        steps.login("", "");
        EditText email = (EditText) app.view(R.id.login_username);
        EditText password = (EditText) app.view(R.id.login_password);
        assertEquals("Please enter your email", String.valueOf(email.getError()));
        assertEquals("Please enter a password", String.valueOf(password.getError()));

        steps.login("ana.example.com", "secret1");
        assertEquals("Invalid email", steps.message());
        assertEquals("LOGIN", app.top().getTag());
        assertFalse(CustomApplication.INSTANCE.isLoggedIn());
    }
}
