/*
 * Checks how the main WebView routes URLs and handles page callbacks. Most tests pass a URL to
 * webHelper.shouldOverrideUrl through route, then read what Robolectric recorded: the intent
 * started, the URL last loaded, dialogs shown or permissions requested. The started and forResult
 * helpers consume the activity shadow's queue of started intents. Each expected launch must
 * therefore be taken in order, or later reads see the wrong intent. Other tests drive the
 * WebChromeClient, WebViewClient, JavaScript bridge and download listener directly. The download
 * test also fetches from the server started by TestSupport.server().
 */
package kr.co.quarizo.mobile;

import static kr.co.quarizo.mobile.TestSupport.lastUrl;
import static kr.co.quarizo.mobile.TestSupport.main;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.nhn.android.naverlogin.OAuthLogin;

import app.webview.AppConfig;
import app.webview.WebActivity;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    /**
     * In these tests, true means the app dealt with the URL itself, and false means the WebView is
     * left to navigate as usual.
     */
    private static boolean route(Activity activity, String url) {
        WebActivity web = (WebActivity) activity;
        return web.webHelper.shouldOverrideUrl(web.webHelper.webView, url);
    }

    /** The intent the link started, as action and address. */
    private static String started(MainActivity main, String url) {
        assertTrue(route(main, url));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString()
                + (intent.getPackage() == null ? "" : " " + intent.getPackage());
    }

    /**
     * Registers the package with the shadow package manager, so routing treats that app as
     * installed.
     */
    private static void install(MainActivity main, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    @Test
    public void linksForOtherAppsStartThem() {
        MainActivity main = main(null);
        // tel becomes ACTION_CALL and mailto becomes ACTION_SENDTO. Play Store links open with a
        // plain VIEW, while YouTube links are pinned to the YouTube package.
        assertEquals(Intent.ACTION_CALL + " tel:0212345678", started(main, "tel:0212345678"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:help@market.example", started(main, "mailto:help@market.example"));
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=a.b",
                started(main, "https://play.google.com/store/apps/details?id=a.b"));
        assertEquals(Intent.ACTION_VIEW + " https://www.youtube.com/watch?v=1 com.google.android.youtube",
                started(main, "https://www.youtube.com/watch?v=1"));
        assertEquals(Intent.ACTION_VIEW + " https://news.example/a", started(main, "tbapp://openOutside/https//news.example/a"));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=a.b", started(main, "market://details?id=a.b"));
        // Unknown schemes and .apk files on other hosts are also handed out as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " foo://bar", started(main, "foo://bar"));
        assertEquals(Intent.ACTION_VIEW + " http://files.example/app.apk", started(main, "http://files.example/app.apk"));
    }

    @Test
    public void paymentLinksOpenTheirAppOrItsStorePage() {
        MainActivity main = main(null);
        // Without the payment app installed, its link opens the store page for that package. After
        // install, the link itself is started.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.lguplus.paynow", started(main, "lguthepay://pay?x=1"));
        // Only a prefix is compared, so text after the package id does not matter.
        assertTrue(started(main, "paypin://pay").startsWith(Intent.ACTION_VIEW + " market://details?id=com.skp.android.paypin"));
        install(main, "com.lguplus.paynow");
        assertEquals(Intent.ACTION_VIEW + " lguthepay://pay?x=1", started(main, "lguthepay://pay?x=1"));

        // Without its app, smartxpay-transfer starts nothing at once and shows a dialog first. The
        // positive button then opens the store page, once the looper has run.
        assertTrue(route(main, "smartxpay-transfer://pay"));
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=kr.co.uplus.ecredit", shadowOf(main).getNextStartedActivity().getDataString());
        install(main, "kr.co.uplus.ecredit");
        assertEquals(Intent.ACTION_VIEW + " smartxpay-transfer://pay", started(main, "smartxpay-transfer://pay"));
    }

    @Test
    public void siteLinksStayOtherHostsLoadInTheViewAndAppLinksAreConsumed() {
        MainActivity main = main(null);
        // A link on the site's own host returns false and leaves the loaded URL unchanged. A link
        // on another web host is loaded by the app into the same view.
        String before = lastUrl(main);
        assertFalse(route(main, "https://m.market.example/mobile/product/2"));
        assertEquals(before, lastUrl(main));
        assertTrue(route(main, "https://pay.example/checkout"));
        assertEquals("https://pay.example/checkout", lastUrl(main));

        // historyDel clears the WebView history. The next three links are consumed without
        // starting anything.
        assertTrue(route(main, "tbapp://historyDel"));
        assertTrue(shadowOf(main.webHelper.webView).wasClearHistoryCalled());
        for (String consumed : new String[] {"tbapp://hideLoading", "tbapp://adbrix?e=1", "tbapp://adbrixFirst"}) {
            assertTrue(route(main, consumed));
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        // windowClose finishes the main screen.
        assertTrue(route(main, "tbapp://windowClose"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void windowOpenShowsThePageInAWebActivityOfItsOwn() throws Exception {
        MainActivity main = main(null);
        String page = AppConfig.baseUrl + "/mobile/event/1";
        // windowOpen/ followed by a full URL starts a WebActivity with that URL as initUrl.
        assertTrue(route(main, "tbapp://windowOpen/" + page));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(page, open.getStringExtra("initUrl"));

        // The new window loads initUrl on setup. The page callbacks are then run in their normal
        // order, and the test expects none of them to throw.
        WebActivity window = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        WebView view = window.webHelper.webView;
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        shadowOf(view).getWebViewClient().onPageFinished(view, page);

        // The bridge's class may not be public, so its methods are found by reflection and made
        // accessible before they are called.
        Object bridge = shadowOf(view).getJavascriptInterface("iwtJSInterface");
        java.lang.reflect.Method windowOpen = bridge.getClass().getMethod("tbAppWindowOpen", String.class);
        windowOpen.setAccessible(true);
        // Opening from inside a window starts yet another window with the given initUrl, and
        // windowClose finishes the current one.
        windowOpen.invoke(bridge, AppConfig.mainUrl);
        assertEquals(AppConfig.mainUrl, shadowOf(window).getNextStartedActivity().getStringExtra("initUrl"));
        java.lang.reflect.Method windowClose = bridge.getClass().getMethod("tbAppWindowClose");
        windowClose.setAccessible(true);
        windowClose.invoke(bridge);
        assertTrue(window.isFinishing());

        // An initUrl on another host is not loaded in the window. The window loads the site root
        // instead and passes the outside URL to a VIEW intent.
        WebActivity outside = Robolectric.buildActivity(WebActivity.class,
                new Intent(main, WebActivity.class).putExtra("initUrl", "https://news.example/b")).setup().get();
        assertEquals("https://m.market.example", shadowOf(outside.webHelper.webView).getLastLoadedUrl());
        assertEquals("https://news.example/b", shadowOf(outside).getNextStartedActivity().getDataString());
    }

    @Test
    public void uploadLinksAskForPermissionsAndOpenTheChoosers() {
        MainActivity main = main(null);
        // Registers a camera app so the capture intent resolves and the chooser gets a camera
        // entry.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // imageUpload requests READ_MEDIA_IMAGES under PERMISSION_REQUEST_CODE. It also starts a
        // chooser with request code 2014, whose first initial intent writes to cameraImageUri's
        // authority.
        assertTrue(route(main, "tbapp://imageUpload"));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(WebActivity.PERMISSION_REQUEST_CODE, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        ShadowActivity.IntentForResult chooser = forResult(main, 2014);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent picture = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(main.cameraImageUri.getAuthority(), ((Uri) picture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        assertTrue(route(main, "tbapp://videoUpload"));
        assertEquals("video/*", ((Intent) forResult(main, 2015).intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /**
     * Drops earlier for-result launches until one has the wanted code, so those entries are
     * consumed. If none matches, the queue returns null and the loop fails with
     * NullPointerException.
     */
    private static ShadowActivity.IntentForResult forResult(MainActivity main, int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started;
    }

    @Test
    public void aNewWindowOpensInADialogThatClosesWithThePage() {
        MainActivity main = main(null);
        WebView view = main.webHelper.webView;
        // WebView expects the transport as the message's obj, and onCreateWindow must fill it with
        // the popup view.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, resultMsg));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView popup = transport.getWebView();
        // Both the main view and the popup must refuse mixed content.
        for (WebView shown : new WebView[] {view, popup}) {
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, shown.getSettings().getMixedContentMode());
        }
        // Closing the popup through its own chrome client must dismiss the dialog that holds it.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void jsAlertAndConfirmHandTheChoiceBack() {
        MainActivity main = main(null);
        WebView view = main.webHelper.webView;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        AtomicBoolean confirmed = new AtomicBoolean();
        // The receiver records the final outcome, so the result of pressing the alert's button can
        // be observed.
        JsResult alert = new JsResult(result -> confirmed.set(result.getResult()));
        assertTrue(chrome.onJsAlert(view, AppConfig.mainUrl, "saved", alert));
        // idleMainLooper runs any work the click posted before the outcome is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed.get());

        JsResult confirm = new JsResult(result -> confirmed.set(result.getResult()));
        // The confirm dialog shows the page's message, and the negative button must cancel the
        // JsResult.
        assertTrue(chrome.onJsConfirm(view, AppConfig.mainUrl, "delete?", confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("delete?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    /**
     * A minimal main-frame GET request, used to call the Apple login client's request-based
     * shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Searches the dialog's view tree depth-first and returns the first WebView it finds, or null
     * if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void signInsHandTheirResultToThePage() {
        MainActivity main = main(null);
        // googleAuth starts the Google sign-in intent under request code 1021. A cancelled result
        // loads the intro page. An OK result calls socialMemIns with the id, email and display
        // name quoted, in that order.
        assertTrue(route(main, "tbnative://call?param=googleAuth"));
        ShadowActivity.IntentForResult signIn = forResult(main, 1021);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        main.onActivityResult(1021, Activity.RESULT_CANCELED, null);
        assertEquals("https://m.market.example/mobile/intro", lastUrl(main));
        main.onActivityResult(1021, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("email", "kim@mail.example").putExtra("displayName", "Kim"));
        assertEquals("javascript:socialMemIns('g-1','kim@mail.example','Kim')", lastUrl(main));

        // The Naver login scheme is handled in the app and passes the access token to
        // setDeviceTokenData. The test only needs the token to be non-null.
        assertTrue(route(main, "quarizo-naverlogin://login"));
        String token = OAuthLogin.getInstance().getAccessToken(main);
        assertNotNull(token);
        assertEquals("javascript:setDeviceTokenData('" + token + "')", lastUrl(main));

        // appleAuth shows a dialog whose WebView loads Apple's authorize endpoint. Apple's own
        // pages stay in that view, and reaching the site's /api/apple/return closes the dialog.
        assertTrue(route(main, "tbnative://call?param=appleAuth"));
        Dialog apple = ShadowDialog.getLatestDialog();
        WebView login = findWebView(apple.getWindow().getDecorView());
        assertTrue(shadowOf(login).getLastLoadedUrl().startsWith("https://appleid.apple.com/auth/authorize?"));
        WebViewClient client = shadowOf(login).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(login, request("https://appleid.apple.com/auth/next")));
        assertTrue(apple.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(login, request(AppConfig.baseUrl + "/api/apple/return?success=true")));
        assertFalse(apple.isShowing());
        // The dialog is shown again to check that the page-finished path closes it too.
        apple.show();
        client.onPageFinished(login, AppConfig.baseUrl + "/api/apple/return");
        assertFalse(apple.isShowing());
    }

    @Test
    public void downloadsGoToDownloadsNamedFromTheHeaderOrTheUrl() throws Exception {
        MainActivity main = main(null);
        WebView view = main.webHelper.webView;
        // The first file is named from the quoted filename in Content-Disposition. The second
        // takes the last URL segment because its header is empty. Both go to the public Download
        // folder.
        shadowOf(view).getDownloadListener().onDownloadStart(AppConfig.baseUrl + "/files/7", "ua",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        shadowOf(view).getDownloadListener().onDownloadStart(AppConfig.baseUrl + "/files/guide.pdf", "ua",
                "", "application/pdf", 10);

        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        Uri first = shadowOf(shadowOf(downloads).getRequest(0)).getDestination();
        Uri second = shadowOf(shadowOf(downloads).getRequest(1)).getDestination();
        assertTrue(first.getPath().endsWith("/Download/report.pdf"));
        assertTrue(second.getPath().endsWith("/Download/guide.pdf"));

        // APK links on the site are fetched by the app itself. The loop serves different bytes
        // under the same name twice, so the second install must expose the new content, not the
        // earlier file.
        TestSupport.server();
        for (byte[] served : new byte[][] {{1, 2, 3}, {4, 5}}) {
            Files.write(Files.createDirectories(StubServer.DIR.resolve("files")).resolve("app.apk"), served);
            // Resetting the toasts makes await wait for this round's toast rather than match the
            // previous one.
            ShadowToast.reset();
            assertTrue(route(main, AppConfig.baseUrl + "/files/app.apk"));
            TestSupport.await(() -> "download complete".equals(ShadowToast.getTextOfLatestToast()));
            Intent install = shadowOf(main).getNextStartedActivity();
            // The install intent views the file through a content URI with the APK MIME type, and
            // reading that URI must return exactly the served bytes.
            assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive content",
                    install.getAction() + " " + install.getType() + " " + install.getData().getScheme());
            assertArrayEquals(served, main.getContentResolver().openInputStream(install.getData()).readAllBytes());
        }
    }
}
