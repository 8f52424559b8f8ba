package pt.rocket.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import pt.rocket.framework.service.RemoteService;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.activities.SplashScreenActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.utils.ServiceSingleton;
import pt.rocket.view.utils.ScreenManager;
import stubserver.StubServer;

/**
 * Does the host's part of a start, as Android would: connects the app's own RemoteService (Robolectric
 * doesn't bind it by itself), launches SplashScreenActivity, hands each started activity on, lets the
 * main looper and the network threads run, and shows a person's taps. Prints each screen reached and
 * saves a picture of it under target/screens/.
 */
public class AppDriver {
    public static final int PORT = 8080;
    private static int sShot = 0;

    public StubServer server;
    public Activity activity;

    public AppDriver startServer() throws Exception {
        server = StubServer.start(PORT);
        return this;
    }

    public void stop() {
        if (server != null) server.stop();
    }

    /** Launches the app from its launcher activity and follows it to MainFragmentActivity. */
    public MainFragmentActivity launch() {
        return launch(null);
    }

    /** The same, with the intent the launcher activity gets (e.g. a push payload). */
    public MainFragmentActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, RemoteService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, new RemoteService().onBind(null));
        ShadowLooper.idleMainLooper();
        if (ServiceSingleton.getInstance().getService() == null) {
            // The app bound it in onCreate, before this binder was registered: connect it now.
            CustomApplication.INSTANCE.mConnection.onServiceConnected(service, new RemoteService().onBind(null));
        }
        activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        screen();
        follow();
        return main();
    }

    /** First run: launches, chooses the country at the given row and waits for the home page. */
    public MainFragmentActivity launchToHome(int countryRow) {
        launch();
        waitFor("CHOOSE_COUNTRY");
        android.widget.ListView list = (android.widget.ListView) view(R.id.choose_country_list_view);
        list.performItemClick(list.getChildAt(countryRow), countryRow, list.getItemIdAtPosition(countryRow));
        click(R.id.choose_country_fragment_save_button);
        waitFor("HOME");
        return main();
    }

    public MainFragmentActivity main() {
        return activity instanceof MainFragmentActivity ? (MainFragmentActivity) activity : null;
    }

    /** Waits for the activity the current one launches, and starts it. */
    public boolean follow() {
        for (int i = 0; i < 150; i++) {
            idle();
            if (handOn()) return true;
            if (activity.isFinishing()) return false;
        }
        return false;
    }

    /** Starts the activity the current one launched, if any, as Android would. */
    public boolean handOn() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return false;
        Class<? extends Activity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) activity.finish();
        activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        screen();
        return true;
    }

    /** Lets the main looper run while the network threads answer. */
    public void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(60);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
    }

    public boolean until(Callable<Boolean> condition) {
        for (int i = 0; i < 150; i++) {
            idle();
            handOn();
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
            } catch (Exception ignored) {
                // not there yet
            }
        }
        return false;
    }

    /** Waits until the screen with the given FragmentType tag is on top, and records it. */
    public BaseFragment waitFor(final String tag) {
        boolean reached = until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BaseFragment top = top();
                return top != null && tag.equals(top.getTag()) && top.getView() != null;
            }
        });
        if (!reached) throw new AssertionError("screen " + tag + " not reached; on " + describe());
        idle();
        screen();
        return top();
    }

    public BaseFragment top() {
        if (!(activity instanceof BaseActivity)) return null;
        Fragment shown = ((BaseActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (shown instanceof BaseFragment && shown.getTag() != null) return (BaseFragment) shown;
        BaseFragment current = ScreenManager.getCurrentFragment((BaseActivity) activity);
        if (current != null) return current;
        List<Fragment> fragments = ((BaseActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment && fragments.get(i).getTag() != null) {
                return (BaseFragment) fragments.get(i);
            }
        }
        return null;
    }

    public View view(int id) {
        BaseFragment top = top();
        View found = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        return found != null ? found : activity.findViewById(id);
    }

    public void click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        v.performClick();
        idle();
    }

    /** Opens the left navigation drawer, as a swipe or the toolbar's menu button would. */
    public void openDrawer() {
        ((BaseActivity) activity).openDrawer(android.view.Gravity.START);
        idle();
        screen();
    }

    /** Taps the shown view with this text (or its clickable parent), as a person would. */
    public void clickText(String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" on " + describe());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A photo picked from a gallery app on the device: taps the photo sheet's option at this row, then
     * acts as the gallery the screen started, handing the file back as Android does (pause, result, resume).
     */
    public void pickFromGallery(int sheetRow, File picked) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.pictures";
        gallery.activityInfo.name = "com.example.pictures.App";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        sheet.performItemClick(sheet.getAdapter().getView(sheetRow, null, sheet), sheetRow, sheet.getItemIdAtPosition(sheetRow));
        idle();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !Intent.ACTION_PICK.equals(started.intent.getAction()));
        if (started == null) throw new AssertionError("no gallery started on " + describe());
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.callActivityOnResume(activity);
        idle();
    }

    public String describe() {
        BaseFragment top = top();
        CharSequence title = activity instanceof BaseActivity ? ((BaseActivity) activity).getActionBarTitle() : activity.getTitle();
        return activity.getClass().getSimpleName() + " / " + (top == null ? "-" : top.getClass().getSimpleName() + " (" + top.getTag() + ")")
                + " / " + title;
    }

    /** Prints the screen and saves its picture. */
    public void screen() {
        String name = String.format("%02d-%s", ++sShot, describe().replaceAll("[^A-Za-z0-9_]+", "_"));
        System.out.println("SCREEN " + describe());
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("no picture: " + e);
        }
    }
}
