package pt.rocket.view.fragments;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;

/** A person's steps on the social screens: drawer rows, the login form, list rows, toolbar items, texts on screen. */
class SocialDriver {
    final AppDriver app = new AppDriver();

    String text(int res) {
        return app.activity.getString(res);
    }

    /** From the start: home, the drawer row, the login screen filled in, then the row's screen. */
    BaseFragment openAs(String email, String password, int drawerLabel, String tag) {
        app.launchToHome(0);
        drawer(drawerLabel);
        app.waitFor("LOGIN");
        type(R.id.login_username, email);
        type(R.id.login_password, password);
        app.click(R.id.login_loginbutton);
        return waitForType(tag);
    }

    BaseFragment openAsAna(int drawerLabel, String tag) {
        return openAs("ana@example.com", "secret1", drawerLabel, tag);
    }

    /**
     * Opens the left drawer and taps a row. Robolectric only moves a drawer when a frame is drawn
     * (app.screen()), so a slide still under way is finished first and the new one is made at once,
     * as a finished swipe.
     */
    void drawer(int label) {
        later(500);
        app.screen();
        View drawer = (View) app.activity.findViewById(R.id.drawer_fragment).getParent();
        ((android.support.v4.widget.DrawerLayout) drawer.getParent()).openDrawer(drawer, false);
        later(300);
        app.screen();
        app.clickText(app.activity.getString(label, app.activity.getString(R.string.shopname)));
    }

    /** Waits for a screen of this FragmentType (whatever its tag) and records it. */
    BaseFragment waitForType(final String type) {
        if (!app.until(() -> app.top() != null && app.top().getView() != null && type.equals(app.top().getFragmentType().name()))) {
            throw new AssertionError("screen " + type + " not reached; on " + app.describe());
        }
        app.screen();
        return app.top();
    }

    /** The view of the pager page shown inside the top screen (its child fragment the user sees). */
    View page() {
        for (android.support.v4.app.Fragment f : app.top().getChildFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page shown on " + app.describe());
    }

    void type(int id, String value) {
        ((EditText) app.view(id)).setText(value);
        app.idle();
    }

    /** Taps a toolbar item (shown or in the overflow menu). */
    void menu(int id) {
        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        app.idle();
    }

    /** Lets the given time pass on the app's clock (delayed posts, animations). */
    void later(long ms) {
        for (long t = 0; t < ms; t += 100) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            app.idle();
        }
    }

    /** Taps the view with this id anywhere in the window (e.g. an action mode item). */
    void tap(int id) {
        View v = app.activity.getWindow().getDecorView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + app.activity.getResources().getResourceEntryName(id));
        v.performClick();
        app.idle();
    }

    void back() {
        app.activity.onBackPressed();
        app.idle();
    }

    void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.idle();
    }

    /** The count shown on the drawer row with this label, or "" when none is shown. */
    String badge(int label) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) app.activity.findViewById(R.id.drawer_fragment)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (text(label).contentEquals(((TextView) row.getChildAt(0)).getText())) {
                TextView badge = (TextView) row.getChildAt(1);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer row " + text(label));
    }

    /** All rows of a table of the stub server's state. */
    com.google.gson.JsonArray allRows(String table) {
        try {
            java.lang.reflect.Method all = stubserver.StubServer.class.getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            return (com.google.gson.JsonArray) all.invoke(app.server, table);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first row of a table of the stub server's state whose field has this value, or null. */
    com.google.gson.JsonObject row(String table, String field, String value) {
        for (com.google.gson.JsonElement e : allRows(table)) {
            com.google.gson.JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && value.equals(v.getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The message bar's text (BaseActivity.displayInformationMessage). */
    String message() {
        return ((TextView) app.activity.findViewById(R.id.information_text)).getText().toString();
    }

    /** Texts of the shown TextViews under the view. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root == null || !root.isShown()) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The view and all views under it. */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    List<String> screenTexts() {
        return texts(app.top().getView());
    }
}
