/*
 * Holds the framework's global setup: initialize passes the context, country ISO, country name and
 * request host to ShopSelector, then records the ISO in a static field and as a Crashlytics key.
 * isInitialized reads only that field, so it depends on initialize having run with a non-empty
 * ISO.
 */
package pt.rocket.framework;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.utils.ShopSelector;

/**
 * Initializes the Darwin framework, helper class.
 * 
 * Use {@link Darwin#initialize(Context, String, String, String)} to initialize the Darwin framework.
 */
public class Darwin
{
	private static final String TAG = Darwin.class.getSimpleName();

	// Internal variables
	private static String sCountryIso = "";

	/**
	 * Static helper class
	 */
	protected Darwin()
	{

	}

	/**
	 * Init function, sets up the shop selector for the given country
	 */
	public static boolean initialize(final Context context, final String countryIso, final String countryName, final String requestHost)
	{
		Log.d(TAG, "Initializing Darwin with country iso " + countryIso);

		// getApplicationContext is used so the shop selector receives the process-wide context
		// rather than the caller's.
		ShopSelector.init(context.getApplicationContext(), countryIso, countryName, requestHost);
		Log.d(TAG, "Darwin is initialized with iso " + countryIso);
		// The ISO is stored only after ShopSelector.init returns, so an exception there leaves the
		// previous value, and the previous isInitialized result, in place.
		sCountryIso = countryIso;
		Crashlytics.setString("shop_country", sCountryIso);
		return true;
	}

	/**
	 * update the darwin use of resources and configurations
	 *
	 * @param context {@link Context }
	 * @param country {@link String}
	 * @return {@link Boolean}
	 */
	public static boolean updateConfiguration(final Context context, final String country)
	{
		// Does not touch sCountryIso, so isInitialized keeps reflecting the ISO given to
		// initialize; the result is always true.
		Log.i(TAG, "code1locale updateConfiguration " + country);
		ShopSelector.updateConfiguration("darwin updateConfiguration", context, country);
		return true;
	}

	/**
	 * Returns if the framework is already initialize
	 * 
	 * @return isInitialized
	 */
	public static boolean isInitialized() {
		// False for a null or zero-length ISO, which is the state before initialize runs; any
		// other string counts as initialized.
		return null == sCountryIso || 0 >= sCountryIso.length() ? false : true;
	}
}
