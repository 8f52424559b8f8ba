package pt.rocket.view.utils;

import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;

/**
 * Utilities for text manipulation
 */
public class TextUtils {


	/**
	 * Predicate used to test an item of type T against a search keyword of type E.
	 */
	public interface Filter<T,E> {
		public boolean Matches(T item,E keyword);
	}

	/**
	 * Validate the email typed in the given field.
	 * 
	 * @param editText
	 * @return true if valid, false otherwise.
	 */
	public static boolean validateEmailField(final EditText editText) {
		String email = editText.getText().toString();
		String EMAIL_PATTERN = "^[a-zA-Z0-9äöüÄÖÜ_+.-]+@[a-zA-Z0-9äöüÄÖÜ][a-zA-Z0-9-äöüÄÖÜ.]+\\.([a-zA-Z]{2,6})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);

		// matches() requires the whole field to fit the pattern, and an empty field returns false.
		return matcher.matches();
	}

	/**
	 * Capitalizes string
	 * 
	 * @param s
	 * @return
	 */
	public static String capitalizeString(String s) {
		// Lowercases first, so only the first letter of each word ends up upper case: "hELLO
		// o'neil.jr" gives "Hello O'Neil.Jr".
		char[] chars = s.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			// The first letter after whitespace, a dot or an apostrophe is raised; digits and
			// other symbols neither raise nor reset the flag.
			if (!found && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			} else if (Character.isWhitespace(chars[i]) || chars[i] == '.'
					|| chars[i] == '\'') { 
				found = false;
			}
		}
		return String.valueOf(chars);
	}

	/**
	 * Format phone number for display
	 * 
	 * @param areaCode
	 * @param phoneNumber
	 * @return
	 */
	public static String formatPhoneNumber(final String areaCode,
			final String phoneNumber) {
		return areaCode + " " + phoneNumber;
	}

	/**
	 * Convert multiple strings into a single string using separator
	 * 
	 * @param separator
	 * @param strings
	 * @return
	 */
	public static String implode(String separator, String... strings) {
		StringBuilder sb = new StringBuilder();
		// The last string is handled after the loop, so an empty varargs array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < strings.length - 1; i++) {
			// Entries that are empty or only spaces are skipped with their separator, so
			// implode(", ", "a", " ", "b") gives "a, b".
			if (!strings[i].matches(" *")) {
				sb.append(strings[i]);
				sb.append(separator);
			}
		}
		// The last entry is always appended, even when blank, so a separator can be left trailing:
		// implode(",", "a", "") gives "a,".
		sb.append(strings[strings.length - 1].trim());
		return sb.toString();
	}

	/**
	 * Gives string representation for byte count
	 * E.g 1000 with si will return 1.0 kB
	 * @param bytes
	 * @param si
	 * @return
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// The exponent is the log in the chosen unit: 1536 bytes in binary mode gives exp 1 and
		// "1.5 KiB", and 2,500,000 in SI mode gives exp 2 and "2.5 MB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// SI uses lowercase "k" while binary uses "K" plus "i"; values of a long never reach past
		// the "E" prefix.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Gets formatted date according to provided locale
	 *
	 * @param date
	 * @param providedFormat
	 * @return
	 */
	public static String formatDate(String date, String providedFormat) {
		return formatDate(date, providedFormat, R.string.STRING_DATE_FORMAT);
	}

	/**
	 * Gets formatted date (in short format) according to provided locale
	 * @param date
	 * @param providedFormat
	 * @return
	 */
	public static String formatShortDate(String date, String providedFormat) {
		return formatDate(date, providedFormat, R.string.STRING_SHORT_DATE_FORMAT);
	}

	/**
	 * Gets formatted date according to provided locale and format
	 * @param date
	 * @param providedFormat
	 * @param format
	 * @return
	 */
	private static String formatDate(String date, String providedFormat, int format) {
		// If parsing fails, the input string is returned unchanged, so callers always get a
		// non-null string when date is non-null.
		String returnDate = date;
		
		// Both parsing and output use the device's configured locale, so month names in the input
		// must be in that language to parse.
		final Locale locale = CustomApplication.INSTANCE.getResources().getConfiguration().locale; 
		final String dateFormat = CustomApplication.INSTANCE.getString(format);
		
		final SimpleDateFormat providedSdf = new SimpleDateFormat(providedFormat, locale);
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, locale);

		Date providedDate;
		try {
			providedDate = providedSdf.parse(date);
			returnDate = simpleDateFormat.format(providedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return returnDate;
	}
	
	/**
	 * Gets formatted date according to provided locale
	 *
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date) {
		String returnDate = "";
		final Locale locale = CustomApplication.INSTANCE.getResources().getConfiguration().locale; 
		final String dateFormat = CustomApplication.INSTANCE.getString(R.string.STRING_DATE_FORMAT);
		
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, locale);

		try {
			// Any formatting failure, such as a null date, leaves the empty string as the result.
			returnDate = simpleDateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnDate;
	}
	
	public static String calculateTimeElapsed(long epoch) {
		
		final Date now = new Date();
		
		final Date date = new Date(epoch);
		
		String displayDate = "";
		
		// This difference is in milliseconds, which is why the limit below is
		// 24*60*60*1000.
		Long elapsedMillis = now.getTime() - epoch;
		
		// getYear and getDay are deprecated Date accessors, read in the default time zone.
		if (date.getYear() == now.getYear()) {
			// same year
			if (date.getDay() == now.getDay() &&  elapsedMillis < 24 * 60 * 60 * 1000L) {
				displayDate = formatTimeMaterials(date, false);
			} else {
				displayDate = formatDateMaterials(date, false);
			}
		} else {
			// previous year
			if (CustomApplication.INSTANCE.isRTL()) {
				// For older years the line breaks at the comma; in RTL layouts the newline goes
				// before the comma so the comma stays with the year.
				displayDate = formatDateMaterials(date, true).replace(",", "\n,");
			} else {
				displayDate = formatDateMaterials(date, true).replace(",", ",\n");
			}
			
		}
		
		return displayDate;
	}

	public static String formatDateMaterials(Date date, boolean fullDate) {
		
		String returnDate = "";
		final Locale locale = CustomApplication.INSTANCE.getResources().getConfiguration().locale; 
		
		SimpleDateFormat simpleDateFormat;
		
		if (fullDate) {
			// The pattern is fixed rather than taken from resources; only month names follow the
			// locale.
			simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", locale);
		} else {
			simpleDateFormat = new SimpleDateFormat("MMM dd", locale);
		}
		
		
		try {
			returnDate = simpleDateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnDate;
	}

	public static String formatTimeMaterials(Date date, boolean showDay) {
		String returnDate = "";
		
		final Locale locale = CustomApplication.INSTANCE.getResources().getConfiguration().locale; 
		
		SimpleDateFormat simpleDateFormat;
		
		if (showDay) {
			simpleDateFormat = new SimpleDateFormat("EEEE", locale);
		} else {
			// Uses a 24-hour clock whatever the user's time setting.
			simpleDateFormat = new SimpleDateFormat("HH:mm", locale);
		}


		try {
			returnDate = simpleDateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnDate;
	}


}
