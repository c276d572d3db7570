/*
 * Wraps the tracker's shared-preferences reads and writes. Strings default to empty, and every
 * write is committed before the call returns, so a read right after a put sees the new value.
 * saveAdInfo packs one ad record as a JSON string under its key, and a non-empty MEMBER_TYPE shows
 * that the first-action report went through.
 */
package adtrack;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsUtil {
	/** Key of the member type that the first-action report stores. */
	public static final String MEMBER_TYPE = "ohcMemberType";

	public static String getString(SharedPreferences prefs, String key) {
		return prefs.getString(key, "");
	}

	public static void putString(SharedPreferences prefs, String key, String value) {
		// commit, unlike apply, writes on the calling thread and returns only after the write.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Stores the record that OhAnalytic reads under key: eId, adId, joinDate and lastActionDate.
	 */
	public static void saveAdInfo(SharedPreferences prefs, String key, String eId, String joinDate,
			String lastActionDate, String adId) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("eId", eId);
		info.put("adId", adId);
		info.put("joinDate", joinDate);
		info.put("lastActionDate", lastActionDate);
		putString(prefs, key, info.toString());
	}

	/**
	 * The stored member type, empty before the first-action report.
	 */
	public static String getStoredAdInfo(SharedPreferences prefs) {
		return getString(prefs, MEMBER_TYPE);
	}
}
