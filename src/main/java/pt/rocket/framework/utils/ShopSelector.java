/*
 * Set-up of the selected shop (country): points the requests at the shop's API host and applies
 * the shop language, given as "language_COUNTRY" (e.g. "en_EN"), to the default locale and to the
 * resources of a context.
 */
package pt.rocket.framework.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import de.akquinet.android.androlog.Log;

import java.util.Locale;

import pt.rocket.framework.requests.support.RestContract;

public class ShopSelector {

    private static final String TAG = ShopSelector.class.getSimpleName();

    /** Locale of the shop language, null until a language has been applied. */
    public static Locale sLocale;

    /**
     * @param countryIso  ISO code of the shop
     * @param countryName name of the shop, for the log only
     * @param requestHost API root of the shop, ending in "/"
     */
    public static void init(Context context, String countryIso, String countryName, String requestHost) {
        Log.d(TAG, "init " + countryIso + " " + countryName + " -> " + requestHost);
        RestContract.setRequestHost(requestHost);
    }

    /**
     * Makes language the default locale and the locale of the context's resources.
     * @param caller who asks, for the log
     */
    public static void updateConfiguration(String caller, Context context, String language) {
        Log.i(TAG, "updateConfiguration from " + caller + ": " + language);
        String[] parts = language.split("_");
        sLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(sLocale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = sLocale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the selected language again, e.g. to a new activity's context; a null language (no
     * shop selected yet) leaves the configuration as it is.
     */
    public static void resetConfiguration(Context context, String language) {
        if (language != null) {
            updateConfiguration("resetConfiguration", context, language);
        }
    }
}
