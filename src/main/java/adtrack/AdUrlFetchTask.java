package adtrack;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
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
			// The reports put JSON in the query as it is: quote what a request line can't carry.
			URL raw = new URL(url);
			URL quoted = new URL(new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), raw.getQuery(), null).toASCIIString());
			HttpURLConnection conn = (HttpURLConnection) quoted.openConnection();
			try {
				int status = conn.getResponseCode();
				AdLog.logError("ohcLog", "report " + status + " : " + url);
				return status;
			} finally {
				conn.disconnect();
			}
		} catch (IOException | URISyntaxException e) {
			AdLog.logError("ohcLog", "AdUrlFetchTask Err : " + e);
			return -1;
		}
	}
}
