package pt.rocket.view.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import stubserver.StubServer;

/** A person's steps shared by the cart, checkout and wishlist tests, and a look at the stub server's state. */
class CartSteps {
    static final String EMAIL = "ana@example.com";
    static final String PASSWORD = "secret1";

    final AppDriver app;

    CartSteps(AppDriver app) {
        this.app = app;
    }

    /** Lets time pass, so delayed work runs (a product page loads its details 1.6 s after it shows). */
    void wait(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 5; i++) app.idle();
    }

    /** Waits for a screen whose tag starts with the FragmentType name (some screens add an id to it). */
    BaseFragment waitForScreen(final String type) {
        if (!app.until(() -> app.top() != null && app.top().getTag().startsWith(type) && app.top().getView() != null)) {
            throw new AssertionError("screen " + type + " not reached; on " + app.describe());
        }
        wait(300);
        app.screen();
        return app.top();
    }

    /** Waits until some shown view has this text, and taps it. */
    void tapText(final String text) {
        app.until(() -> {
            wait(50);
            return find(app.activity.getWindow().getDecorView(), text) != null;
        });
        app.clickText(text);
        wait(300);
    }

    /** Opens the navigation drawer and lets it slide in (it moves as it is drawn). */
    void openDrawer() {
        app.openDrawer();
        final View root = app.activity.getWindow().getDecorView();
        final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        app.until(() -> {
            wait(100);
            root.draw(canvas);
            return app.activity.findViewById(R.id.navigation_frame).isShown();
        });
    }

    /** Home: taps a product of the home boxes; the product pager opens on it and loads its page. */
    void openFromHome(String name) {
        tapText(name);
        app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        wait(2000);
    }

    /** Swipes the product pager to the given page and lets it load. */
    void swipeTo(int page) {
        ((ViewPager) app.view(R.id.product_detail_view_pager_layout_viewpager)).setCurrentItem(page);
        wait(2000);
    }

    /** The view with this id on the pager page that shows the named product. */
    View onPage(String name, int id) {
        View v = find(app.activity.getWindow().getDecorView(), name);
        if (v == null) throw new AssertionError("no page of " + name + " on " + app.describe());
        while (!(v.getParent() instanceof ViewPager)) v = (View) v.getParent();
        return v.findViewById(id);
    }

    void addToCart(String name) {
        onPage(name, R.id.add_to_cart_button_sticky).performClick();
        wait(500);
    }

    void openCart() {
        app.click(R.id.action_cart);
        app.waitFor("CART");
        wait(300);
    }

    /** Home, "New in": puts Cast Iron Skillet (cleohome) and Canvas Tote Bag (benstore) in the cart and opens it. */
    void cartWithTwoProducts() {
        openFromHome("Cast Iron Skillet");
        addToCart("Cast Iron Skillet");
        swipeTo(3);
        addToCart("Canvas Tote Bag");
        openCart();
    }

    /** From the cart: Checkout, log in on the login screen the app opens, and reach checkout step one. */
    void checkoutAndLogIn() {
        app.click(R.id.proceed_checkout);
        login(EMAIL, PASSWORD);
        app.waitFor("CHECKOUT_STEP_ONE");
        wait(1000);
    }

    /** From the start to checkout step two with the two products, shipped to Ana's address. */
    void toPayment() {
        app.launchToHome(0);
        cartWithTwoProducts();
        checkoutAndLogIn();
        app.click(R.id.proceed_payment);
        app.waitFor("CHECKOUT_STEP_TWO");
        wait(300);
    }

    /** On the login screen: types the e-mail and password and taps Login. */
    void login(String email, String password) {
        app.waitFor("LOGIN");
        type(R.id.login_username, email);
        type(R.id.login_password, password);
        app.click(R.id.login_loginbutton);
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

    /** The row of a list showing this text; scrolls the given RecyclerView until it shows. */
    View row(int listId, String text) {
        RecyclerView list = (RecyclerView) app.view(listId);
        for (int i = 0; find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.idle();
        }
        return row(text);
    }

    /** The row of a list (RecyclerView or ListView) showing this text. */
    View row(String text) {
        View v = find(app.activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no row shows \"" + text + "\" on " + app.describe());
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the row of a ListView showing this text. */
    void tapRow(String text) {
        View row = row(text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        wait(300);
    }

    /** Touches a spinner and picks the entry at this position, as a person would. */
    void pick(Spinner spinner, int position) {
        long now = android.os.SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        wait(300);
    }

    /** Taps the view with this id in the dialog that is showing. */
    void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
        wait(300);
    }

    /** The window of the app's dialog that is showing last. */
    View dialog() {
        java.util.List<Fragment> fragments = app.main().getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog on " + app.describe());
    }

    /** Taps the entry with this text in the popup menu that is showing. */
    void tapMenu(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), text);
        if (item == null) throw new AssertionError("no menu entry " + text);
        while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        wait(300);
    }

    /** The stub server's record in a table whose field has this value (e.g. products by sku). */
    JsonObject record(String table, String field, String value) {
        try {
            Method first = StubServer.class.getDeclaredMethod("first", String.class, String.class, String.class);
            first.setAccessible(true);
            return (JsonObject) first.invoke(app.server, table, field, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stub server's records in a table whose field has this value (e.g. orders by buyer). */
    @SuppressWarnings("unchecked")
    java.util.List<JsonObject> records(String table, String field, String value) {
        try {
            Method where = StubServer.class.getDeclaredMethod("where", String.class, String.class, String.class);
            where.setAccessible(true);
            return (java.util.List<JsonObject>) where.invoke(app.server, table, field, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a product's stock on the stub server, as another buyer or the seller would. */
    void setStock(String sku, int stock) {
        record("products", "sku", sku).getAsJsonArray("simples").get(0).getAsJsonObject().addProperty("stock", stock);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
