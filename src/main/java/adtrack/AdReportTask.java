/*
 * Runs the first-action report off the main thread. It builds a JSON record with the encrypted
 * device id, the event id and the date, and sends it through AdUrlFetchTask.fetch. Only on status
 * 200 does it write the two ad records and the member type through PrefsUtil. A failed send leaves
 * the preferences as they were.
 */
package adtrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.webview.AppUtils;

/**
 * Sends the first-action report of the type it is executed with (cpeApp, or cpa1 for CPA
 * campaigns). Once the tracker has taken it, it stores the member type and the ohcGeneralInfo and
 * ohcInfo records, joined today with no daily report yet, so that the next checkFirstAction sends
 * the daily reports instead.
 */
public class AdReportTask extends AsyncTask<String, Void, Boolean> {
	private final Context context;

	public AdReportTask(Context context) {
		// Keeps the application context rather than the caller's, so a running task holds no
		// reference to an activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... taskTypes) {
		// Only the first argument is read, and this read sits outside the try.
		String taskType = taskTypes[0];
		try {
			String eventId = AdUtils.getMetaData(context, "ohcEid");
			// No advertising-id service here: the ad id is the device id the app already reads.
			String adId = AppUtils.getAndroidId(context);
			String today = DateUtil.today("yyyy-MM-dd");
			// For example, type cpeApp and event quarizo01 give cpeApp_quarizo01_ followed by the
			// yyyy-MM-dd date.
			String fileName = taskType + "_" + eventId + "_" + today;

			JSONObject jsonData = new JSONObject();
			jsonData.put("info1", CryptoUtil.encryptAes(adId));
			jsonData.put("eId", eventId);
			jsonData.put("type", taskType);
			jsonData.put("joindate", today);
			jsonData.put("fileName", fileName);

			String url = "http://logs.tracker.example/log/a.do?fileName=" + fileName + "&param=" + URLEncoder.encode(jsonData.toString(), "UTF-8");
			// Any status other than 200 counts as a failure and skips the stores below, including
			// -1 when the tracker can't be reached.
			if (AdUrlFetchTask.fetch(url) != 200) {
				return false;
			}

			SharedPreferences prefs = context.getSharedPreferences("OHPref", Context.MODE_MULTI_PROCESS);
			// The records hold the plain adId, while the report carried only its encrypted form.
			PrefsUtil.saveAdInfo(prefs, "ohcGeneralInfo", eventId, today, "", adId);
			PrefsUtil.saveAdInfo(prefs, "ohcInfo", eventId, today, "", adId);
			// Written last and committed synchronously, so a reader that sees a member type also
			// finds both records already stored.
			PrefsUtil.putString(prefs, PrefsUtil.MEMBER_TYPE, taskType);
			return true;
		} catch (Exception e) {
			AdLog.logError("ohcLog", "AdReportTask Err : " + e);
			return false;
		}
	}
}
