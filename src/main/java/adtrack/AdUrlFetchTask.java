/*
 * Issues a single HTTP GET and returns only its status code. fetch is static so background code
 * such as AdReportTask can call it on its own thread, while the task form runs it on AsyncTask's.
 */
package adtrack;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one report to the tracker: a GET of the URL it is given. Its result is the HTTP status,
 * or -1 when the tracker can't be reached.
 */
public class AdUrlFetchTask extends AsyncTask<String, Void, Integer> {

	@Override
	protected Integer doInBackground(String... urls) {
		return fetch(urls[0]);
	}

	static int fetch(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// getResponseCode sends the request and waits for the status; the response body is
				// never read.
				int status = conn.getResponseCode();
				AdLog.logError("ohcLog", "report " + status + " : " + url);
				return status;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			AdLog.logError("ohcLog", "AdUrlFetchTask Err : " + e);
			return -1;
		}
	}
}
