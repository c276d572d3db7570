/*
 * Hosts the app's main WebView, routes every navigation through one URL dispatcher, and bridges
 * page JavaScript to native features: push settings, Google, Naver and Apple login, media upload,
 * file and APK download, and external or payment apps. PageClient and any popup WebView pass each
 * URL to shouldOverrideUrl. That method either handles the URL natively and returns true, or
 * returns false so the WebView loads it. Native results go back to the page by loading
 * "javascript:" URLs into webView, or through cookies on AppConfig.siteDomain. Push flags, token
 * sequence and review state live in one private SharedPreferences file shared by all methods. The
 * constructor must run initWebView before anything touches webView, and several paths cast
 * activity to MainActivity.
 */
package app.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import app.analytics.OhcManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kr.co.quarizo.mobile.MainActivity;
import kr.co.quarizo.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebController {
    /**
     * Owning screen, used as Context, to start intents and to finish. Paths that cast it to
     * MainActivity (uploads, counts, splash, Google login, token upload) assume the host really is
     * a MainActivity.
     */
    WebActivity activity;
    public android.webkit.WebView webView;
    /**
     * Private preferences shared by every method here. Push and review flags are stored as the
     * strings "Y"/"N", and DEVICE_TOKEN_SEQ as a long where 0 means not yet registered.
     */
    SharedPreferences prefs;
    /**
     * Page loaded at the end of initWebView. When it is null the WebView stays empty until
     * loadPage is called.
     */
    private String initUrl;
    private GoogleSignInClient googleSignInClient;
    private OAuthLogin naverLogin;

    /**
     * prefs must be assigned before initWebView runs, because initWebView reads PREF_FIRST_RUN and
     * PREF_REVIEW to build its startup cookies.
     */
    public WebController(WebActivity act, String initUrl) {
        activity = act;
        this.initUrl = initUrl;
        prefs = activity.getSharedPreferences("QUARIZO_PREF", android.content.Context.MODE_PRIVATE);
        initWebView();
    }

    // ----------------------------------
    // 푸시설정 콜백용

    private void sendAllowPushInfo(String defaultNotice, String defaultPush, String defaultNight) {
        String allowNoticePush = prefs.getString("PREF_ALLOW_NOTICE_PUSH", defaultNotice);
        String allowPush = prefs.getString("PREF_ALLOW_PUSH", defaultPush);
        String allowNPush = prefs.getString("PREF_ALLOW_N_PUSH", defaultNight);

        // Each value is placed between single quotes as is, so it must be a plain "Y"/"N"-style
        // token without quotes.
        String jsCodes = String.format("javascript:setAllowPushInfo('%s','%s','%s')", allowNoticePush, allowPush, allowNPush);
        // Loading a javascript: URL runs the script inside the current page instead of navigating
        // away.
        webView.loadUrl(jsCodes);
    }


    /**
     * Device 정보 설정 (푸시 수신 설정 등)
     */
    private void sendDefaultPushInfo() {

        String allowNoticePush = prefs.getString("PREF_ALLOW_NOTICE_PUSH", "N");
        String allowPush = prefs.getString("PREF_ALLOW_PUSH", "N");
        String allowNPush = prefs.getString("PREF_ALLOW_N_PUSH", "N");

        String jsCodes = String.format("javascript:setAllowPushInfo('%s','%s','%s')", allowNoticePush, allowPush, allowNPush);
        webView.loadUrl(jsCodes);
    }

    /**
     * 앱 상세 설정 화면으로 이동한다.
     */
    private void openAppSettings() {

        // 설정화면으로 이동
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI carrying this app's own package name makes the details screen open for
        // this app, where notification permission can be changed.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        i.setData(uri);
        activity.startActivity(i);
    }

    /**
     * 푸시 수신 설정 변경
     */
    private void togglePushSetting(String callType) {
        String prefKey = switch (callType) {
            case "allowPush" -> "PREF_ALLOW_PUSH";
            case "allowPushNight" -> "PREF_ALLOW_N_PUSH";
            case "allowPushNotice" -> "PREF_ALLOW_NOTICE_PUSH";
            case "allowPushOrder" -> "PREF_ALLOW_ORDER_PUSH";
            case "allowPushProd" -> "PREF_ALLOW_PROD_PUSH";
            default -> "";
        };

        // The empty string is the "no such setting" marker produced by the switch default.
        if ("".equals(prefKey)) return;

        String newVal;
        if ("N".equals(prefs.getString(prefKey, "N"))) {
            newVal = "Y";
        } else {
            newVal = "N";
        }

        // 권한 부여 설정일 때 단말 권한 확인 로직
        if (!activity.areNotificationsEnabled() && "Y".equals(newVal)) {
            String jsCodes = String.format("javascript:pushSettingPop()");
            webView.loadUrl(jsCodes);
            return;
        }

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(prefKey, newVal);

        // 푸시 설정이 변경될 때 야간 푸시 수신 여부도 함께 수정
        if (prefKey.equals("PREF_ALLOW_PUSH") && "N".equals(newVal)) {
            prefEditor.putString("PREF_ALLOW_N_PUSH", newVal);
        }
        // apply writes to disk later but updates the in-memory prefs at once, so the getString
        // reads just below already see newVal.
        prefEditor.apply();

        // 토큰값 서버전송
        long seq = prefs.getLong("DEVICE_TOKEN_SEQ", 0);
        if (seq == 0) { // 토큰 시퀀스가 없는 경우 서버에 전송한다.
            String allowPush = prefs.getString("PREF_ALLOW_PUSH", "N");
            String allowNight = prefs.getString("PREF_ALLOW_N_PUSH", "N");

            // Night push may not be on while all-push is off. Example: PREF_ALLOW_PUSH=N and
            // PREF_ALLOW_N_PUSH=Y gives night N before registration.
            if ("N".equals(allowPush) && "Y".equals(allowNight)) {
                allowNight = "N";
                prefEditor.putString("PREF_ALLOW_N_PUSH", allowNight);
                prefEditor.apply();
            }
            // Registration sends the complete current pair of flags, not only the toggled one. The
            // server call happens after an asynchronous FCM token fetch.
            registerDeviceToken(allowPush, allowNight);
        } else {
            // For an already registered device the page persists the change itself. It receives
            // the server sequence, the original callType and the new "Y"/"N" value.
            String jsCodes = String.format("javascript:setAllowPush('%s','%s','%s')", seq, callType, newVal);
            webView.loadUrl(jsCodes);
        }
    }

    /**
     * 네이티브 클릭영역 처리
     *
     * @param uri callURI
     */
    private void handleNativeCall(Uri uri) {
        String scriptPath = uri.getHost();
        if (scriptPath.equals("call")) {
            String param = uri.getQueryParameter("param");
            String jsCodes;
            switch (param) {
                case "reviewPopOpenY" -> showReviewWrite(); // 후기 작성 팝업
                case "reviewExist" -> saveReviewShown(); // 후기 팝업 노출 여부 저장
                case "getReview" -> sendReviewState(); // 리뷰 작성 여부를 JS로 전송
                case "compareCnt" -> {
                    // A missing cnt becomes the text "null" through string concatenation.
                    String compareCount = uri.getQueryParameter("cnt");
                    ((MainActivity) activity).setCompareText("" + compareCount);
                }
                case "recentCnt" -> {
                    String recentCount = uri.getQueryParameter("cnt");
                    ((MainActivity) activity).setLastText(recentCount);
                }
                case "getPushList" -> showPushList();
                case "appVersion" -> {
                    // The flag is set by initWebView, so callAppVer is sent at most once per
                    // initialisation, on the first appVersion request; later requests are ignored.
                    if (versionCheckPending) {
                        jsCodes = String.format("javascript:callAppVer()");
                        versionCheckPending = false;
                        webView.loadUrl(jsCodes);
                    }
                }
                // Removes the MainActivity splash overlay once the page reports it is ready.
                case "splashHide" -> ((MainActivity) activity).spLayout.setVisibility(ImageView.GONE);// 인트로 제거
                // seq must be a decimal long. A missing or non-numeric value throws
                // NumberFormatException out of the URL dispatcher.
                case "pushSeq" -> savePushLastSeq(Long.parseLong(uri.getQueryParameter("seq")));
                // The notice flag defaults to "Y"; the page's values for all-push and night push
                // apply only if those prefs are absent.
                case "pushInfo" ->
                        sendAllowPushInfo("Y", uri.getQueryParameter("allowPush"), uri.getQueryParameter("allowPushNight"));
                case "deviceInfo" -> {
                    String allowPush = uri.getQueryParameter("allowPush");
                    String allowNight = uri.getQueryParameter("allowPushNight");

                    // 푸시 권한 설정 여부 확인 후 추가 작업
                    if (!activity.areNotificationsEnabled() && "Y".equals(allowPush)) {
                        jsCodes = String.format("javascript:pushSettingPop()");
                        webView.loadUrl(jsCodes);
                    } else {
                        registerDeviceToken(allowPush, allowNight);
                    }
                }
                // param equals the matched case label here, so togglePushSetting receives exactly
                // that setting name.
                case "allowPushNotice", "allowPushOrder", "allowPushNight", "allowPush", "allowPushProd" ->
                        togglePushSetting(uri.getQueryParameter("param")); // 공지, 주문, 야간, 전체, 상품 푸시 설정
                case "setAlarmSetting" -> openAppSettings(); // 앱 설정화면으로 이동
                case "googleAuth" -> startGoogleLogin(); // 구글 로그인 연동
                case "appleAuth" -> showAppleLogin(); // 애플 로그인 연동
            }
        }
    }

    /**
     * Central URL dispatcher. True means handled natively and the WebView must not load the URL;
     * false lets the WebView load it. Checks run top to bottom and the first match wins, so order
     * matters. For example, the same-host .apk check precedes the general .apk rule, and the
     * "youtube.com" check precedes the plain http(s) rule.
     */
    public boolean shouldOverrideUrl(WebView view, String urlPath) {
        // Used only by the store and download branch below; every other branch parses the URL
        // itself.
        Uri parsedUri = Uri.parse(urlPath);
        if (urlPath.startsWith(activity.getString(R.string.quarizo_historyDel))) {
            // Drops the back stack, so the back key cannot return to earlier pages. The marker URL
            // itself is never loaded.
            view.clearHistory();
            return true;
        }

        if (urlPath.startsWith(activity.getString(R.string.cs_link_market))) {
            Uri linkUri = Uri.parse(urlPath);
            Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
            activity.startActivity(intent);
            return true;
        }

        // 전화번호 연결-----------------------------------
        if (urlPath.startsWith("tel:")) {
            // ACTION_CALL places the call directly and needs the CALL_PHONE permission. Without it
            // a SecurityException is thrown, and ACTION_DIAL opens the dialer with the number
            // filled in instead.
            try {
                Uri telUri = Uri.parse(urlPath);
                Intent intent = new Intent(Intent.ACTION_CALL, telUri);
                activity.startActivity(intent);
            } catch (SecurityException e) {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(urlPath)));
            }
            return true;
        }
        if (urlPath.startsWith("mailto:")) {
            Uri telUri = Uri.parse(urlPath);
            Intent intent = new Intent(Intent.ACTION_SENDTO, telUri);
            activity.startActivity(intent);
            return true;
        }
        // Matches "youtube.com" anywhere in the URL, including a query string, so such links never
        // load inside the WebView.
        if (urlPath.indexOf("youtube.com") >= 0) {
            openYoutube(urlPath);
            return true;
        }

        // 아웃링크(폰에 설치된 브라우저에서 실행)-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_open_from_safari))) {
            AppUtils.openExternalUrl(activity, urlPath.replace(activity.getString(R.string.cs_open_from_safari), ""));
            return true;
        }
        // 새창열기-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_window_open))) {
            // The stripped URL becomes the new WebActivity's initUrl extra. A later
            // cs_window_close URL in that window finishes it and returns here.
            Intent intent = new Intent(activity, WebActivity.class);
            String openUrl = urlPath.replace(activity.getString(R.string.cs_window_open), "");
            intent.putExtra("initUrl", openUrl);
            activity.startActivity(intent);
            return true;
        }
        // 새창닫기-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_window_close))) {
            activity.finish();
            return true;
        }

        // 이미지 업로드-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_image_upload))) {
            // 권한 체크
            if (activity != null) {
                // Android 13 replaced READ_EXTERNAL_STORAGE with READ_MEDIA_IMAGES for image
                // access, so the permission asked for depends on the SDK level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // THIS CODE FROM ANDROID 13 (TIRAMISU) AND ABOVE
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                        // The request is asynchronous: the chooser below is launched straight
                        // away, whatever the user answers.
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA},
                                WebActivity.PERMISSION_REQUEST_CODE
                        );
                    }
                } else {
                    // THIS CODE BELOW ANDROID 13 (TIRAMISU)
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                WebActivity.PERMISSION_REQUEST_CODE
                        );
                    }
                }
                // Any exception while building the chooser, for example from createImageFile or
                // FileProvider, is swallowed. The URL still counts as handled, so nothing is
                // loaded.
                try {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The chooser opens only when some camera app can resolve
                    // ACTION_IMAGE_CAPTURE; otherwise the upload URL is consumed with no UI.
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        // Create the File where the photo should go
                        String authorities = "kr.co.quarizo.mobile.provider";
                        // The camera writes into the file from activity.createImageFile, reached
                        // through a FileProvider content URI. The provider authority must match
                        // the one declared for this app.
                        Uri photoUri = FileProvider.getUriForFile(activity, authorities, activity.createImageFile());
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(intent, "사진 선택");
                        // EXTRA_INITIAL_INTENTS adds the camera capture as an extra entry beside
                        // the gallery picker in the same chooser.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                        // Request code 2014 marks image results and 2015 video results; the
                        // activity's result handling must tell them apart by these numbers.
                        activity.startActivityForResult(chooserIntent, 2014);
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }

        // 동영상 업로드-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_video_upload))) {
            if (activity != null) {
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(Intent.createChooser(intent, "동영상 선택"), 2015);
            }
            return true;
        }

        // 최초 action-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_adbrix_first))) {
            // These analytics prefixes are swallowed with no action, only so they never reach the
            // WebView as navigations.
            return true;
        }

        // 최초 purchase-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_adbrix))) {
            return true;
        }

        // 최초 action-----------------------------------
        if (urlPath.startsWith(activity.getString(R.string.cs_cats_first))) {
            // The cats_first prefix triggers OhcManager's first-action check and is then
            // swallowed.
            new OhcManager(activity).checkFirstAction();
            return true;
        }

        // NAVER LOGIN
        if (urlPath.startsWith("quarizo-naverlogin://")) {
            // This scheme starts the Naver SDK login; the token later reaches the page through
            // setDeviceTokenData.
            startNaverLogin();
            return true;
        }

        // APK: only the site's own, over https, is installed here; any other goes to the browser below
        if (urlPath.startsWith("https://") && isSameHost(urlPath, activity.getString(R.string.site_host_name)) && urlPath.endsWith(".apk")) {
            downloadApk(urlPath);
            return true;
        }

        if ((urlPath.startsWith("http://") || urlPath.startsWith("https://"))
                && (urlPath.contains("market.android.com") || urlPath.contains("m.ahnlab.com/kr/site/download"))) {
            // If no activity can open the store or download page, false lets the WebView load it
            // itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
            try {
                activity.startActivity(intent);
                return true;
            } catch (android.content.ActivityNotFoundException anfe) {
                return false;
            }
        }

        if (urlPath.contains("vguard") || urlPath.contains("droidxantivirus")
                || urlPath.contains("smhyundaiansimclick://") || urlPath.contains("smshinhanansimclick://")
                || urlPath.contains("smshinhancardusim://") || urlPath.contains("smartwall://")
                || urlPath.contains("appfree://") || urlPath.contains("v3mobile")
                || urlPath.endsWith(".apk") || urlPath.contains("market://")
                || (urlPath.contains("ansimclick") && !urlPath.contains("ansimclick.hyundaicard")) // 현대카드 안심클릭은 체크(ansimclick) 대상 아님
                || urlPath.contains("market://details?id=com.shcard.smartpay")
                || urlPath.contains("shinhan-sr-ansimclick://")) {

            // Security-app and card-payment schemes, store links and every .apk URL not caught
            // above are handed to openIntentUrl.
            return openIntentUrl(urlPath);
        }

        // SMART XPAY-----------------------------------
        if (urlPath.startsWith("smartxpay-transfer://")) {
            // Installed: the URL goes straight to that payment app. Missing: a confirmation dialog
            // offers the store page. The browser application_id extra names this app as the
            // caller.
            if (isPackageInstalled(activity.getApplicationContext(), "kr.co.uplus.ecredit")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", activity.getPackageName());
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            } else {
                showConfirmDialog("확인버튼을 누르시면 구글플레이로 이동합니다.", "확인", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra("com.android.browser.application_id", activity.getPackageName());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0, 0);
                    }
                }, "취소", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            // Returned even when the dialog is shown and later cancelled; the payment URL is never
            // loaded in the WebView.
            return true;

        } else if (urlPath.startsWith("paypin://")) {
            if (isPackageInstalled(activity.getApplicationContext(), "com.skp.android.paypin")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", activity.getPackageName());
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            } else {
                // Unlike the branch above, the store is opened immediately with no confirmation
                // dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", activity.getPackageName());
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
            return true;

        } else if (urlPath.startsWith("lguthepay://")) {
            if (isPackageInstalled(activity.getApplicationContext(), "com.lguplus.paynow")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", activity.getPackageName());
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lguplus.paynow"));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", activity.getPackageName());
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
            return true;

        } else if (urlPath.startsWith(activity.getString(R.string.cs_hide_loading))) {
            // A page-side loading marker, consumed so it never loads.
            return true;
        } else if (urlPath.startsWith("http://") || urlPath.startsWith("https://")) {
            // Same host: false, so the WebView loads it itself. Any other http(s) host is loaded
            // explicitly with view.loadUrl. Either way the page stays in this WebView, in the main
            // view or a popup.
            if (isSameHost(urlPath, activity.getString(R.string.site_host_name))) {
                return false;
            } else {
                view.loadUrl(urlPath);
                return true;
            }
        } else {
            Uri uri = Uri.parse(urlPath);
            // Scheme-less text that matched nothing above yields a null scheme, so the equals call
            // needs some scheme present.
            if (uri.getScheme().equals("tbnative")) {
                // 네이티브 호출 처리
                handleNativeCall(uri);
                return true;
            } else {
                // Every other scheme, including intent: URLs and custom app schemes, is launched
                // as an external app.
                return openIntentUrl(urlPath);
            }
        }
    }

    /**
     * Set by initWebView and cleared after the first appVersion request, so the version call goes
     * out once per initialisation.
     */
    private boolean versionCheckPending;

    // -----------------------
    // 애플 로그인
    private Dialog appleLoginDialog;

    /**
     * Shows Apple's authorization page in a dialog-hosted WebView with JavaScript on. A fresh
     * random UUID goes in the state parameter on each call. AppleLoginClient closes the dialog
     * when the flow reaches the return path under AppConfig.baseUrl.
     */
    public void showAppleLogin() {

        String state = UUID.randomUUID().toString();
        String appleLoginUrl = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_CLIENT_ID&redirect_uri=/api/apple/return&response_type=code&m=12&v=1.5.3&scope=name%20email&response_mode=form_post&state=" + state;

        appleLoginDialog = new Dialog(this.activity);
        WebView loginWebView = new WebView(this.activity);
        loginWebView.setVerticalFadingEdgeEnabled(false);
        loginWebView.setHorizontalScrollBarEnabled(false);
        loginWebView.setWebViewClient(new AppleLoginClient());
        loginWebView.getSettings().setJavaScriptEnabled(true);
        loginWebView.loadUrl(appleLoginUrl);

        appleLoginDialog.setContentView(loginWebView);
        appleLoginDialog.show();
    }


    /**
     * Watches the dialog WebView and ends the flow when navigation reaches AppConfig.baseUrl +
     * "/api/apple/return".
     */
    private class AppleLoginClient extends WebViewClient {

        /**
         * Called only from shouldOverrideUrlLoading, when the return URL is intercepted before it
         * loads.
         */
        private void logAppleResult(Uri appleResult) {
            // 결과 URL의 쿼리에는 인증 정보가 있어 경로만 기록한다.
            Log.e("APPLELOGIN", String.valueOf(appleResult.getPath()));

            String authSuccess = appleResult.getQueryParameter("success");
            if ("true".equals(authSuccess)) {
                String clientSecret = appleResult.getQueryParameter("client_secret");
            }
        }

        @Override
        public void onPageFinished(WebView webview, String urlPath) {
            super.onPageFinished(webview, urlPath);
            // 리다이렉트 완료 시 다이얼로그 닫기
            if (urlPath.startsWith(AppConfig.baseUrl + "/api/apple/return")) {
                // Both callbacks can see the return URL, so isShowing prevents a second dismiss.
                if (appleLoginDialog.isShowing()) appleLoginDialog.dismiss();
            } else {
                // Any page before the return is sized to 90% of the visible window height.
                // Example: a 2000 px visible frame gives a 1800 px WebView.
                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int height = r.height();
                ViewGroup.LayoutParams params = webview.getLayoutParams();
                params.height = (int) (height * 0.9F);
                webview.setLayoutParams(params);
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            final Uri url = request.getUrl();
            // Intercepting the return URL and returning true keeps it from loading in the dialog;
            // every other URL keeps default loading.
            if (url.toString().startsWith(AppConfig.baseUrl + "/api/apple/return")) {
                logAppleResult(url);
                if (appleLoginDialog.isShowing()) appleLoginDialog.dismiss();
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webview, request);
            }
        }
    }


    /**
     * 구글 로그인
     */
    private void startGoogleLogin() {

        // Requests an ID token for the client_id resource plus the email. A previously signed-in
        // account is signed out first, so the account picker appears again. The result returns to
        // MainActivity under request code 1021.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.client_id))
                .requestEmail().build();

        googleSignInClient = GoogleSignIn.getClient(activity, gso);

        GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(activity);
        if (gsa != null) {
            googleSignInClient.signOut();
        }

        Intent signInIntent = googleSignInClient.getSignInIntent();
        ((MainActivity) activity).startActivityForResult(signInIntent, 1021);

    }

    /**
     * The lookup succeeding means installed. NameNotFoundException is the only failure caught and
     * yields false.
     */
    public static boolean isPackageInstalled(Context ctx, String packagename) {
        try {
            ctx.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isSameHost(String urlPath, String compareHost) {
        if (TextUtils.isEmpty(urlPath)) {
            return false;
        }

        Uri uri = Uri.parse(urlPath);

        if (uri != null) {
            if (!TextUtils.isEmpty(uri.getHost()) && uri.getHost().equalsIgnoreCase(compareHost)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 네이버 아이디로 로그인
     */
    private void startNaverLogin() {
        // Logs out any earlier Naver session before init, so each call starts a fresh interactive
        // login.
        naverLogin = OAuthLogin.getInstance();

        naverLogin.logout(activity);
        naverLogin.init(activity, "YOUR_NAVER_CLIENT_ID", "YOUR_NAVER_CLIENT_SECRET", "SampleApp");

        OAuthLoginHandler handler = new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    String accessToken = naverLogin.getAccessToken(activity);
                    // On success only the access token is passed to setDeviceTokenData. The login
                    // and intro pages call the same function with two arguments: sequence and FCM
                    // token. On failure the page hears nothing.
                    webView.loadUrl("javascript:setDeviceTokenData('" + accessToken + "')");
                }
            }
        };
        naverLogin.startOauthLoginActivity(activity, handler);
    }

    /**
     * 유튜브 관련 설정
     *
     * @param urlPath 유튜브 URL
     */
    private void openYoutube(String urlPath) {
        // Prefers the YouTube app. If it is missing, any browsable viewer gets the same URL, and a
        // failure there is not caught.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(urlPath));
        i.setPackage("com.google.android.youtube");
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
            j.addCategory(Intent.CATEGORY_BROWSABLE);
            j.putExtra("com.android.browser.application_id", activity.getPackageName());
            activity.startActivity(j);
        }
    }

    private void downloadApk(final String url) {
        new ApkDownloadTask().execute(url);
    }

    /**
     * Downloads in the background to a fixed file name in external storage, then asks the system
     * to install it. The result string is the file name, or "" after an IOException.
     */
    private class ApkDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            URL apkUrl = null;
            String fName = "v3mobile.apk";
            try {
                apkUrl = new URL(url[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) apkUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // Any earlier copy is deleted so createNewFile can succeed. If createNewFile still
                // returns false nothing is written, yet the name is returned.
                File apkFile = new File(Environment.getExternalStorageDirectory(), fName);
                apkFile.delete();
                if (apkFile.createNewFile()) {
                    int read;

                    FileOutputStream outstream;
                    outstream = new FileOutputStream(apkFile);

                    // Copies one byte per read call until the stream ends with -1.
                    while ((read = is.read()) != -1) {
                        outstream.write(read);
                    }
                    outstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return fName;

        }

        @Override
        protected void onPostExecute(String result) {
            // "" marks a failed download, so no install prompt appears.
            if (!"".equals(result)) {
                Toast.makeText(activity.getApplicationContext(), "download complete", Toast.LENGTH_SHORT).show();
                File file = new File(Environment.getExternalStorageDirectory() + "/" + result);
                Intent install = new Intent(Intent.ACTION_VIEW);
                // Returns on the UI thread. The FileProvider URI plus
                // FLAG_GRANT_READ_URI_PERMISSION lets the package installer read the file.
                install.setDataAndType(FileProvider.getUriForFile(activity, "kr.co.quarizo.mobile.provider", file), "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(install);
            }

        }
    }

    /**
     * Returns true when an external app (or the store) was launched. Parsing runs first, so a
     * syntax error returns false even for non-intent URLs. Non-"intent" URLs become a plain
     * ACTION_VIEW. intent: URLs are restricted to BROWSABLE handlers, with component and selector
     * cleared, so the system resolves the target.
     */
    public boolean openIntentUrl(String urlPath) {
        Intent intent;
        try {
            intent = Intent.parseUri(urlPath, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }

        try {
            if (!urlPath.startsWith("intent")) {
                Uri uri = Uri.parse(urlPath);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(viewIntent);
                return true;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e("error ===>", ex.getMessage());
            ex.printStackTrace();
            return false;
        }

        try {
            // startActivityIfNeeded with -1 asks for no result. ActivityNotFoundException means no
            // app handles the intent.
            activity.startActivityIfNeeded(intent, -1);
        } catch (android.content.ActivityNotFoundException ex) {
            // 앱이 없으면 마켓 검색으로 이동
            try {
                String packageName = intent.getPackage();
                if (packageName != null) {
                    Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(marketIntent);
                }
                return true;
            } catch (Exception e) {

            }
            return false;
        }
        return true;
    }


    /**
     * Receives the parsed JSON reply of MainActivity.requestJson; DeviceTokenCallback is the
     * implementation used here.
     */
    public interface JsonCallback {
        void onResult(JSONObject result);
    }

    /**
     * WebViewClient
     */
    private class PageClient extends WebViewClient {

        /**
         * Deliberately empty: load errors trigger no native reaction.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning true keeps the key from the WebView. Back on a page whose path contains
            // "/mobile/intro" clears history, and D-pad left/right move through history when
            // possible.
            boolean retValue = false;
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_BACK && Uri.parse(view.getUrl()).getPath().contains("/mobile/intro")) {
                view.clearHistory();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webView.canGoBack()) {
                webView.goBack();
                retValue = true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webView.canGoForward()) {
                webView.goForward();
                retValue = true;
            }
            return retValue;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            final Uri url = request.getUrl();
            String scriptPath = url.toString();

            // Both overloads route through the same dispatcher, so older and newer Android
            // versions behave the same way.
            return shouldOverrideUrl(webview, scriptPath);
        }

        @Deprecated
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlPath) {
            return shouldOverrideUrl(view, urlPath);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            if (activity instanceof MainActivity) ((MainActivity) activity).wvProgress.setVisibility(View.VISIBLE);

            // 푸시 수신여부에 따른 쿠키 저장
            final String pushNewCookie = "pushNew=" + prefs.getString("pushReadYN", "N");
            // pushNew mirrors pushReadYN, which savePushLastSeq sets to "Y". It is refreshed at
            // the start of every page load.
            CookieManager.getInstance().setCookie(AppConfig.siteDomain, pushNewCookie);

            // 푸시리스트 접근시 수신 항목의 시퀀스를 쿠키에 저장
            if (url.indexOf("/mobile/setting/pushList") > -1) {
                // Only the push list page receives the device and last-read push sequences; both
                // default to 0 when unset.
                long deviceSeq = prefs.getLong("DEVICE_TOKEN_SEQ", 0);
                long pushSeq = prefs.getLong("pushLastSeq", 0);

                final String deviceSeqCookie = "DEVICE_TOKEN_SEQ=" + deviceSeq;
                final String pushSeqCookie = "PUSH_SEQ=" + pushSeq;
                CookieManager.getInstance().setCookie(AppConfig.siteDomain, deviceSeqCookie);
                CookieManager.getInstance().setCookie(AppConfig.siteDomain, pushSeqCookie);
            }


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Writes the cookies set during the load to persistent storage.
            CookieManager.getInstance().flush();

            // The alert-settings page receives the push flags. Login or intro pages receive the
            // device token sequence and FCM token, for example setDeviceTokenData('0', '') before
            // any registration.
            if (url.indexOf(AppConfig.alertSettingPath) > -1) {
                sendDefaultPushInfo();
            } else if (url.indexOf(activity.getString(R.string.login_url)) > -1 ||
                    url.indexOf(activity.getString(R.string.intro_url)) > -1) {

                long deviceTokenSeq = prefs.getLong("DEVICE_TOKEN_SEQ", 0);
                String deviceToken = prefs.getString("DEVICE_TOKEN", "");
                view.loadUrl("javascript:setDeviceTokenData('" + deviceTokenSeq + "', '" + deviceToken + "')");

            }

            // PROGRESS 초기화
            if (activity instanceof MainActivity) ((MainActivity) activity).wvProgress.setProgress(0);
        }
    }

    /***
     * Device Token 등록
     * @param allowPushVal 푸시 수신여부(전체)
     * @param allowNightVal 푸시 수신여부(야간)
     */
    private void registerDeviceToken(final String allowPushVal, final String allowNightVal) {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                if (!task.isSuccessful()) {
                    Log.w("IwtWebView", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                WebController.this.saveAndSendDeviceToken(token, allowPushVal, allowNightVal);

            }
        });
    }

    /**
     * 디바이스 토큰 저장 및 설정값과 함께 서버로 전송
     *
     * @param token 디바이스 토큰
     * @param allowPushVal 전체 푸시수신여부
     * @param allowNightVal 야간 푸시수신여부
     */
    private void saveAndSendDeviceToken(String token, final String allowPushVal, final String allowNightVal) {

        String deviceId = AppUtils.getAndroidId(activity);
        String deviceType = AppConfig.deviceType;

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("PREF_ALLOW_PUSH", allowPushVal);
        prefEditor.putString("PREF_ALLOW_N_PUSH", allowNightVal);
        prefEditor.putString("PREF_ALLOW_NOTICE_PUSH", prefs.getString("PREF_ALLOW_NOTICE_PUSH", "Y"));
        prefEditor.apply();

        // The values read back are the ones just applied, because apply updates the in-memory
        // prefs at once.
        String allowPush = prefs.getString("PREF_ALLOW_PUSH", "N");
        String allowNightPush = prefs.getString("PREF_ALLOW_N_PUSH", "N");
        String allowNoticePush = prefs.getString("PREF_ALLOW_NOTICE_PUSH", "N");

        final Map<String, Object> param = new HashMap<>();
        param.put("DEVICE_TOKEN", token);
        param.put("DEVICE_TYPE", deviceType);
        param.put("DEVICE_ID", deviceId);
        param.put("ALLOW_PUSH", allowPush);
        param.put("ALLOW_NIGHT_PUSH", allowNightPush);
        param.put("ALLOW_NOTICE_PUSH", allowNoticePush);

        String apiUrl = activity.getString(R.string.site_domain_secure) + activity.getString(R.string.push_api_set_device);

        ((MainActivity) activity).requestJson(apiUrl, param, new DeviceTokenCallback(this, token, allowPush, allowNightPush));
    }

    /**
     * 푸시 설정변경 완료 콜백용
     */
    static class DeviceTokenCallback implements JsonCallback {

        final WebController controller;
        final String token;
        final String allowPush;
        final String allowNight;

        /**
         * 콜백함수 선언을 위한 변수 초기화
         */
        DeviceTokenCallback(WebController controller, String token, String allowPush, String allowNight) {
            this.controller = controller;
            this.token = token;
            this.allowPush = allowPush;
            this.allowNight = allowNight;
        }

        @Override
        public void onResult(JSONObject result) {
            try {

                // RETURN_CODE is taken as the device sequence. Zero or negative saves nothing and
                // does not notify the page. A missing MODIFY_DATE throws before the check, so the
                // whole reply is only logged.
                long seq = result.getLong("RETURN_CODE");
                String modifyDate = result.getString("MODIFY_DATE");
                if (seq > 0) {
                    SharedPreferences.Editor prefEditor = controller.prefs.edit();
                    prefEditor.putLong("DEVICE_TOKEN_SEQ", result.getLong("RETURN_CODE"));
                    prefEditor.putString("DEVICE_TOKEN", token);
                    // Clearing PREF_FIRST_RUN makes the next initWebView send bFirstRunYn=N
                    // instead of Y.
                    prefEditor.putString("PREF_FIRST_RUN", "N");
                    prefEditor.apply();

                    // The WebView must be driven on the UI thread, and this callback may arrive on
                    // another thread.
                    controller.activity.runOnUiThread(new PushResultRunnable(this, modifyDate));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        static class PushResultRunnable implements Runnable {

            final DeviceTokenCallback callback;
            final String modifyDate;

            PushResultRunnable(DeviceTokenCallback callback, String modifyDate) {
                this.callback = callback;
                this.modifyDate = modifyDate;
            }

            @Override
            public void run() {
                // Reports the flags as sent to the server together with the server's modify date,
                // for example pushResResult('Y','N','<date>').
                String jsCodes = String.format("javascript:pushResResult('%s','%s','%s')", callback.allowPush, callback.allowNight, modifyDate);
                callback.controller.webView.loadUrl(jsCodes);
            }
        }

    }


    /**
     * 새 푸시 표시를 JS로 전송
     */
    public void sendPushNewShow() {
        // Asks the page to show its new-push indicator.
        String jsCodes = String.format("javascript:setPushNewShow()");
        webView.loadUrl(jsCodes);
    }

    /**
     * 마지막으로 읽은 푸시 시퀀스와 읽음 상태를 저장
     */
    public void savePushLastSeq(long pushSeq) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("pushLastSeq", pushSeq);
        prefEditor.putString("pushReadYN", "Y");
        prefEditor.apply();
    }

    /**
     * 리뷰 작성 처리 후 팝업 노출 방지
     */
    public void saveReviewShown() {
        // Sets the flag that sendReviewState reports and that initWebView sends as the _rv_opn
        // cookie. Nothing in this class resets it to "N".
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("PREF_REVIEW", "Y");
        prefEditor.apply();
    }

    /**
     * OK, Cancel 확인 창 보여주기
     */
    public void showConfirmDialog(String message, String leftStr, OnClickListener leftBtnListener, String rightStr, OnClickListener rightBtnListener) {
        // The left label and listener become the positive button and the right ones the negative
        // button, in the tbAlertDialogStyle theme.
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity, R.style.tbAlertDialogStyle);
        alert_confirm.setMessage(message);
        alert_confirm.setPositiveButton(leftStr, leftBtnListener);
        alert_confirm.setNegativeButton(rightStr, rightBtnListener);
        alert_confirm.show();
    }

    /**
     * JsBridge
     */
    final class JsBridge {
        @JavascriptInterface
        public void tbAppWindowOpen(String urlPath) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("initUrl", urlPath);
            activity.startActivity(intent);
        }

        @JavascriptInterface
        public void tbAppWindowClose() {
            activity.finish();
        }
    }

    /**
     * 후기 작성 팝업 호출
     */
    public void showReviewWrite() {
        String deviceId = AppUtils.getAndroidId(activity.getApplicationContext());
        // Run count and token sequence default to 0 when unset. The count is formatted with %d and
        // the sequence as a string, for example showReviewWrite('id','0','0').
        int runCount = prefs.getInt("getRunCnt", 0);
        long deviceTokenSeq = prefs.getLong("DEVICE_TOKEN_SEQ", 0);
        String jsCodes = String.format("javascript:showReviewWrite('%s','%d','%s')", deviceId, runCount, String.valueOf(deviceTokenSeq));
        webView.loadUrl(jsCodes);
    }

    public void showPushList() {
        // Loading this path also makes onPageStarted set the DEVICE_TOKEN_SEQ and PUSH_SEQ
        // cookies.
        webView.loadUrl(AppConfig.siteDomain + "/mobile/setting/pushList");
    }

    public void sendReviewState() {
        String reviewView = prefs.getString("PREF_REVIEW", "N");
        // Reports "Y" once saveReviewShown has run, otherwise "N".
        String jsCodes = String.format("javascript:getReview('%s')", reviewView);
        webView.loadUrl(jsCodes);
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void invokeWebViewMethod(String method) {
        // Calls a public no-argument WebView method by name through reflection, for example
        // "onPause" or "onResume". Lookup and invocation failures are only printed, and a null
        // webView is skipped.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void goBackInHistory() {
        // Does nothing when there is no back history.
        if (!webView.canGoBack()) {
            return;
        }
        webView.goBack();

    }

    public void loadPage(String loadUrl) {
        webView.loadUrl(loadUrl);
    }


    public void initWebView() {
        // The layout must contain iwtWebView; every other method uses the view found here.
        webView = activity.findViewById(R.id.iwtWebView);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        // Clients and the JavaScript bridge are attached before any page loads, so the first
        // navigation is already routed through shouldOverrideUrl.
        webView.addJavascriptInterface(new JsBridge(), "iwtJSInterface");

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // UserAgent 설정
        webView.getSettings().setUserAgentString(AppConfig.userAgentName);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);

        // These legacy layout and render settings are applied only up to Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.getSettings().setEnableSmoothTransition(true);
        }
        // WebView Hardware 가속화 설정
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 파일 다운로드 처리
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                DownloadManager.Request dm_request = new DownloadManager.Request(Uri.parse(url));
                // File name from Content-Disposition: split on "=" and take the second part
                // without quotes or semicolons. Example: attachment; filename="a.pdf" gives
                // "a.pdf". A header with no "=" falls back to URLUtil.guessFileName.
                String[] filename = contentDisposition.split("=");
                String fileName;
                if (filename.length > 1 && filename[filename.length - 1] != null) {
                    fileName = filename[1].replace("\"", "").replace(";", "");
                    fileName = fileName.trim();
                } else {
                    fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                }

                dm_request.allowScanningByMediaScanner();
                dm_request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The system DownloadManager saves into the public Downloads folder and shows a
                // completion notification.
                dm_request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
                dm.enqueue(dm_request);

                Toast.makeText(activity.getApplicationContext(), "파일 다운로드중...", Toast.LENGTH_SHORT).show();
            }
        });
        // Remote debugging of web contents is turned on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Call 크로스 도메인 쿠키 설정
        webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // bFirstRunYn stays "Y" until a successful device registration stores PREF_FIRST_RUN=N.
        final String firstRunCookie = "bFirstRunYn=" + prefs.getString("PREF_FIRST_RUN", "Y");
        CookieManager.getInstance().setCookie(AppConfig.siteDomain, firstRunCookie);

        // 후기 설정에 따른 쿠키 저장
        final String reviewCookie = "_rv_opn=" + prefs.getString("PREF_REVIEW", "N");
        CookieManager.getInstance().setCookie(AppConfig.siteDomain, reviewCookie);

        // Fixing text zoom at 100 stops the system font size from rescaling the page.
        int textSize = 100; // 글자 크기 100% 고정
        webView.getSettings().setTextZoom(textSize);

        // 버전 쿼리 보내기
        versionCheckPending = true;
        if (initUrl != null) {
            loadPage(initUrl);
        }
    }

    /**
     * 구글 아이디로 회원가입
     */
    public void sendSocialMember(GoogleSignInAccount account) {
        // Sends the Google account's ID, email and display name to the page's socialMemIns. Each
        // value is placed between single quotes as is.
        String jsCodes = String.format("javascript:socialMemIns('%s','%s','%s')", account.getId(), account.getEmail(), account.getDisplayName());
        webView.loadUrl(jsCodes);
    }

    /**
     * Web 클라이언트 설정 사항
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress only reaches MainActivity hosts; other hosts ignore it.
            if (activity instanceof MainActivity) ((MainActivity) activity).updateProgress(newProgress);
        }

        // 새창 열기--------------
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            String urlPath = null;
            try {
                // Reads the href of the focused link into the message data. Any failure leaves
                // urlPath null, and the URL then opens in the popup branch.
                Message msg = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(msg);
                urlPath = msg.getData().getString("url");
            } catch (Exception e) {
                Log.d("IwtWebView", e.getMessage());
            }

            // Links to this ad host open in an external app. Returning false tells the WebView no
            // new window was created.
            if (!isDialog && urlPath != null && urlPath.indexOf("ad.planbplus.co.kr") != -1) {
                Context context = view.getContext();
                Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
                context.startActivity(t);
                return false;
            } else if (urlPath != null && (urlPath.startsWith("https://www.facebook.com")
                    || urlPath.startsWith("https://blog.naver.com")
                    || urlPath.startsWith("https://www.instagram.com")
                    || urlPath.startsWith("https://www.youtube.com")
                    || urlPath.startsWith("http://pf.kakao.com")
                    || urlPath.startsWith("https://www.global-store.example")
                    || urlPath.startsWith("https://ticketimage.interpark.com/TicketImage/2015/20150925_KBO/ticketguide_web.html")
                    || urlPath.startsWith("https://tketlink.dn.toastoven.net/web/mobile/sport/smartTicket_guide_PC.html"))) {
                // 외부 브라우저로 열기
                Context context = view.getContext();
                Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath.replace("www.facebook", "m.facebook")));
                context.startActivity(t);
                return false;
            } else {
                // Second WebView
                WebView _wv = new WebView(activity);
                _wv.getSettings().setJavaScriptEnabled(true);

                // Call 크로스 도메인 쿠키 설정
                _wv.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(_wv, true);

                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(_wv);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(params);
                dialog.show();

                _wv.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // window.close() in the popup page ends up here and closes the dialog.
                        dialog.dismiss();
                    }
                });

                _wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        final Uri url = request.getUrl();
                        Log.v("URLURL", url.toString());
                        return WebController.this.shouldOverrideUrl(view, url.toString());
                    }
                });

                // The transport from resultMsg hands the new WebView to the engine. setWebView
                // must come before sendToTarget, and returning true confirms that a window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(_wv);
                resultMsg.sendToTarget();
                return true;
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            return true;
        }

        // 경고창
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {

            // The page's script is paused until result.confirm is called. The dialog cannot be
            // cancelled, so OK is the only way out and always resumes the script.
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.tbAlertDialogStyle);
            b.setTitle("");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setCancelable(false);
            b.create().show();
            return true;
        }

        // 확인창
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
            // OK calls confirm and Cancel calls cancel, which the page sees as confirm() returning
            // true or false.
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.tbAlertDialogStyle);
            b.setTitle("");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }

            });
            b.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }

            });
            b.create().show();
            return true;
        }
    }
}
