/*
 * Exercises MainActivity under Robolectric through its public fields and callbacks. The tests
 * cover the page it opens from an intent or a link, the splash, the permission requests after the
 * notice, the bottom bar, the page's tbnative calls, back, volume and menu keys, new intents, the
 * in-app update flow and the Play services check. Screens are built with TestSupport.main, and
 * most checks read the web view's last loaded URL through TestSupport.lastUrl. Update availability
 * is a static on AppUpdateManager that tests change and the After method resets.
 */
package kr.co.quarizo.mobile;

import static kr.co.quarizo.mobile.TestSupport.lastUrl;
import static kr.co.quarizo.mobile.TestSupport.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.play.core.appupdate.AppUpdateManager;

import app.webview.AppConfig;
import app.webview.AppUtils;
import app.webview.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The page expected whenever initUrl is absent or refused.
     */
    private static final String DEFAULT_URL = "https://m.market.example/mobile/intro";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noUpdate() {
        // The last test shows that 1 starts no update; the static would otherwise carry one test's
        // setting into the next.
        AppUpdateManager.setUpdateAvailability(1);
    }

    private Intent intent() {
        return new Intent(app, MainActivity.class);
    }

    private static Intent link(String initUrl) {
        // The page travels URL-encoded in the initUrl query parameter, so its colon and slashes
        // arrive as %3A and %2F.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("quarizo://link?initUrl=" + Uri.encode(initUrl)));
    }

    /** The next activity started for a result with that action, passing over the others. */
    private static ShadowActivity.IntentForResult startedForResult(MainActivity main, String action) {
        ShadowActivity.IntentForResult started;
        do {
            // Takes started-for-result intents in order and drops those with another action;
            // returns null once none are left.
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        return started;
    }

    /** The user denies the pending permission request, answered as the system answers it. */
    private static void deny(MainActivity main) {
        // The shadow records what was asked, while the system's request itself shows up as an
        // ACTION_REQUEST_PERMISSIONS activity started for a result.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        Intent asked = startedForResult(main, PackageManager.ACTION_REQUEST_PERMISSIONS).intent;
        // One denied entry, matching the single permission each request in this flow asks for.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
    }

    private static void call(MainActivity main, String url) {
        // Goes through the same URL override the web view calls on navigation, so tbnative and
        // tbapp links reach the app.
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, url);
    }

    @Test
    public void theMainPageIsTheDefaultOrAnInitUrlOnTheAppsHost() {
        // A product page on the app's host is accepted both as an extra and through the link.
        String page = AppConfig.baseUrl + "/mobile/product/1";
        assertEquals(page, lastUrl(main(intent().putExtra("initUrl", page))));
        assertEquals(page, lastUrl(main(link(page))));
        // A foreign host, a javascript: URL and a non-http scheme on the right host all fall back
        // to DEFAULT_URL.
        assertEquals(DEFAULT_URL, lastUrl(main(intent().putExtra("initUrl", "https://evil.example/mobile/main"))));
        assertEquals(DEFAULT_URL, lastUrl(main(intent().putExtra("initUrl", "javascript:alert(1)"))));
        assertEquals(DEFAULT_URL, lastUrl(main(link("ftp://m.market.example/x"))));
    }

    @Test
    public void theSplashFollowsProgressThenTheNoticeAsksForPermissionsOneByOne() {
        MainActivity main = main(intent());
        main.updateProgress(40);
        // Splash progress only moves forward: 20 after 40 leaves the bar at 40.
        main.updateProgress(20);
        assertEquals(40, main.spProgress.getProgress());

        // Reaching 100 hides the splash and counts one run in getRunCnt.
        main.updateProgress(100);
        assertEquals(View.GONE, main.spLayout.getVisibility());
        assertEquals(1, main.prefs.getInt("getRunCnt", 0));
        // After the splash, progress goes to the web view's own bar, which can go back down.
        main.updateProgress(30);
        assertEquals(30, main.wvProgress.getProgress());

        // The notice shown once the splash ends; its OK starts the permission chain with request
        // code 0 for CALL_PHONE.
        ConfirmDialog notice = (ConfirmDialog) ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // a phone denial leads to the app's settings, and the way back asks again
        deny(main);
        // The positive button of the alert shown after the phone denial leads to the app's details
        // in settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver their clicks through a posted message, so the looper must
        // run before the started activity can be found.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = startedForResult(main, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Request code 4 marks the return from settings, which the test replays below.
        assertEquals(4, settings.requestCode);
        // Granted before the return, so the activity finds the phone permission in place and goes
        // on to the next request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Called directly, because no settings screen runs to send a result back.
        main.onActivityResult(4, 0, null);

        String[] next = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        // Each denial leads straight to the next request, with codes 1 to 3 in this order.
        for (int code = 1; code <= 3; code++) {
            request = shadowOf(main).getLastRequestedPermission();
            assertEquals(code, request.requestCode);
            assertEquals(next[code - 1], request.requestedPermissions[0]);
            deny(main);
        }
    }

    @Test
    public void theBottomBarLoadsItsPages() {
        MainActivity main = main(intent());
        int[] buttons = {R.id.btn_main, R.id.btn_wish_product, R.id.btn_my_quarizo, R.id.btn_prod_regist, R.id.btn_latest};
        String[] pages = {AppConfig.mainUrl, AppConfig.wishListUrl, AppConfig.myServiceUrl, AppConfig.productRegistUrl, AppConfig.latestInfoUrl};
        // Parallel arrays: button i must load page i.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i], lastUrl(main));
        }
    }

    @Test
    public void thePageCallsTheAppAndGetsItsAnswers() {
        MainActivity main = main(intent());
        // Counts from the page land in the bottom bar's badges, and the recent count also makes
        // its badge visible.
        call(main, "tbnative://call?param=compareCnt&cnt=3");
        call(main, "tbnative://call?param=recentCnt&cnt=5");
        assertEquals("3", ((TextView) main.findViewById(R.id.tv_compare)).getText().toString());
        assertEquals("5", ((TextView) main.findViewById(R.id.tv_last)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_last).getVisibility());
        // splashHide hides the splash even though progress never reached 100.
        call(main, "tbnative://call?param=splashHide");
        assertEquals(View.GONE, main.spLayout.getVisibility());

        // appVersion answers by running callAppVer in the page.
        call(main, "tbnative://call?param=appVersion");
        assertEquals("javascript:callAppVer()", lastUrl(main));
        // reviewExist stores Y under PREF_REVIEW and leaves the appVersion answer unchanged.
        call(main, "tbnative://call?param=reviewExist");
        call(main, "tbnative://call?param=appVersion");
        assertEquals("javascript:callAppVer()", lastUrl(main));
        assertEquals("Y", main.prefs.getString("PREF_REVIEW", "N"));
        // getReview hands the stored flag back to the page.
        call(main, "tbnative://call?param=getReview");
        assertEquals("javascript:getReview('Y')", lastUrl(main));

        // Seeds the run count and the token sequence; reviewPopOpenY passes them to the page as
        // strings after the Android id.
        main.prefs.edit().putInt("getRunCnt", 4).putLong("DEVICE_TOKEN_SEQ", 9).commit();
        call(main, "tbnative://call?param=reviewPopOpenY");
        assertEquals("javascript:showReviewWrite('" + AppUtils.getAndroidId(main) + "','4','9')", lastUrl(main));

        // pushSeq stores the sequence as a long and marks pushes as read.
        call(main, "tbnative://call?param=pushSeq&seq=77");
        assertEquals(77, main.prefs.getLong("pushLastSeq", 0));
        assertEquals("Y", main.prefs.getString("pushReadYN", "N"));
        main.prefs.edit().putString("PREF_ALLOW_PUSH", "N").commit();
        // With N stored beforehand, the answer is Y, then the stored N, then Y, in the order the
        // assertion fixes.
        call(main, "tbnative://call?param=pushInfo&allowPush=Y&allowPushNight=Y");
        assertEquals("javascript:setAllowPushInfo('Y','N','Y')", lastUrl(main));

        // getPushList loads the push list page on the site domain instead of calling a script.
        call(main, "tbnative://call?param=getPushList");
        assertEquals(AppConfig.siteDomain + "/mobile/setting/pushList", lastUrl(main));

        // setAlarmSetting opens this app's page in the system settings through a package: URI.
        call(main, "tbnative://call?param=setAlarmSetting");
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kr.co.quarizo.mobile", settings.getData().toString());
    }

    @Test
    public void backGoesBackOrAsksToExitAndVolumeKeysSetMusicVolume() {
        MainActivity main = main(intent());
        // With history available, back steps back and no exit dialog appears.
        shadowOf(main.webHelper.webView).setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(main.webHelper.webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // On the main page, back asks to exit instead and makes no further goBack call.
        main.webHelper.loadPage(main.getString(R.string.app_main_url));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(main.webHelper.webView).getGoBackInvocations());
        assertEquals("종료확인", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        AudioManager audio = main.getSystemService(AudioManager.class);
        // The volume key is consumed (onKeyDown returns true) and raises the music stream one
        // step, from 5 to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theOptionsMenuDrivesTheWebView() {
        MainActivity main = main(intent());
        // RoboMenu lets onCreateOptionsMenu inflate its five items without a real action bar.
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(5, menu.size());
        main.onOptionsItemSelected(menu.findItem(R.id.menuUp));
        // menuUp scrolls by script to y=1.
        assertEquals("javascript:window.scrollTo(0,1)", lastUrl(main));
        // Two history entries give back and forward something to act on; back, forward and refresh
        // must each reach the web view exactly once.
        shadowOf(main.webHelper.webView).pushEntryToHistory(AppConfig.mainUrl);
        shadowOf(main.webHelper.webView).pushEntryToHistory(AppConfig.wishListUrl);
        main.onOptionsItemSelected(menu.findItem(R.id.menuBack));
        main.onOptionsItemSelected(menu.findItem(R.id.menuForward));
        main.onOptionsItemSelected(menu.findItem(R.id.menuRefresh));
        assertEquals(1, shadowOf(main.webHelper.webView).getGoBackInvocations());
        assertEquals(1, shadowOf(main.webHelper.webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(main.webHelper.webView).getReloadInvocations());
        main.onOptionsItemSelected(menu.findItem(R.id.menuExit));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("종료 알림", shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // As before, the button's click runs only once the looper does.
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
    }

    @Test
    public void aNewIntentLoadsOnSitePagesAndSendsOthersToTheBrowser() {
        // A single controller keeps the same activity, so each newIntent goes to onNewIntent
        // instead of creating a new instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent()).setup();
        String page = AppConfig.baseUrl + "/mobile/event/3";
        controller.newIntent(link(page));
        assertEquals(page, lastUrl(controller.get()));
        controller.newIntent(intent().putExtra("initUrl", AppConfig.mainUrl));
        assertEquals(AppConfig.mainUrl, lastUrl(controller.get()));

        // An off-site initUrl keeps the current page and opens that address elsewhere with
        // ACTION_VIEW.
        controller.newIntent(intent().putExtra("initUrl", "https://news.example/a"));
        assertEquals(AppConfig.mainUrl, lastUrl(controller.get()));
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/a", browser.getDataString());
    }

    @Test
    public void anAllowedUpdateStartsOnCreateAndOneInProgressResumes() {
        // Play services are installed first, so the update check runs with them present.
        TestSupport.installPlayServices();
        // With 2, creation starts the update flow with request code 2023, and only once.
        AppUpdateManager.setUpdateAvailability(2);
        MainActivity main = main(intent());
        ShadowActivity.IntentForResult update = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppUpdateManager.ACTION_UPDATE_FLOW, update.intent.getAction());
        assertEquals(2023, update.requestCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // With 3, the flow starts at creation and again at each resume.
        AppUpdateManager.setUpdateAvailability(3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent()).setup();
        assertEquals(2023, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        controller.pause().resume();
        assertEquals(2023, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);

        // With 1, nothing starts.
        AppUpdateManager.setUpdateAvailability(1);
        assertNull(shadowOf(main(intent())).getNextStartedActivityForResult());
    }

    @Test
    public void resumeChecksPlayServicesAndTheWebViewFollowsTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent()).setup();
        // Without Play services, resume opens their market: details page.
        assertEquals("market://details?id=com.google.android.gms",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Pause and resume are passed on to the web view.
        controller.pause();
        assertTrue(shadowOf(controller.get().webHelper.webView).wasOnPauseCalled());

        TestSupport.installPlayServices();
        controller.resume();
        assertTrue(shadowOf(controller.get().webHelper.webView).wasOnResumeCalled());
        // Once Play services are installed, resume starts nothing.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
