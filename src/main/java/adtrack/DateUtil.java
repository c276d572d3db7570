/*
 * Formats today's date and counts the whole days between two formatted dates. Both methods use the
 * US locale, so digits and month names don't depend on the device language.
 */
package adtrack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {

	/**
	 * Now, in the device's time zone, in the given pattern.
	 */
	public static String today(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/**
	 * Whole days from the second date to the first, both read with the pattern: negative when the
	 * first is earlier.
	 */
	public static int daysBetweenStrings(String first, String second, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Read as UTC, so a daylight-saving change never makes a day shorter than 24 hours.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long millis = format.parse(first).getTime() - format.parse(second).getTime();
		// Example: first is today and second is three days earlier, so the difference is
		// 259,200,000 ms and the result is 3; toDays drops any remainder toward zero.
		return (int) TimeUnit.MILLISECONDS.toDays(millis);
	}
}
