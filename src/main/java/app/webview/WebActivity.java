/*
 * Base activity that hosts the site in a WebController and routes incoming URLs: site addresses
 * load in the WebView, other http(s) addresses go to the system browser. Launch and new intents
 * may carry a push sequence, which is reported to the server through MainActivity before its
 * notification is cancelled. Picked or captured images are resized, posted through ApiClient to an
 * endpoint chosen by the current page, and the JSON reply is handed to the page script. Play
 * in-app update checks run in onCreate and on each onResume.
 */
package app.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.quarizo.mobile.MainActivity;
import kr.co.quarizo.mobile.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonObject;

public class WebActivity extends Activity {

	/**
	 * Request code compared in onRequestPermissionsResult; a permission request must use this same
	 * value to be matched there.
	 */
	public static int PERMISSION_REQUEST_CODE = 0x02;
	public WebController webHelper;
	public SharedPreferences prefs;

	public AppUpdateManager appUpdateManager;

	/**
	 * seq is also the notification id, so it must parse as a decimal int; null, empty and the
	 * literal "null" mean no push. The receipt is sent before the notification is cancelled.
	 */
	private void cancelPushNotification(String seq, boolean isReload) {
		if (seq != null && !"".equals(seq) && !"null".equals(seq)) {
			sendPushSequence(seq, isReload);

			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(Integer.valueOf(seq));
		}

	}

	/**
	 * Relative URLs with neither scheme nor host count as site pages; otherwise only http or https
	 * to one of three configured hosts qualifies, compared without regard to case. For example
	 * "/mobile/main" gives true, while "tel:123" and "//other.host/x" give false.
	 */
	private boolean isSiteUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();

		if (scheme == null) {
			return host == null;
		}
		if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) || host == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(AppConfig.siteDomain).getHost())
				|| host.equalsIgnoreCase(Uri.parse(AppConfig.baseUrl).getHost())
				|| host.equalsIgnoreCase(Uri.parse(getString(R.string.site_domain_normal)).getHost());
	}

	/**
	 * Anything other than http or https, such as a custom scheme, is dropped without notice.
	 */
	private void openOutsidePage(String url) {
		String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			AppUtils.openExternalUrl(this, url);
		}
	}

	private void loadRequestedPage(String url) {
		if (isSiteUrl(url)) {
			webHelper.loadPage(url);
		} else {
			openOutsidePage(url);
		}
	}

	/**
	 * Reports a push as read (DT_TYPE RD) together with the stored device token sequence, which is
	 * 0 if none was saved. The request and the optional reload happen only when this activity is a
	 * MainActivity.
	 */
	private void sendPushSequence(String seq, boolean isReload) {
		if (seq != null && !"".equals(seq) && !"null".equals(seq)) {
			Log.v("SEND_SEQ : ", seq);

			SharedPreferences prefs = getSharedPreferences("QUARIZO_PREF", Context.MODE_PRIVATE);

			long deviceTokenSeq = prefs.getLong("DEVICE_TOKEN_SEQ", 0);

			Map<String, Object> params = new HashMap<>();
			params.put("DEVICE_TOKEN_SEQ", deviceTokenSeq);
			params.put("SEND_SEQ", seq);
			params.put("DT_TYPE", "RD");

			if (this instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) this;
				mainActivity.requestJson(AppConfig.pushReceiveUrl, params, null);

				// onCreate passes false because the WebView is not yet created at that point;
				// onNewIntent passes true so the page already open is reloaded.
				if (isReload) {
					// WebView 새로고침
					mainActivity.reloadWebView();
				}
			}
		}
	}

	public void initUpdateManager() {
		// 앱 업데이트 체크
		appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

		// 앱 업데이트 정보 가져오기, 체크 성공 시
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// 2: 업데이트 가능
			if (appUpdateInfo.updateAvailability() == 2) {
				// 1: 즉시 업데이트 허용 여부
				if (appUpdateInfo.isUpdateTypeAllowed(1)) {
					startFlexibleUpdate(appUpdateInfo);
				}
			}
		});

	}

	public void startFlexibleUpdate(AppUpdateInfo appUpdateInfo) {
		try {
			// The update type passed is the same value tested with isUpdateTypeAllowed; the flow's
			// result comes back under request code 2023, which onActivityResult here does not
			// handle.
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, WebActivity.this, 2023);
		} catch (IntentSender.SendIntentException e) {
			Log.d("AbstractActivity", "In App Update Error", e);
			e.printStackTrace();
		}
	}

	/**
	 * 앱의 Push 알람 허용여부 확인.
	 *
	 * @return boolean(true : 허용, false : 미허용)
	 */
	public boolean areNotificationsEnabled() {
		// Reports the app-wide notification switch from system settings.
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.getApplicationContext());

		return notificationManagerCompat.areNotificationsEnabled();
	}

	//파일 업로드
	public Uri cameraImageUri = null;

	/**
	 * Creates an empty temp file IMG_<yyyyMMdd_HHmmss>_<random>.jpg under the app's external
	 * Pictures/Quarizo folder and stores its content URI in cameraImageUri, which onActivityResult
	 * uses when a result carries no URI. getUriForFile needs a FileProvider declared with this
	 * exact authority.
	 */
	public File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Quarizo");
		File image = File.createTempFile(imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		cameraImageUri = FileProvider.getUriForFile(this, "kr.co.quarizo.mobile.provider", image);
		return image;
	}

	public void uploadImage(String url, Uri filepath, String type) {

		//이미지 파일을 바이트로 읽어들이는 거
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(filepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		//이미지 리사이즈
		Bitmap originalImage = BitmapFactory.decodeStream(is);

		//메모리 해제
		try {
			// The stream is closed right after decoding; decodeStream returns null both for a
			// missing stream and for data that isn't an image.
			if (is != null) is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A file that can't be opened or decoded as an image is reported like a failed upload.
		if (originalImage == null) {
			showMessage("Image upload error", "이미지 업로드에 실패하였습니다.");
			return;
		}

		int targetWidth = originalImage.getWidth();
		int targetHeight = originalImage.getHeight();
		//너비가 600을 넘으면 비율을 유지하며 줄이기
		if (targetWidth > 600) {
			// Width is capped at 600 and the ratio kept with integer math: 1200x900 becomes
			// 600x450, and 1000x333 becomes 600x199 because 199.8 is truncated. Narrower images
			// keep their size.
			targetHeight = targetHeight * 600 / targetWidth;
			targetWidth = 600;
		}
		//비트맵 리사이즈
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(originalImage, targetWidth, targetHeight, true);
		//비트맵을 바이트 배열로 만들기. 압축 포맷 종류 설정
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 100 and holds the whole result in memory.
		resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] imageBytes = baos.toByteArray();
		// + request body 라는 특수 전송객체를 만들어서 요청
		final RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), imageBytes);

		LinkedHashMap<String, RequestBody> map = new LinkedHashMap<>();
		// The key embeds a filename into Retrofit's part header, giving name="instantFile";
		// filename="instantFile.jpg"; with filePart below, the same bytes go out in two parts
		// named instantFile, plus a text part named type.
		map.put("instantFile\"; filename=\"instantFile" + ".jpg", requestFile);
		map.put("type", RequestBody.create(MediaType.parse("text/plain"), type));

		// name : binary raw data
		List<MultipartBody.Part> fileList = new ArrayList<>();
		MultipartBody.Part filePart = MultipartBody.Part.createFormData("instantFile", "instantFile" + ".jpg", requestFile);
		fileList.add(filePart);

		Call<JsonObject> call = ApiClient
				.getInstance()
				.getUploadService()
				.uploadFiles(url, map, fileList);

		// Retrofit on Android delivers these callbacks on the main thread, so showing dialogs and
		// calling the WebView is allowed here.
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				// body is null for non-2xx answers, which therefore show the error dialog. A JSON
				// body is placed between single quotes in a javascript: URL calling the page's
				// appFileUploadResult function.
				if (response.body() != null) {
					webHelper.webView.loadUrl("javascript:appFileUploadResult(\'" + response.body() + "\')");
				} else {
					showMessage("Image upload error", "이미지 업로드에 실패하였습니다.");
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Log.e("AbstractActivityErr", t.getMessage());
				showMessage("Image upload error", "이미지 업로드에 실패하였습니다.");
			}
		});
	}

	/**
	 * Shows a one-button dialog in the app's dialog style; OK just closes it.
	 */
	public void showMessage(String title, String message) {
		new AlertDialog.Builder(this, R.style.tbAlertDialogStyle)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Chooses endpoint and type by substring checks on the current WebView address: the product
	 * register page gives uploadImageTemp with product, the sell product list or detail pages give
	 * uploadImageTemp with pinNumber, and any other page gives uploadImageFromApp with product.
	 */
	public void handleImageResult(Uri selectedImageUri) {

		// 현재 페이지에 따라 업로드 경로와 타입 결정
		String type = "product";
		String url = webHelper.webView.getUrl();
		int matchUrl = url.indexOf(getString(R.string.product_register_url));

		if (matchUrl < 0) {
			matchUrl = url.indexOf(getString(R.string.sellProductListView_url));
			if (matchUrl < 0) {
				matchUrl = url.indexOf(getString(R.string.sellProductDetail_url));
				if (matchUrl < 0) {
					url = "uploadImageFromApp";
				} else {
					url = "uploadImageTemp";
					type = "pinNumber";
				}
			} else {
				url = "uploadImageTemp";
				type = "pinNumber";
			}
		} else {
			url = "uploadImageTemp";
		}

		uploadImage(url, selectedImageUri, type);
	}

	/**
	 * Only codes 2014 and 2015 with RESULT_OK are handled, so cancelled picks are ignored. When
	 * the result carries no URI, the file prepared by createImageFile is used instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2014, 2015: 이미지 선택 요청 코드
		if (requestCode == 2014 || requestCode == 2015) {
			if (resultCode == Activity.RESULT_OK) {
				Uri resultUri = null;

				if (data != null) {
					resultUri = data.getData();
				}

				if (resultUri == null) {
					resultUri = cameraImageUri;
				}

				handleImageResult(resultUri);
			}
		}
	}

	/**
	 * initUpdateManager runs first because onResume reads appUpdateManager right after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iwt_webview_inc);

		initUpdateManager();

		prefs = getSharedPreferences("QUARIZO_PREF", Context.MODE_PRIVATE);

		String initUrl = getIntent().getStringExtra("initUrl");

		//푸시 클릭 후 메세지 전송
		cancelPushNotification(getIntent().getStringExtra("SEND_SEQ"), false);

		//init web
		String url = initUrl;
		// A missing or off-site start URL falls back to the site_domain_normal resource, so the
		// WebController is always created on a site page.
		if (initUrl == null)
			url = getString(R.string.site_domain_normal);
		else if (isSiteUrl(initUrl))
			url = initUrl;
		else
			url = getString(R.string.site_domain_normal);

		webHelper = new WebController(this, url);

		// An off-site start URL is still honoured by opening it in the system browser once the
		// WebController exists on the default page.
		if (initUrl != null && !isSiteUrl(initUrl)) {
			openOutsidePage(initUrl);
		}
	}

	/**
	 * Back walks the WebView history, except on the main page or with no history, where an exit
	 * dialog appears. Menu gets the default handling, volume keys change the music stream with the
	 * system volume UI, and every other key is consumed by returning true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webHelper.canGoBack()) {
				String url = webHelper.getWebView().getUrl();

				if (getString(R.string.app_main_url).equals(url)) {
					showExitDialog();
				} else {
					webHelper.goBackInHistory();
				}

				return false;
			} else {
				// No return here, so after the dialog opens control falls through and the key is
				// reported handled by the final return true.
				showExitDialog();
			}

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		}

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

				return true;
		}

		return true;
	}

	/**
	 * Volume keys are consumed on release too, with ADJUST_SAME only showing the volume UI; other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * View intents take initUrl from the query of their data URI; other intents take it from
	 * extras and also report a push sequence with a reload. setIntent isn't called, so getIntent
	 * in onResume still returns the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// UrlScheme 오면 새로운 주소 로드
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			String url = intent.getData().getQueryParameter("initUrl");

			if (url != null) {
				loadRequestedPage(url);
			}
		} else {

			String url = intent.getStringExtra("initUrl");
			//푸시 메세지 최신으로 전송
			cancelPushNotification(intent.getStringExtra("SEND_SEQ"), true);

			if (url != null) {
				loadRequestedPage(url);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// Scrolls the page to near its top through a javascript: URL.
			case R.id.menuUp: {
				webHelper.webView.loadUrl("javascript:window.scrollTo(0,1)");
				return true;
			}
			case R.id.menuBack: {
				webHelper.webView.goBack();
				return true;
			}
			case R.id.menuForward: {
				webHelper.webView.goForward();

				return true;
			}
			case R.id.menuRefresh: {
				webHelper.webView.reload();

				return true;
			}
			case R.id.menuExit: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.tbAlertDialogStyle);
				builder.setTitle("종료 알림");
				builder.setMessage("프로그램을 종료하시겠습니까?");
				builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Moves the task to the background, then kills the process, which ends all
						// of the app's activities at once.
						moveTaskToBack(true);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

				builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// 권한 메소드
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
			int result = grantResults[0];
		}
	}

	//종료 알림.
	private void showExitDialog() {
		// Yes kills the process outright; No only closes the dialog.
		new AlertDialog.Builder(this, R.style.tbAlertDialogStyle)
				.setTitle("종료확인")
				.setMessage("종료하겠습니까?")
				.setPositiveButton("예", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());

					}
				})
				.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// For a view-action launch the initUrl extra, not the data query, is read and loaded again
		// on every resume.
		Intent intent = getIntent();

		//url 스킴으로 왔을때
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String url = intent.getStringExtra("initUrl");

			if (url != null) {
				loadRequestedPage(url);
			}
		}

		//앱 업데이트 체크 (3: 진행 중인 업데이트)
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// An update flow left running is restarted each time the activity returns to the
			// foreground.
			if (appUpdateInfo.updateAvailability() == 3) {
				startFlexibleUpdate(appUpdateInfo);
			}
		});
	}
}
