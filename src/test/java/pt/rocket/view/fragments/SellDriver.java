package pt.rocket.view.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.AppDriver;
import pt.rocket.view.R;
import pt.rocket.view.activities.crop.CropActivity;

/**
 * A person's taps for the selling screens (drawer rows, the login form, list rows, the photo grid) and the
 * host's part for pictures: a camera and a gallery app that hand back a PNG the run writes, and the
 * CropActivity run as Android would run it.
 */
class SellDriver {
    final AppDriver app = new AppDriver();

    SellDriver() {
        // spinners report a selection as Android does (once changed, after layout), not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    void stop() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        app.stop();
    }

    /** Opens the left drawer and taps the row with the given label. */
    void drawer(int label) {
        app.main().openDrawer(android.support.v4.view.GravityCompat.START);
        app.idle();
        String text = app.activity.getString(label);
        for (View v : all(app.activity.findViewById(R.id.drawer_fragment))) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                ((View) v.getParent()).performClick();
                app.idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** Fills the login screen and taps the login button. */
    void login(String email, String password) {
        app.waitFor("LOGIN");
        ((EditText) app.view(R.id.login_username)).setText(email);
        ((EditText) app.view(R.id.login_password)).setText(password);
        app.click(R.id.login_loginbutton);
    }

    /** From the start: home, the drawer's Sell row, the login as Ana, the wizard with its tip closed. */
    BaseFragment openWizardAsAna() {
        app.launchToHome(0);
        drawer(R.string.STRING_NAV_SELL_ITEM_LABEL);
        login("ana@example.com", "secret1");
        app.waitFor("CREATE_PRODUCT");
        later(1200);
        dialog().findViewById(R.id.tips_got_it).performClick();
        later(300);
        return app.top();
    }

    /** Category row, then the leaf row, then the product type when the sheet offers several. */
    void chooseCategory(String parent, String leaf, String type) {
        app.click(R.id.product_category_details);
        app.waitFor("CREATE_PRODUCT_CATEGORIES");
        tapRow(app.top().getView(), parent);
        tapRow(app.top().getView(), leaf);
        later(300);
        if (type != null) tapRow(dialog(), type);
        app.waitFor("CREATE_PRODUCT");
        later(500);
    }

    /** The system back key; returns the screen then on top of the back stack. */
    BaseFragment back() {
        app.main().onBackPressed();
        later(300);
        return app.main().getActiveFragment();
    }

    /** The last message the activity showed under the toolbar. */
    String message() {
        return ((TextView) app.activity.findViewById(R.id.information_text)).getText().toString();
    }

    /** A row of the stub server's state (e.g. the listing stored for a name). */
    @SuppressWarnings("unchecked")
    JsonObject serverRow(String table, String field, String value) {
        try {
            java.lang.reflect.Method rows = app.server.getClass().getDeclaredMethod("rows", String.class);
            rows.setAccessible(true);
            for (JsonObject row : (List<JsonObject>) rows.invoke(app.server, table)) {
                if (row.has(field) && value.equals(row.get(field).getAsString())) return row;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the given time pass on the main looper (delayed posts run), with the network answering. */
    void later(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            app.idle();
        }
    }

    /** The window of the dialog on top (alert, bottom sheet). */
    View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog");
        return d.getWindow().getDecorView();
    }

    /** The first view under root showing exactly this text. */
    static TextView text(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    static boolean has(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        }
        return false;
    }

    /** Taps the row of the (expandable) list that shows the text. */
    void tapRow(View root, String text) {
        for (View v : all(root)) {
            if (!(v instanceof AdapterView) || !v.isShown()) continue;
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (has(row, text)) {
                    View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                    list.performItemClick(shown != null ? shown : row, i, list.getItemIdAtPosition(i));
                    app.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A camera and a gallery app on the device, as Android would offer them. */
    void installPictureApps() {
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.pictures";
            info.activityInfo.name = "com.example.pictures.App";
            Intent intent = new Intent(action);
            if (Intent.ACTION_PICK.equals(action)) intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    /** A plain square picture of the given size, written as PNG. */
    static void writePng(String path, int size, int color) throws Exception {
        writePng(path, size, size, color);
    }

    static void writePng(String path, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The next activity the app started for a result, leaving out permission requests; null when none. */
    ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(app.activity).getNextStartedActivityForResult();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        return started;
    }

    /** Whether the last activity the app started for a result is the CropActivity. */
    boolean cropStarted() {
        ShadowActivity.IntentForResult last = shadowOf(app.activity).peekNextStartedActivityForResult();
        return last != null && last.intent.getComponent() != null && CropActivity.class.getName().equals(last.intent.getComponent().getClassName());
    }

    /** Acts as the camera app the wizard started: writes a blue picture to its output and answers OK. */
    void camera(int size) throws Exception {
        camera(size, size);
    }

    void camera(int width, int height) throws Exception {
        ShadowActivity.IntentForResult started = nextStarted();
        if (started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) throw new AssertionError("no camera started: " + started);
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(out.getPath(), width, height, Color.BLUE);
        handBack(started.intent, Activity.RESULT_OK, null);
    }

    /** Acts as the gallery app: hands back the picture file the user picked. */
    void gallery(String path) {
        ShadowActivity.IntentForResult started = nextStarted();
        if (started == null || !Intent.ACTION_PICK.equals(started.intent.getAction())) throw new AssertionError("no gallery started: " + started);
        handBack(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
    }

    /** Runs the CropActivity the wizard started, taps OK there and hands its result back. */
    void crop() {
        ShadowActivity.IntentForResult started = nextStarted();
        if (started == null || !CropActivity.class.getName().equals(started.intent.getComponent().getClassName())) throw new AssertionError("no crop started: " + started);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started.intent).setup().get();
        TextView ok = text(crop.getWindow().getDecorView(), crop.getString(R.string.STRING_OK));
        ok.performClick();
        if (!crop.isFinishing()) throw new AssertionError("crop still open");
        shadowOf(app.activity).getNextStartedActivity(); // handed on here, not by AppDriver
        handBack(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Hands the other app's result back as Android does: the activity, paused while that app ran, gets it and resumes. */
    private void handBack(Intent started, int resultCode, Intent data) {
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(app.activity);
        shadowOf(app.activity).receiveResult(started, resultCode, data);
        host.callActivityOnResume(app.activity);
        later(1000);
    }

    /** The activity rebuilt as Android does on a rotation: paused, its state saved, stopped, destroyed, made anew from that state. */
    void recreate() {
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        android.os.Bundle state = new android.os.Bundle();
        Activity old = app.activity;
        host.callActivityOnPause(old);
        host.callActivityOnSaveInstanceState(old, state);
        host.callActivityOnStop(old);
        host.callActivityOnDestroy(old);
        app.activity = Robolectric.buildActivity(old.getClass(), old.getIntent()).setup(state).get();
        later(1500);
    }

    /** A finger tap on a slot of the photo grid. */
    void tapSlot(View grid, int slot) {
        float cell = grid.getWidth() / 4f, x = cell * slot + cell / 2, y = grid.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    /** A long press on one slot, dragged and dropped on another. */
    void dragSlot(View grid, int from, int to) {
        float cell = grid.getWidth() / 4f, y = grid.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell * from + cell / 2, y, 0));
        later(700);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, cell * to + cell / 2, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, cell * to + cell / 2, y, 0));
        app.idle();
    }

    void type(int id, String text) {
        ((EditText) app.view(id)).setText(text);
        app.idle();
    }

    /** The text field under root whose hint is the given text. */
    static EditText field(View root, String hint) {
        for (View v : all(root)) {
            if (v instanceof EditText && v.isShown() && ((EditText) v).getHint() != null && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        }
        throw new AssertionError("no field " + hint);
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        if (root == null) return out;
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
