/*
 * Sends the tracker's error messages to the Android error log, and drops them unless debugEnabled
 * is on.
 */
package adtrack;

import android.util.Log;

/**
 * The ad tracker's log. It prints only in test mode (the ohcTestMode meta-data set to Y).
 */
public class AdLog {
	/**
	 * Static and mutable, so once set it stays on for the whole process until something sets it
	 * back.
	 */
	public static boolean debugEnabled = false;

	public static void logError(String tag, String message) {
		if (debugEnabled) {
			Log.e(tag, message);
		}
	}
}
