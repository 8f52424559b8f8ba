package pt.rocket.view.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.akquinet.android.androlog.Log;
import pt.rocket.framework.responses.VersionInfo;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.Version;

/**
 * Compares the installed app version with the versions the server announces for this package
 * (the "version" entry of the API info, kept in CustomApplication.getVersionInfo()): below
 * min_version an update is required, below cur_version one is available.
 */
public class CheckVersion {

    private static final String TAG = CheckVersion.class.getSimpleName();

    private static final String STORE_APP_URL = "market://details?id=";

    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    private static ApplicationVersion sCurrentVersion;

    private static boolean sUpdateRequired;

    /**
     * The dialog is offered once per process; the required-update one cannot be dismissed, so it
     * stays up.
     */
    private static boolean sDialogShown;

    /**
     * Receives the result of getStoreVersion. Both bundles hold the installed version under
     * "app_version" and whether a newer one exists under "newer_version".
     */
    public static abstract class StoreResponse {
        public abstract void success(Bundle bundle);

        public abstract void fail(Bundle bundle);
    }

    /**
     * Reads the installed version of this app.
     */
    public static void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sCurrentVersion = new ApplicationVersion(info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found: " + e.getMessage());
            sCurrentVersion = new ApplicationVersion("", 0);
        }
    }

    /**
     * Compares the installed version name of a package with a version such as "3.1", number by
     * number, a missing number counting as 0 ("3.1" equals "3.1.0"). Returns a negative number,
     * 0 or a positive number as the installed version is older, equal or newer; -1 when the
     * package is not installed.
     */
    public static int compareVersion(Context context, String packageName, String version) {
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        if (installed == null) {
            return -1;
        }
        String[] a = installed.split("\\.");
        String[] b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseNumber(a[i]) : 0;
            int y = i < b.length ? parseNumber(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Leading digits of a version part, so "1-beta" counts as 1; none gives 0.
     */
    private static int parseNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /**
     * True when the installed version code is the given one.
     */
    public static boolean compareCurrentVersion(int versionCode) {
        return sCurrentVersion.getVersionCode() == versionCode;
    }

    /**
     * True when the update dialog should be shown: it was not offered yet and the installed
     * version is below the required minimum or below the current one. False when the server
     * announced nothing for this package.
     */
    public static boolean run(Context context) {
        Version version = getAnnouncedVersion(context);
        if (version == null) {
            return false;
        }
        int installed = sCurrentVersion.getVersionCode();
        sUpdateRequired = installed < version.getMinimumVersion();
        return !sDialogShown && (sUpdateRequired || installed < version.getCurrentVersion());
    }

    /**
     * Shows the update dialog. A required update offers only the store button and cannot be
     * dismissed; an optional one offers cancel and the store.
     */
    public static void showDialog(final BaseActivity activity) {
        sDialogShown = true;
        final DialogGenericFragment[] dialog = new DialogGenericFragment[1];
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sUpdateRequired || v.getId() == R.id.ok_button) {
                    goShop(activity);
                }
                if (!sUpdateRequired) {
                    dialog[0].dismiss();
                }
            }
        };
        String text = activity.getString(R.string.STRING_UPDATE_AVAILABLE);
        if (sUpdateRequired) {
            // An empty second title hides the second button, so only the first one is shown.
            dialog[0] = DialogGenericFragment.newInstance(null, text, activity.getString(R.string.STRING_OK), "",
                    listener, R.layout.dialog_layout, DialogGenericFragment.DialogType.DIALOG_CHECK_VERSION);
            dialog[0].setCancelable(false);
        } else {
            dialog[0] = DialogGenericFragment.newInstance(null, text, activity.getString(R.string.STRING_CANCEL),
                    activity.getString(R.string.STRING_OK), listener, R.layout.dialog_layout,
                    DialogGenericFragment.DialogType.DIALOG_CHECK_VERSION);
        }
        dialog[0].show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Reports the installed version and whether the server announces a newer one: success when
     * the server announced versions for this package, fail (with newer_version false) otherwise.
     */
    public static void getStoreVersion(BaseActivity activity, StoreResponse response) {
        Version version = getAnnouncedVersion(activity);
        Bundle bundle = new Bundle();
        bundle.putParcelable("app_version", sCurrentVersion);
        if (version == null) {
            bundle.putBoolean("newer_version", false);
            response.fail(bundle);
        } else {
            bundle.putBoolean("newer_version", sCurrentVersion.getVersionCode() < version.getCurrentVersion());
            response.success(bundle);
        }
    }

    /**
     * Opens this app's page in the store app, or on the store web site when no store app exists.
     */
    public static void goShop(BaseActivity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP_URL + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(createUpdateWebsiteUrl(activity))));
        }
    }

    /**
     * Web address of this app's store page.
     */
    public static String createUpdateWebsiteUrl(Context context) {
        return STORE_WEB_URL + context.getPackageName();
    }

    private static Version getAnnouncedVersion(Context context) {
        VersionInfo info = CustomApplication.INSTANCE.getVersionInfo();
        return info == null ? null : info.getEntryByKey(context.getPackageName());
    }
}
