package pt.rocket.view.fragments;

import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import pt.rocket.framework.service.RemoteService;
import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.app.CustomApplication;

/** A person's steps shared by the account tests: typing, reading the message bar, reaching settings and login. */
class AccountSteps {
    final AppDriver app;

    AccountSteps(AppDriver app) {
        this.app = app;
    }

    /**
     * Delivers the app's RemoteService connection as Android would. Robolectric answers the bind made
     * while the application is created (before AppDriver registers the service) with a null binder,
     * so without this a later CustomApplication.init (country change, next start) waits forever.
     */
    void connectService() {
        CustomApplication.INSTANCE.mConnection.onServiceConnected(
                new ComponentName(CustomApplication.INSTANCE, RemoteService.class), new RemoteService().onBind(null));
    }

    /** Lets time pass, so what the app posted with a delay runs (AppDriver.idle doesn't move the clock). */
    void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        app.idle();
    }

    void type(int id, String text) {
        ((EditText) app.view(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** The text of the information bar the app shows results and errors in. */
    String message() {
        return ((TextView) app.activity.findViewById(R.id.information_text)).getText().toString();
    }

    void openSettings() {
        app.openDrawer();
        app.clickText("Settings");
        app.waitFor("SETTINGS");
    }

    /** On the login screen: types the e-mail and password and taps Login. */
    void login(String email, String password) {
        type(R.id.login_username, email);
        type(R.id.login_password, password);
        app.click(R.id.login_loginbutton);
    }

    /** Opens a settings section; a logged-out person logs in first and lands on the section. */
    void openSettingsSection(int sectionId, String tag, String email, String password) {
        openSettings();
        app.click(sectionId);
        if (email != null) {
            app.waitFor("LOGIN");
            login(email, password);
        }
        app.waitFor(tag);
    }

    /**
     * The screen in the main container. AppDriver.top() trusts ScreenManager's last shown type, which a
     * back press or pop doesn't update, so after going back this is the one to ask.
     */
    BaseFragment shown() {
        return (BaseFragment) ((BaseActivity) app.activity).getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    void waitShown(final String tag) {
        if (!app.until(() -> shown() != null && tag.equals(shown().getTag()) && shown().isResumed())) {
            throw new AssertionError("screen " + tag + " not shown; on " + (shown() == null ? "-" : shown().getTag()));
        }
        app.screen();
    }

    void clickRow(ListView list, int row) {
        app.idle();
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(child, row, list.getItemIdAtPosition(row));
        app.idle();
    }
}
