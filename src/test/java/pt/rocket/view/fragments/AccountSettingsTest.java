/*
 * Drives the settings screens end to end under Robolectric against the local test server: each
 * test starts the server, launches to the home screen with index 0 and hands the app its service
 * connection, then acts through AppDriver and the shared AccountSteps. Country changes are checked
 * through the country the app saved in its preferences, and newsletter and push choices through
 * the customer record the server stored. The private helpers at the end find dialogs, shown views
 * and labelled checkboxes by walking the view tree depth-first.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.GenericObject;

/** Settings: change country, newsletter (unsubscribe with a reason, sign up), push notifications; about, help and terms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver and
     * steps.
     */
    private final AppDriver app = new AppDriver();
    private final AccountSteps steps = new AccountSteps(app);

    @Before
    public void setUp() throws Exception {
        // The server has to be running before the launch, because the app loads its home screen
        // from it.
        app.startServer();
        app.launchToHome(0);
        // Runs after the launch because it reaches the live application instance; the country
        // changes below re-run the app's init and depend on this connection.
        steps.connectService();
    }

    @After
    public void tearDown() {
        // Pairs with startServer in setUp and runs even when a test fails.
        app.stop();
    }

    /**
     * The country code the app keeps in its preferences, which a country save rewrites.
     */
    private String country() {
        return CustomApplication.INSTANCE.getCountryIsoFromPrefs();
    }

    /**
     * Opens the chooser from settings, taps the given row of the country list and saves. The
     * caller does the waiting, because the next screen depends on whether the country changed.
     */
    private void chooseCountry(int row) {
        app.click(R.id.country_section);
        app.waitFor("CHOOSE_COUNTRY");
        steps.clickRow((ListView) app.view(R.id.choose_country_list_view), row);
        app.click(R.id.choose_country_fragment_save_button);
    }

    /** Saving the same country only goes back; another one restarts the shop in it, and back again. */
    @Test
    public void changeCountryFromSettings() {
        // Row 0 is the current country here, so saving it just goes back to settings instead of
        // restarting at home.
        steps.openSettings();
        chooseCountry(0);
        // Saving pops back, so the fragment-manager check in waitShown is used instead of waitFor.
        steps.waitShown("SETTINGS");
        assertEquals("WM", country());

        // Row 1 is another country, so the app restarts and lands on HOME.
        chooseCountry(1);
        app.waitFor("HOME");
        assertEquals("EV", country());
        steps.openSettings();
        // The settings button then names the newly chosen country.
        assertEquals("Eastvale", steps.text(R.id.change_country_button));

        chooseCountry(0);
        app.waitFor("HOME");
        assertEquals("WM", country());
    }

    /**
     * Polls until the most recent dialog is showing and contains the given view, then returns it.
     * The assertion fails the test here if app.until gives up first.
     */
    private Dialog dialogWith(int id) {
        assertTrue(app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Ana unsubscribes (the free-text reason must be filled), then signs up again with a city. */
    @Test
    public void newsletterUnsubscribeWithReasonThenSignUp() {
        // The e-mail is not null, so the login screen comes first and the section opens after
        // login.
        steps.openSettingsSection(R.id.newsletter_section, "NEWSLETTER", "ana@example.com", "secret1");
        // Waits for the form to load: for a subscribed customer the button reads Unsubscribe and
        // the reason spinner is visible.
        assertTrue(app.until(() -> "Unsubscribe".contentEquals(((TextView) app.view(R.id.save_button)).getText())
                && app.view(R.id.form_spinner_view).getVisibility() == View.VISIBLE));
        app.click(R.id.form_spinner_view);
        Dialog reasons = dialogWith(R.id.cancel_reasons_list);
        ListView list = (ListView) reasons.findViewById(R.id.cancel_reasons_list);
        steps.clickRow(list, 2);
        // Pressing OK with the text still empty must keep the dialog open and set an error on the
        // field.
        reasons.findViewById(R.id.ok_button).performClick();
        app.idle();
        assertTrue(reasons.isShowing());
        // The free-text field sits inside the reasons list, so it is found by walking the list's
        // rows.
        EditText other = firstOf(list, EditText.class);
        assertEquals("Please fill in all required fields", String.valueOf(other.getError()));
        firstOf(list, EditText.class).setText("Moving abroad");
        reasons.findViewById(R.id.ok_button).performClick();
        app.idle();
        assertEquals("Other", ((GenericObject) ((Spinner) app.view(R.id.form_spinner_value)).getSelectedItem()).getName());
        app.click(R.id.save_button);
        steps.waitShown("SETTINGS");
        // The server keeps the flag as the string "false", not as a boolean.
        assertEquals("false", app.server.value("customers", "email", "ana@example.com", "newsletter"));

        app.click(R.id.newsletter_section);
        app.waitFor("NEWSLETTER");
        // Once unsubscribed, the form offers Subscribe and a city spinner. visible() returns null
        // until that spinner is shown, which keeps the poll going.
        assertTrue(app.until(() -> "Subscribe".contentEquals(((TextView) app.view(R.id.save_button)).getText())
                && visible(R.id.form_spinner_view) != null));
        visible(R.id.form_spinner_view).performClick();
        // The city dialog is recognised by its list2 view.
        Dialog cities = dialogWith(R.id.list2);
        steps.clickRow(firstOf(cities.getWindow().getDecorView(), ListView.class), 1);
        // The value spinner is looked up through the clicked view's parent, so it comes from the
        // same form row as the spinner that was tapped.
        assertEquals("Pine Hill", ((GenericObject) ((Spinner) ((View) visible(R.id.form_spinner_view).getParent())
                .findViewById(R.id.form_spinner_value)).getSelectedItem()).getName());
        app.click(R.id.save_button);
        steps.waitShown("SETTINGS");
        assertEquals("true", app.server.value("customers", "email", "ana@example.com", "newsletter"));
    }

    /** Push notifications: all off, saved; on again with promotions unticked, saved. */
    @Test
    public void pushNotificationSettings() {
        steps.openSettingsSection(R.id.push_notifications_section, "PUSH_NOTIFICATIONS_FRAGMENT", "ana@example.com", "secret1");
        SwitchCompat status = (SwitchCompat) app.view(R.id.switch_item);
        // For this customer the master switch starts on, and the screen can still be loading, so
        // the check is polled.
        assertTrue(app.until(() -> status.isChecked()));
        // Tapping the status row turns the master switch off and unticks the per-type boxes with
        // it.
        app.click(R.id.status_container);
        assertTrue(!status.isChecked() && !checkbox("Order updates").isChecked());
        app.click(R.id.save_button);
        steps.waitShown("SETTINGS");
        assertEquals("false", app.server.value("customers", "email", "ana@example.com", "push"));

        app.click(R.id.push_notifications_section);
        app.waitFor("PUSH_NOTIFICATIONS_FRAGMENT");
        // The screen is built anew after reopening, so the switch is looked up again rather than
        // reusing status.
        assertTrue(app.until(() -> app.view(R.id.switch_item) != null && !((SwitchCompat) app.view(R.id.switch_item)).isChecked()));
        app.click(R.id.status_container);
        // Unticking one type while the master switch is on still saves push as enabled.
        checkbox("Promotions").setChecked(false);
        app.click(R.id.save_button);
        steps.waitShown("SETTINGS");
        assertEquals("true", app.server.value("customers", "email", "ana@example.com", "push"));
    }

    /** About: two help pages from the list; terms from the sign-up screen. */
    @Test
    public void aboutHelpAndTerms() {
        app.openDrawer();
        app.clickText("About the app");
        app.waitFor("ABOUT_APP");
        ListView links = (ListView) app.view(R.id.help_about_link_list);
        // The help links load from the server, so the list is polled until all three rows are
        // there.
        assertTrue(app.until(() -> links.getCount() == 3));
        steps.clickRow(links, 1);
        app.waitFor("CMS_CONTENT");
        assertEquals("Tap Sell, add photos and details, set a price.", steps.text(R.id.html_text).trim());
        // Going back through the activity leaves top() out of date, so waitShown confirms the
        // screen.
        app.activity.onBackPressed();
        steps.waitShown("ABOUT_APP");
        steps.clickRow((ListView) app.view(R.id.help_about_link_list), 2);
        app.waitFor("CMS_CONTENT");
        assertEquals("Write to help@example.com.", steps.text(R.id.html_text).trim());

        // Terms are reached while logged out: account section, then login, sign-up and the terms
        // link.
        steps.openSettings();
        app.click(R.id.account_section);
        app.waitFor("LOGIN");
        app.click(R.id.signup);
        app.waitFor("REGISTRATION");
        app.click(R.id.registration_terms_link);
        app.waitFor("TERMS_OF_SERVICE");
        assertTrue(app.until(() -> steps.text(R.id.terms_of_service).contains("These demo terms cover the use of this test marketplace.")));
    }

    /**
     * Returns the first shown view with this id in depth-first order from the window's root, or
     * null if none is shown yet.
     */
    private View visible(int id) {
        List<View> all = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), all);
        for (View v : all) if (v.getId() == id && v.isShown()) return v;
        return null;
    }

    /**
     * Matches the label exactly and throws instead of returning null, so a missing box fails with
     * its label.
     */
    private CheckBox checkbox(String label) {
        List<View> all = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof CheckBox && label.contentEquals(((CheckBox) v).getText())) return (CheckBox) v;
        throw new AssertionError("no checkbox " + label);
    }

    /**
     * The root itself is checked first; returns null when nothing in the tree matches the type.
     */
    private static <T extends View> T firstOf(View root, Class<T> type) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /**
     * Pre-order: each parent goes in before its children, so "first" in the helpers above means
     * first in that order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
