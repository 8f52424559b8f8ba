/*
 * Unit checks on three utilities: CurrencyFormatter after it is initialized with a Country parsed
 * from JSON, DateUtils.getDateTime against the clock, and CheckVersion.compareVersion against a
 * package installed in Robolectric's package manager. CurrencyFormatter keeps the last country
 * given, so each country call changes the format for the assertions after it.
 */
package pt.rocket.view.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import pt.rocket.view.objects.Country;

/** Price formatting per country, the creation date, and the installed-version comparison. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the formatter's country; later format calls use these settings until the next call.
     */
    private void country(String json) {
        CurrencyFormatter.initialize(context, new Gson().fromJson(json, Country.class));
    }

    @Test
    public void currencyFollowsCountrySettings() {
        // the stub server's two countries
        country("{\"currency_iso\":\"EUR\",\"currency_symbol\":\"€\",\"currency_position\":\"right\",\"no_decimals\":2,"
                + "\"thousands_sep\":\".\",\"decimals_sep\":\",\"}");
        assertEquals("1.234.567,50 €", CurrencyFormatter.formatCurrency(1234567.5));
        assertEquals("EUR", CurrencyFormatter.getCurrencyCode());
        country("{\"currency_iso\":\"USD\",\"currency_symbol\":\"$\",\"currency_position\":\"left\",\"no_decimals\":2,"
                + "\"thousands_sep\":\",\",\"decimals_sep\":\".\"}");
        // 1234.049 rounded to two decimals gives 1234.05, and the symbol on the left is followed
        // by a space.
        assertEquals("$ 1,234.05", CurrencyFormatter.formatCurrency(1234.049));
        assertEquals("$ 0.00", CurrencyFormatter.formatCurrency(0L));
        // no decimals, halves round up, no thousands separator
        country("{\"currency_iso\":\"XOF\",\"currency_symbol\":\"FCFA\",\"currency_position\":\"right\",\"no_decimals\":0,"
                + "\"thousands_sep\":\"\",\"decimals_sep\":\".\"}");
        // 12344.5 is rounded to 12345 here, and 33.4 to 33 in the percentage.
        assertEquals("12345 FCFA", CurrencyFormatter.formatCurrency(12344.5));
        assertEquals("33%", CurrencyFormatter.formatPercentage(33.4));
    }

    @Test
    public void creationDateIsNow() {
        long before = System.currentTimeMillis();
        Date date = DateUtils.getDateTime();
        // Two clock reads bracket the call, so the date must fall between the moment before it and
        // the moment after it.
        assertTrue(date.getTime() >= before && date.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void compareVersionNumberByNumber() {
        PackageInfo info = new PackageInfo();
        info.packageName = "example.market";
        info.versionName = "3.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Installed 3.1 against 3.1.0 is equal, so a missing part counts as 0. Against 3.10 the
        // installed version is older, because parts compare as numbers, not text. An absent
        // package gives -1.
        assertEquals(0, CheckVersion.compareVersion(context, "example.market", "3.1.0"));
        assertEquals(1, CheckVersion.compareVersion(context, "example.market", "3.0.9"));
        assertEquals(-1, CheckVersion.compareVersion(context, "example.market", "3.10"));
        assertEquals(-1, CheckVersion.compareVersion(context, "example.absent", "1.0"));
    }
}
