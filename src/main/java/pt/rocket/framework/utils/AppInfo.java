/*
 * Records which build of the app is running, so crash and error reports can tell versions apart.
 */
package pt.rocket.framework.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

import de.akquinet.android.androlog.Log;

import pt.rocket.view.app.CustomApplication;

public class AppInfo {

    private static final String TAG = AppInfo.class.getSimpleName();

    /**
     * Called at the start of every initialisation; a missing package info is only logged.
     */
    public static void init(CustomApplication application) {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            Crashlytics.setString("app_version_name", info.versionName);
            Crashlytics.setString("app_version_code", String.valueOf(info.versionCode));
            Log.d(TAG, "App " + info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No package info", e);
        }
    }
}
