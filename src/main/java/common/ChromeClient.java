/*
 * Keeps the activity that shows the page so subclasses can reach it; this class overrides no
 * callbacks itself.
 */
package common;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * Web chrome client of the older screens, bound to the activity that shows the page.
 */
public class ChromeClient extends WebChromeClient {
	protected final Activity activity;

	public ChromeClient(Activity activity) {
		this.activity = activity;
	}
}
