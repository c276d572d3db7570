/*
 * Hosts the app's web pages through a WebController, showing a splash layout until the first page
 * load reaches 100 and then asking for a fixed list of runtime permissions one at a time. Start
 * URLs from a view intent, an "initUrl" extra or a stored scan result are loaded only when their
 * host matches the app's. The static instance is set between onStart and onStop, so other
 * components reach the activity only while it is started. The field permissionIndex links the
 * permission steps and also serves as each request code.
 */
package kr.co.quarizo.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import app.webview.AppConfig;
import app.webview.AppUtils;
import app.webview.ConfirmDialog;
import app.webview.WebActivity;
import app.webview.WebController;

import app.webview.ApiClient;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends WebActivity {
  /**
   * Thin bar for page loads after the splash is gone; updateProgress feeds it only once isLoading
   * is false.
   */
  public ProgressBar wvProgress;
  /**
   * Splash progress bar, fed while isLoading is true.
   */
  public ProgressBar spProgress;
  /**
   * Splash container, hidden when the first load reaches 100.
   */
  public LinearLayout spLayout;
  /**
   * True from onCreate until the first progress value of 100, which switches progress updates from
   * the splash bar to wvProgress.
   */
  public boolean isLoading;

  /**
   * Set in onStart and cleared in onStop; the messaging service uses it to reach a started
   * activity, and it is null otherwise.
   */
  public static MainActivity instance;

  /**
   * Asked in this order; index 3 is replaced by READ_MEDIA_IMAGES on Android 13 and later.
   */
  private String[] permissions = {
    Manifest.permission.CALL_PHONE,
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.CAMERA,
		Manifest.permission.READ_EXTERNAL_STORAGE
  };

  /**
   * Position in permissions of the request in progress, also used as its request code; it only
   * ever grows.
   */
  private int permissionIndex = 0;
  private TextView compareText;
  private TextView lastText;

	/**
	 * Not cancelable and has no negative button, so the only way out is the settings screen, whose
	 * return (request code 4) asks again.
	 */
	private void showPermissionSettingsDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		  .setMessage("예시앱을 이용하시려면 전화 권한을 허용해 주세요.")
		  .setCancelable(false)
		  .setPositiveButton("설정하기", (dialog, which) -> openAppSettings(dialog, which));
		builder.create().show();
	}

  /**
   * If Play services are missing or outdated, asks the platform to fix them; this runs on every
   * onResume.
   */
  private void checkPlayServices() {
    final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      apiAvailability.makeGooglePlayServicesAvailable(this);
    }
  }

  /**
   * A scanned address waits here while MainActivity is stopped, and loads when it starts again if
   * its host is the app's.
   */
  private static String scannedUrl;

  public static void handleScanResult(final String contents) {
    scannedUrl = contents;
  }

  public static MainActivity getInstance() {
    return instance;
  }

  /**
   * Only index 0 (phone) forces the settings dialog on denial; for any other index a denial or a
   * grant both move on to the next permission.
   */
  private void handlePermissionResult(int requestCode, int[] grantResults) {
    if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      // 첫 번째 권한(전화)이 거부되면 설정 화면으로 안내
      if (requestCode == 0) {
        showPermissionSettingsDialog();
      } else {
        requestNextPermission();
      }
    } else {
      requestNextPermission();
    }
  }

  /**
   * Asks again for the current index without moving on, as when the notice dialog is confirmed.
   */
  private void requestCurrentPermission() {
    requestPermission(permissions[permissionIndex], permissionIndex);
  }

  private boolean isAppHostUrl(final String url) {
    final Uri target = Uri.parse(url);
    final String scheme = target.getScheme();
    final String host = target.getHost();
    if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
      return false;
    }
    // A null base URL is skipped, so the default URL alone can still match.
    final String[] appUrls = { AppConfig.baseUrl, getString(R.string.app_default_url) };
    for (String appUrl : appUrls) {
      if (appUrl != null && host.equalsIgnoreCase(Uri.parse(appUrl).getHost())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returning true consumes Back, so the notice dialog cannot be dismissed that way.
   */
  private static boolean isBackKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
	  return keyCode == KeyEvent.KEYCODE_BACK;
  }

  private void openAppSettings(final DialogInterface dialog, final int id) {
	  Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	  Uri uri = Uri.fromParts("package", getPackageName(), null);
	  intent.setData(uri);
	  // Request code 4 is the one onActivityResult watches to ask again after the user returns
	  // from settings.
	  startActivityForResult(intent, 4);
  }

  private void showNoticeDialog() {
    final ConfirmDialog notice = new ConfirmDialog(this);
	  notice.setConfirmListener(() -> requestCurrentPermission());
	  notice.setOnKeyListener((dialog, keyCode, event) -> isBackKey(dialog, keyCode, event));
    notice.show();
  }

  /**
   * Advances past the current permission; once the index reaches the end of the list the chain
   * stops without a further request.
   */
  private void requestNextPermission() {
    permissionIndex++;
    if (permissionIndex < permissions.length) {
      requestPermission(permissions[permissionIndex], permissionIndex);
    }
  }

  /**
   * An already granted permission is skipped at once by recursing into requestNextPermission, so
   * several granted in a row are passed in one call.
   */
  private void requestPermission(final String permission, final int index) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
      requestNextPermission();
    } else {
      // Android 13 이상에서는 저장소 권한 대신 이미지 권한을 요청
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && index == 3) {
        // The request code stays 3, so onRequestPermissionsResult still matches permissionIndex.
        ActivityCompat.requestPermissions(
          this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, index
        );
      } else {
          ActivityCompat.requestPermissions(this, new String[]{permission}, index);
      }
    }
  }

  /**
   * Runs ApiClient.request on an AsyncTask and calls the callback from that background thread, not
   * the UI thread; on IOException the callback is never called.
   */
  public void requestJson(final String url, final Map<String, Object> params, final WebController.JsonCallback callback) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        try {
          JSONObject result = ApiClient.request(url, params);
          if (callback != null) {
            callback.onResult(result);
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        return null;
      }
    }.execute();
  }

  public void setCompareText(final String msg) {
    compareText.setText(msg);
    compareText.setVisibility(View.VISIBLE);
  }

  public void setLastText(final String msg) {
    lastText.setText(msg);
    lastText.setVisibility(View.VISIBLE);
  }

  /**
   * Progress values are taken only when larger than the bar's current value, so a bar never moves
   * backwards within a load.
   */
  public void updateProgress(final int progress) {
    if (isLoading) {
      if (spProgress.getProgress() < progress) {
        spProgress.setProgress(progress);
      }

      // The first 100 ends the splash for good; later loads go to wvProgress.
      if (progress == 100) {
        isLoading = false;
        spLayout.setVisibility(View.GONE);
        // Counts completed first loads in "getRunCnt", stored with apply, so the write is
        // asynchronous.
        int runCount = prefs.getInt("getRunCnt", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("getRunCnt", (runCount+1));
        editor.apply();
  
        // The notice dialog starts the permission chain, shown only when phone permission is still
        // missing after the first load.
        int checkCallPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);  
        
        if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
          showNoticeDialog();
        }
      }
    } else {
      if (wvProgress.getProgress() < progress) {
        wvProgress.setProgress(progress);
      }      
    }
  }

  public void reloadWebView() {
    webHelper.sendPushNewShow();
  }

  /**
   * An id not listed here does nothing.
   */
  public void bottomClick(final View v) {
    switch (v.getId()) {
      case R.id.btn_main:
        webHelper.loadPage(AppConfig.mainUrl);
        break;
      case R.id.btn_wish_product:
        webHelper.loadPage(AppConfig.wishListUrl);
        break;
      case R.id.btn_my_quarizo:
        webHelper.loadPage(AppConfig.myServiceUrl);
        break;
      case R.id.btn_prod_regist:
        webHelper.loadPage(AppConfig.productRegistUrl);
        break;
      case R.id.btn_latest:
        webHelper.loadPage(AppConfig.latestInfoUrl);
        break;
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Result of Google sign-in; a failed sign-in is only printed, and nothing is sent to the page.
    if (requestCode == 1021) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      try {
        webHelper.sendSocialMember(task.getResult(ApiException.class));
      } catch (ApiException e) {
        e.printStackTrace();
      }
    } else if (requestCode == 4) {
      // Back from app settings (request code 4): asks again for the permission at the current
      // index.
      requestPermission(permissions[permissionIndex], permissionIndex);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getTheme().applyStyle(R.style.MainAppTheme, true);

    isLoading = true;
    AppConfig.userAgentName = AppUtils.getUserAgent(this);
    t0.i_2.s(this.getApplicationContext());
    setContentView(R.layout.activity_main);

    compareText = findViewById(R.id.tv_compare);
    lastText = findViewById(R.id.tv_last);
    wvProgress = findViewById(R.id.wv_progress);
    spProgress = findViewById(R.id.sp_progtess_prob);
    spLayout = findViewById(R.id.sp_ly);
    
    Intent intent = getIntent();
    String initUrl = null;
    // A view intent carries the start URL in its "initUrl" query parameter; other launches, such
    // as from a popup or notification, carry it as an extra.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      initUrl = intent.getData().getQueryParameter("initUrl");
    } else {
      initUrl = intent.getStringExtra("initUrl");
    }
    // A start URL on another host is dropped in favour of the default URL.
    if (initUrl != null && !isAppHostUrl(initUrl)) {
      initUrl = null;
    }

    Configuration config = getResources().getConfiguration();
    // Fixes font scale at 1.0 so the system font size setting does not change the layout.
    config.fontScale = 1.0f;
    getResources().updateConfiguration(config, getResources().getDisplayMetrics());

    webHelper = new WebController(this, (initUrl == null) ? getString(R.string.app_default_url) : initUrl);
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (webHelper != null) {
      webHelper.invokeWebViewMethod("onPause");
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results whose code does not match the current index are ignored, so a stale answer cannot
    // advance the chain twice.
    if (requestCode == permissionIndex) {
      handlePermissionResult(requestCode, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    checkPlayServices();
    if (webHelper != null) {
      webHelper.invokeWebViewMethod("onResume");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A stored scan result is read once and cleared before the host check, so a rejected address
    // is not tried again.
    instance = this;
    if (scannedUrl != null) {
      final String url = scannedUrl;
      scannedUrl = null;
      if (isAppHostUrl(url)) {
        webHelper.loadPage(url);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    instance = null;
  }
}
