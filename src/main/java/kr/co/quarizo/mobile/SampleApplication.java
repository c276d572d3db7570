/*
 * Application subclass that keeps a static reference to itself from onCreate until onTerminate,
 * and carries public enabled and uri fields.
 */
package kr.co.quarizo.mobile;

import android.app.Application;
import android.net.Uri;

public class SampleApplication extends Application{
	private static SampleApplication instance;
	public boolean enabled = false;

	public Uri uri;


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		instance = null;
	}


}
