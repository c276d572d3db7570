/*
 * Hosts a WebView whose page reaches the WebAppInterface bridge under the name "Android". onCreate
 * sets a RESULT_OK result carrying "result"="agree" and calls finish() before the WebView is
 * configured, so the setup still runs while the activity is already finishing. From the page,
 * select_tag_excute stores the user's choice as "law_agree" in the "pref" preferences and returns
 * either "agree" with RESULT_OK or, for "deny", RESULT_CANCELED. showToast shows a short toast.
 */
package kr.co.quarizo.mobile;

import common.ChromeClient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Mainlaw extends AppCompatActivity {
	private String logTag = "Mainlaw";
	private SharedPreferences preferences;

	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlaw);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getResources().getString(R.string.app_name));
		webView = findViewById(R.id.webView);
		// the screen reports "agree" right away and closes
		Intent intent = new Intent();
		intent.putExtra("result", "agree");

		setResult(RESULT_OK, intent);
		finish();
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// With multiple windows supported, window.open calls are handed to the chrome client's
		// onCreateWindow instead of loading in this WebView.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new ChromeClient(this) {

		});

		webView.setWebViewClient(new WebViewClient() {
		});

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * This is an inner, non-static class, so its methods can call the activity's
	 * getSharedPreferences, setResult and finish directly.
	 */
	public class WebAppInterface {
		Context context;

		WebAppInterface(Context c) {
			context = c;
		}
		@JavascriptInterface
		public void showToast(String message) {

			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		@JavascriptInterface
		public void select_tag_excute(String string_check) {
			Log.d(logTag, string_check+" x string_check called");
			preferences=getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// Matching ignores case, so "AGREE" counts as "agree". Any other value writes nothing
			// and sets no result. commit() writes synchronously, so the flag is stored before
			// finish() is called.
			if(string_check.equalsIgnoreCase("agree")) {
				Log.d(logTag, string_check + " 1string_check called");
				editor.putBoolean("law_agree", true);
				editor.commit();
				Log.d(logTag,"agree pushed");
				Intent intent = new Intent();
				intent.putExtra("result", "agree");
				setResult(RESULT_OK, intent);
				finish();
				// This reads back the value just committed, only for the log line. finish() only
				// schedules closing, so this line still runs.
				boolean lawAgree = preferences.getBoolean("law_agree", false);

				Log.d(logTag, "law_agree="+lawAgree);
			}else if(string_check.equalsIgnoreCase("deny")){
				Log.d(logTag, string_check+" 2string_check called");
				editor.putBoolean("law_agree", false);
				editor.commit();
				Intent intent=new Intent();
				setResult(RESULT_CANCELED,intent);
				finish();
			}

			// Below API 23 (M), MainActivity is started after either branch, and also for
			// unmatched values.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				Intent i = new Intent(context, MainActivity.class);
				context.startActivity(i);
			}

		}
	}

}
