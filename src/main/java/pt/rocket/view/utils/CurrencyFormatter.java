package pt.rocket.view.utils;

import android.content.Context;
import android.text.TextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pt.rocket.view.objects.Country;

/**
 * Formats prices the way the current country's settings say: its currency symbol, on the left or
 * on the right of the amount ("currency_position" "right"; anything else puts it on the left),
 * separated by a space, with its number of decimals and its thousands and decimals separators.
 * With symbol "KSh", position "left", 2 decimals, "," and ".", 1234.5 gives "KSh 1,234.50"; with
 * symbol "FCFA", position "right", 0 decimals and " " for thousands, it gives "1 235 FCFA".
 * Halves round up. An empty thousands separator means no grouping. Until initialize is called, amounts have two
 * decimals, "," and "." and no symbol.
 */
public class CurrencyFormatter {

    private static final String POSITION_RIGHT = "right";

    private static String sCurrencyCode;

    private static String sCurrencySymbol = "";

    private static boolean sSymbolOnRight;

    private static DecimalFormat sFormat = createFormat(2, ",", ".");

    private static final DecimalFormat sPercentageFormat = createFormat(0, null, null);

    /**
     * Takes the currency settings of the country; called whenever the country or its settings
     * change.
     */
    public static void initialize(Context context, Country country) {
        sCurrencyCode = country.getCurrencyIso();
        sCurrencySymbol = country.getCurrencySymbol() == null ? "" : country.getCurrencySymbol();
        sSymbolOnRight = POSITION_RIGHT.equalsIgnoreCase(country.getCurrencyPosition());
        sFormat = createFormat(country.getNumberOfDecimals(), country.getThousandsSeparator(), country.getDecimalsSeparator());
    }

    private static DecimalFormat createFormat(int decimals, String thousandsSeparator, String decimalsSeparator) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        boolean grouping = !TextUtils.isEmpty(thousandsSeparator);
        if (grouping) {
            symbols.setGroupingSeparator(thousandsSeparator.charAt(0));
        }
        if (!TextUtils.isEmpty(decimalsSeparator)) {
            symbols.setDecimalSeparator(decimalsSeparator.charAt(0));
        }
        DecimalFormat format = new DecimalFormat(grouping ? "#,##0" : "0", symbols);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * ISO code of the current currency, e.g. "KES"; null before initialize.
     */
    public static String getCurrencyCode() {
        return sCurrencyCode;
    }

    public static String formatCurrency(double value) {
        String amount;
        synchronized (CurrencyFormatter.class) {
            amount = sFormat.format(value);
        }
        if (TextUtils.isEmpty(sCurrencySymbol)) {
            return amount;
        }
        return sSymbolOnRight ? amount + " " + sCurrencySymbol : sCurrencySymbol + " " + amount;
    }

    public static String formatCurrency(Double value) {
        return formatCurrency(value.doubleValue());
    }

    public static String formatCurrency(long value) {
        return formatCurrency((double) value);
    }

    /**
     * A percentage rounded to a whole number with a "%" sign, e.g. 33.4 gives "33%".
     */
    public static String formatPercentage(double value) {
        synchronized (CurrencyFormatter.class) {
            return sPercentageFormat.format(value) + "%";
        }
    }

    public static String formatPercentage(Double value) {
        return formatPercentage(value.doubleValue());
    }
}
