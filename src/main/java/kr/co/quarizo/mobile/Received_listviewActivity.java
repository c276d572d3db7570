/*
 * Shows stored messages and the message that opened the screen. onCreate renders HTML from
 * MessageDbHelper's "MoneyBook.db" into a TextView and hands the same spannable to SpanLoadTask.
 * It then feeds the launch intent through onNewIntent, which reads the msgTag, msg, title, weblink
 * and imgUrl extras, URL-decodes the message, defaults the title and starts ImageLoadTask when an
 * image URL is present. When the activity is destroyed, a non-empty weblink reopens MainActivity
 * at that link.
 */
package kr.co.quarizo.mobile;

import common.MessageDbHelper;

import model.ImageResult;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class Received_listviewActivity extends AppCompatActivity {

	private String message;
	private String title;
	private String imgUrl;
	private String msgTag;
	private String weblink;
	private Bitmap image;
	private URL imageUrl;
	public TextView messageView;
	private View decorView;
	/**
	 * This field is static, so the same builder outlives the activity and is shared with whatever
	 * receives it.
	 */
	public static SpannableStringBuilder messageText;

	public void go_img_url(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imgUrl)));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("메시지함");
		setContentView(R.layout.received_listview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Spanned htmlSpanText = Html.fromHtml(new MessageDbHelper(getApplicationContext(), "MoneyBook.db", null, 1).getMessageHtml());

		// messageText is assigned only when fromHtml returns a SpannableStringBuilder.
		if (htmlSpanText instanceof SpannableStringBuilder) {
			messageText = (SpannableStringBuilder) htmlSpanText;
		} else {
			new SpannableStringBuilder(htmlSpanText);
		}

		messageView = findViewById(R.id.messageText);
		messageView.setText(messageText);

		// The task receives the same builder that the TextView displays.
		SpanLoadTask spanLoadTask = new SpanLoadTask(messageView.getContext(), messageText, messageView);
		spanLoadTask.execute();

		messageView.setLinksClickable(true); // 링크 클릭 시 활성화
		messageView.setAutoLinkMask(Linkify.ALL); // 링크 거는데 ALL 또는 어떤거 쓸건지

		Intent intent = getIntent();

		// Forwarding the launch intent means extras are handled the same way whether the activity
		// is newly created or reused.
		if (intent.getExtras() != null) {
			onNewIntent(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// The application context is not an activity, so NEW_TASK is required here. MainActivity
		// is started only when weblink is non-empty, with the link passed as "initUrl".
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!TextUtils.isEmpty(weblink)) {
			intent.putExtra("initUrl", weblink);
			startActivity(intent);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getExtras() != null) {
			// FCM으로 넘어온 데이터 변수에 저장
			msgTag = intent.getExtras().getString("msgTag");
			message = intent.getExtras().getString("msg");
			title = intent.getExtras().getString("title");
			weblink = intent.getExtras().getString("weblink");
			imgUrl = intent.getExtras().getString("imgUrl");
			Log.d("bb", "message=" + message);
			Log.d("bb", "subject=" + title);
			Log.d("bb", "weblink=" + weblink);
			Log.d("bb", "imgUrl=" + imgUrl);

			try {
				// The message is URL-decoded as UTF-8. For example, "a%20b+c" becomes "a b c".
				message = URLDecoder.decode(message, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// A missing or empty title falls back to the app name.
			if (TextUtils.isEmpty(title)) {

				title = getResources().getString(R.string.app_name);
			}

			// Only a null URL skips the download. An empty string still starts the task.
			if (imgUrl != null) {
				new ImageLoadTask().execute(imgUrl);
			}
		}
	}

	// set immersive mode
	private final Handler handler = new Handler();
	private final Runnable hideSystemUi = new Runnable() {
		@Override
		public void run() {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};

	/**
	 * Downloads the image at the imgUrl field on a background thread and decodes it into the image
	 * field. decodeStream leaves that field null when the bytes are not a decodable image.
	 */
	private class ImageLoadTask extends AsyncTask<String, Void, ImageResult> {

		@Override
		protected ImageResult doInBackground(String... urls) {
			try {
				// This reads the field rather than urls[0]; the two are the same because execute
				// is called with imgUrl.
				imageUrl = new URL(imgUrl);

				URLConnection conn = imageUrl.openConnection();
				conn.connect();
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				image = BitmapFactory.decodeStream(bis);
				bis.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is always null, and onPostExecute does nothing with it.
			return null;
		}

		@Override
		protected void onPostExecute(ImageResult result) {
			super.onPostExecute(result);

		}
	}

}
