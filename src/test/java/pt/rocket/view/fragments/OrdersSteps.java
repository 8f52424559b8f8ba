package pt.rocket.view.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.activities.MainFragmentActivity;
import stubserver.StubServer;

/**
 * A person's steps for the orders tests: drawer rows, the login screen, taps on what the screen on
 * top (or a dialog over it) shows; and a look at the stub server's orders.
 */
class OrdersSteps {
    static final String ANA = "ana@example.com", BEN = "ben@example.com", CLEO = "cleo@example.com";
    final AppDriver app = new AppDriver();

    /** Starts the stub server and the app, and reaches HOME in Westmark. */
    void start() throws Exception {
        // spinners report a selection as Android does (once, on a change), not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app.startServer();
        app.launchToHome(0);
    }

    void stop() {
        app.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens the left drawer and taps the row with the given label. */
    void drawer(String label) {
        MainFragmentActivity main = app.main();
        main.openDrawer(GravityCompat.START);
        app.idle();
        Fragment nav = main.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        clickable(find(nav.getView(), label)).performClick();
        app.idle();
    }

    /** From HOME: the drawer row, the login screen (password by e-mail), then the row's screen. */
    BaseFragment open(String row, String tag, String email) {
        drawer(row);
        await("LOGIN");
        ((EditText) view(R.id.login_username)).setText(email);
        ((EditText) view(R.id.login_password)).setText(email.equals(ANA) ? "secret1" : email.equals(BEN) ? "secret2" : "secret3");
        view(R.id.login_loginbutton).performClick();
        BaseFragment shown = await(tag);
        // the device has no Google Play services: the sign-in client says so once, the person taps OK
        if (shows("Marketplace won't run without Google Play services")) tap("OK");
        return shown;
    }

    /** Taps what shows the text (a button, a list row); a disabled control takes no tap. */
    boolean tap(String text) {
        View v = find(root(), text, true);
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + app.describe());
        boolean enabled = tapView(v);
        app.idle();
        return enabled;
    }

    static boolean tapView(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                return list.performItemClick(c, position, list.getItemIdAtPosition(position));
            }
            if (c.hasOnClickListeners()) {
                if (!c.isEnabled()) return false;
                c.performClick();
                return true;
            }
        }
        throw new AssertionError("nothing to tap at " + v);
    }

    /** The screen in the app's content area. */
    BaseFragment shown() {
        Fragment f = app.main().getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return f instanceof BaseFragment ? (BaseFragment) f : null;
    }

    /** Waits for the screen with this FragmentType tag in the content area, and records it. */
    BaseFragment await(final String tag) {
        boolean reached = app.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BaseFragment f = shown();
                // a screen shown with a unique id has it after its type in the tag
                return f != null && f.getTag() != null && f.getTag().matches(tag + "[0-9a-f]*") && f.getView() != null;
            }
        });
        if (!reached) throw new AssertionError("screen " + tag + " not reached; on " + tag());
        shot();
        return shown();
    }

    /** The tag of the screen shown. */
    String tag() {
        return shown() == null ? null : shown().getTag();
    }

    View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** Records a picture of the screen as it is now. */
    void shot() {
        app.idle();
        app.screen();
    }

    void back() {
        app.main().onBackPressed();
        app.idle();
    }

    /** The view tree the person sees: an open dialog, else the screen on top. */
    View root() {
        for (Fragment f : app.main().getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return shown().getView();
    }

    /** The first shown view whose text starts with the given text. */
    static View find(View v, String text) {
        return find(v, text, false);
    }

    /** The first shown view whose text is (exact) or starts with the given text. */
    static View find(View v, String text, boolean exact) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View clickable(View v) {
        View c = v;
        while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
        return c != null ? c : v;
    }

    boolean shows(String text) {
        return find(root(), text) != null;
    }

    /** Waits until the text is shown. */
    boolean waitText(final String text) {
        return app.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(text);
            }
        });
    }

    /** All texts shown, joined by " | ". */
    String texts() {
        StringBuilder b = new StringBuilder();
        texts(root(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    /** The count shown on the dashboard button with this label. */
    String counter(String label) {
        View button = (View) find(root(), label).getParent();
        for (int id : new int[]{R.id.my_dashboard_counter, R.id.my_orders_counter1, R.id.my_orders_counter2}) {
            TextView c = (TextView) button.findViewById(id);
            if (c != null) return c.getText().toString();
        }
        return null;
    }

    /** The count shown on the drawer row with this label, or "" when none is shown. */
    String badge(String label) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) app.activity.findViewById(R.id.drawer_fragment)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (label.contentEquals(((TextView) row.getChildAt(0)).getText())) {
                TextView badge = (TextView) row.getChildAt(1);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    /** The text of the app's information banner. */
    String banner() {
        return ((TextView) app.activity.findViewById(R.id.information_text)).getText().toString();
    }

    /** A list on the screen on top, laid out in full so all its rows are there to see. */
    RecyclerView list(int id) {
        RecyclerView list = (RecyclerView) view(id);
        int width = Math.max(list.getWidth(), 320);
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + 8000);
        return list;
    }

    /** The shown text field with this hint (null if none). */
    EditText field(String hint) {
        return field(root(), hint);
    }

    private static EditText field(View v, String hint) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = field(((ViewGroup) v).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of a list (laid out in full) that shows the text. */
    View row(int listId, String text) {
        RecyclerView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row with \"" + text + "\" on " + app.describe());
    }

    /** On a dashboard: the group's list, then the detail of the order with this number. */
    void openOrder(String group, String number) {
        tap(group);
        await("MY_ORDERS_LIST");
        tapIn(row(R.id.my_orders_list, "Order " + number), "See order");
        await("MY_ORDERS_DETAIL");
    }

    /** Taps what shows the text inside the given part of the screen. */
    boolean tapIn(View scope, String text) {
        View v = find(scope, text, true);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + scope);
        boolean enabled = tapView(v);
        app.idle();
        return enabled;
    }

    /** The stub server's record of an order. */
    JsonObject order(String nr) {
        try {
            Method first = StubServer.class.getDeclaredMethod("first", String.class, String.class, String.class);
            first.setAccessible(true);
            return (JsonObject) first.invoke(app.server, "orders", "order_nr", nr);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String orderField(String nr, String field) {
        JsonObject o = order(nr);
        return o.has(field) ? o.get(field).getAsString() : null;
    }
}
