package pt.rocket.view.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.AppDriver;

/** A person's taps and looks on the browse screens, on top of AppDriver. */
class BrowseDriver {
    final AppDriver app = new AppDriver();

    interface Match {
        boolean is(View v);
    }

    /** Lets time pass on the main looper (posted delays run) while the network threads answer. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
            app.idle();
            frame();
        }
    }

    private android.graphics.Bitmap mFrame;

    /** Draws the window once, as the screen does every frame (scrolling animations, e.g. a drawer sliding in, move on while drawn). */
    void frame() {
        View r = root();
        if (r.getWidth() == 0 || r.getHeight() == 0) return;
        if (mFrame == null || mFrame.getWidth() != r.getWidth() || mFrame.getHeight() != r.getHeight()) {
            mFrame = android.graphics.Bitmap.createBitmap(r.getWidth(), r.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        }
        r.draw(new android.graphics.Canvas(mFrame));
    }

    /** The system back key. */
    void back() {
        app.main().onBackPressed();
        settle();
    }

    View root() {
        return app.activity.getWindow().getDecorView();
    }

    /** The windows on screen, topmost first: shown dialogs and sheets, then the activity. */
    List<View> roots() {
        List<View> out = new ArrayList<>();
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View decor = dialogs.get(i).getWindow().getDecorView();
            if (dialogs.get(i).isShowing() && !out.contains(decor)) out.add(decor);
        }
        out.add(root());
        return out;
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        if (root == null || root.getVisibility() != View.VISIBLE) return out;
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    View find(View root, Match m) {
        for (View v : all(root)) if (m.is(v)) return v;
        return null;
    }

    /** The shown text views whose text contains the given text. */
    List<TextView> texts(final String part) {
        List<TextView> out = new ArrayList<>();
        for (View r : roots()) for (View v : all(r)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) out.add((TextView) v);
        }
        return out;
    }

    boolean shows(String part) {
        return !texts(part).isEmpty();
    }

    /** Asserts that each text is on screen. */
    void see(String... parts) {
        for (String part : parts) {
            if (!shows(part)) throw new AssertionError("\"" + part + "\" not on " + app.describe() + ": " + summary());
        }
    }

    /** Taps the shown view whose text contains the given text (or its clickable parent). */
    void tap(String part) {
        List<TextView> found = texts(part);
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + part + "\" on " + app.describe());
        tapView(found.get(0));
    }

    /** Taps the view as a finger would: its clickable parent, or its row when it sits in a list. */
    /** Taps the shown view with this id (the activity may hold hidden copies, e.g. in the toolbar). */
    void click(int id) {
        View v = null;
        for (View r : roots()) if (v == null) v = find(r, x -> x.getId() == id && x.isShown());
        if (v == null) throw new AssertionError("no shown view " + app.activity.getResources().getResourceEntryName(id) + " on " + app.describe());
        v.performClick();
        settle();
    }

    /** Taps the view with this id that sits next to the text (in the nearest parent of a view showing it that holds one). */
    void tapNear(String text, int id) {
        List<TextView> found = texts(text);
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + text + "\" on " + app.describe());
        for (TextView t : found) {
            for (View v = t; v.getParent() instanceof View; v = (View) v.getParent()) {
                View b = v.findViewById(id);
                if (b != null && b.isShown()) {
                    tapView(b);
                    return;
                }
            }
        }
        throw new AssertionError("nothing to tap near \"" + text + "\"");
    }

    /** Taps an entry of the toolbar menu (or of one of its submenus). */
    void menu(int itemId) {
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) app.activity.findViewById(pt.rocket.view.R.id.toolbar);
        if (!bar.getMenu().performIdentifierAction(itemId, 0)) throw new AssertionError("menu entry not handled on " + app.describe());
        settle();
    }

    /** Fills the login screen and taps the login button. */
    void login(String email, String password) {
        app.waitFor("LOGIN");
        ((android.widget.EditText) app.view(pt.rocket.view.R.id.login_username)).setText(email);
        ((android.widget.EditText) app.view(pt.rocket.view.R.id.login_password)).setText(password);
        click(pt.rocket.view.R.id.login_loginbutton);
    }

    /** Types into the shown edit field with this id. */
    void type(int id, String text) {
        ((android.widget.EditText) app.view(id)).setText(text);
        settle();
    }

    /** Taps the view showing this text inside the view with the given id. */
    void tapIn(int containerId, String text) {
        View in = app.view(containerId);
        View v = in == null ? null : find(in, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + app.activity.getResources().getResourceEntryName(containerId) + " on " + app.describe());
        tapView(v);
    }

    void tapView(View v) {
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        settle();
    }

    /** Taps the row at the adapter position of a list shown by a RecyclerView. */
    void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 800), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + Math.max(list.getHeight(), 800));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position + " on " + app.describe());
        holder.itemView.performClick();
        app.idle();
    }

    /** Swipes the home teaser carousel until the teaser with this name shows, and taps it. */
    void tapTeaser(String name) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) app.view(pt.rocket.view.R.id.viewpager_teasers);
        for (int i = 0; i < 8; i++) {
            View page = find(pager, v -> v.getTag() instanceof pt.rocket.view.objects.Teaser
                    && name.equals(((pt.rocket.view.objects.Teaser) v.getTag()).getTeaserName()) && v.getLeft() == pager.getScrollX());
            if (page != null) {
                page.performClick();
                app.idle();
                return;
            }
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            app.idle();
        }
        throw new AssertionError("no teaser " + name);
    }

    /** Opens the left drawer and taps the row with this label. */
    void drawer(String label) {
        app.openDrawer();
        tap(label);
        settle();
    }

    /** Types into the toolbar search box, and presses the keyboard's search key when submit is set. */
    void search(String text, boolean submit) {
        pt.rocket.view.components.CustomSearchView box = (pt.rocket.view.components.CustomSearchView) find(root(),
                v -> v instanceof pt.rocket.view.components.CustomSearchView && v.isShown());
        if (box == null) throw new AssertionError("no search box on " + app.describe());
        box.getSearchAutoCompleteView().setText(text);
        settle();
        if (submit) {
            box.getSearchAutoCompleteView().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            settle();
        }
    }

    /** The text of the catalog's product count row, e.g. "2 items". */
    String count() {
        return ((TextView) app.view(pt.rocket.view.R.id.products_count)).getText().toString();
    }

    /** Drags the thumb of a range bar from one end (0 minimum, 1 maximum) to the place of the given value. */
    void drag(pt.rocket.view.components.RangeSeekBar<?> bar, int thumb, double value, double max) {
        float r = 10 * bar.getResources().getDisplayMetrics().density;
        float y = bar.getHeight() / 2f;
        float from = thumb == 0 ? r : bar.getWidth() - r;
        float to = (float) (r + value / max * (bar.getWidth() - 2 * r));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, to, y, 0));
        settle();
    }

    /** The shown texts, in one line. */
    String summary() {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts("")) if (t.getText().length() > 0) b.append(t.getText()).append(" | ");
        return b.toString();
    }
}
