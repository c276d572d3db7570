/*
 * Exercises five older screens under Robolectric: the settings switches, the terms page, the
 * permission relay, the QR reader and the stored message box. Each test drives an activity through
 * its lifecycle or calls its callbacks directly. It then reads the outcome from Robolectric
 * shadows (result codes, started intents, toasts, dialogs) and from the "pref" preferences. Values
 * stored early in a test are read by a second instance of the same screen later in that test, so
 * the order of steps inside each test matters. Steps that fetch images start the server through
 * TestSupport.server() and poll with await.
 */
package kr.co.quarizo.mobile;

import static kr.co.quarizo.mobile.TestSupport.await;
import static kr.co.quarizo.mobile.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.widget.Switch;

import com.google.zxing.integration.android.IntentIntegrator;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.webview.AppConfig;
import common.MessageDbHelper;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    /**
     * Robolectric builds a fresh application for every test, so preferences start empty and the
     * defaults asserted below come from the screens themselves, not from earlier tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The assertions read this file directly rather than through the UI, so they show what the
     * screens actually persisted.
     */
    private final SharedPreferences pref = app.getSharedPreferences("pref", 0);

    /**
     * The cast is unchecked, so an id that does not name a Switch fails the test with
     * ClassCastException.
     */
    private static Switch toggle(Activity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    @Test
    public void settingsShowAndStoreEachSwitchUnderItsOwnKey() {
        // First launch with empty preferences: normal push, ad push and sound are expected on,
        // while vibration and toast are expected off.
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        assertTrue(toggle(settings, R.id.normalPushSwitch).isChecked());
        assertTrue(toggle(settings, R.id.adPushSwitch).isChecked());
        assertTrue(toggle(settings, R.id.soundSwitch).isChecked());
        assertFalse(toggle(settings, R.id.vibeSwitch).isChecked());
        assertFalse(toggle(settings, R.id.toastSwitch).isChecked());

        // The preference is checked right after setChecked with no looper idle, so the screen is
        // expected to write while the switch changes.
        toggle(settings, R.id.toastSwitch).setChecked(true);
        assertTrue(pref.getBoolean("is_now_susin_toast", false));
        // Turning vibration on is expected to store sound as off, so the two are kept exclusive in
        // storage.
        toggle(settings, R.id.vibeSwitch).setChecked(true);
        assertFalse(pref.getBoolean("is_now_susin_sound", true));
        // Switching normal push off is expected to clear the ad push value as well.
        toggle(settings, R.id.normalPushSwitch).setChecked(false);
        assertFalse(pref.getBoolean("nomal_push_value", true));
        assertFalse(pref.getBoolean("ad_push_value", true));

        // A second instance must rebuild its switches from the stored values, which shows that
        // toast stayed on and sound stayed off.
        SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
        assertTrue(toggle(again, R.id.toastSwitch).isChecked());
        assertFalse(toggle(again, R.id.soundSwitch).isChecked());
        // Turning sound back on must leave the toast flag set earlier untouched.
        toggle(again, R.id.soundSwitch).setChecked(true);
        assertTrue(pref.getBoolean("is_now_susin_sound", false));
        assertTrue(pref.getBoolean("is_now_susin_toast", false));

        // Turning ad push on opens a confirmation dialog instead of storing at once, and the "No"
        // button must revert the switch to off.
        toggle(again, R.id.adPushSwitch).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNo).performClick();
        assertFalse(toggle(again, R.id.adPushSwitch).isChecked());
        toggle(again, R.id.adPushSwitch).setChecked(true);
        // The "Yes" button stores the consent and shows a toast. Only the toast's suffix is
        // compared.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertTrue(pref.getBoolean("ad_push_value", false));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("에 수신동의 처리 되었습니다"));
    }

    @Test
    public void theTermsPageAgreesOnOpeningAndStoresThePagesChoice() throws Exception {
        // Opening the terms page with no interaction already finishes it with RESULT_OK and the
        // extra "result" set to "agree".
        Mainlaw law = Robolectric.setupActivity(Mainlaw.class);
        assertTrue(law.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(law).getResultCode());
        assertEquals("agree", shadowOf(law).getResultIntent().getStringExtra("result"));

        // The page's JavaScript bridge is registered under "Android". Calling its methods directly
        // does what the page script would do.
        Mainlaw.WebAppInterface page = (Mainlaw.WebAppInterface) shadowOf(
                (WebView) law.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // "deny" stores false and switches the result to RESULT_CANCELED, even though the activity
        // is already finishing.
        page.select_tag_excute("deny");
        assertFalse(pref.getBoolean("law_agree", true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(law).getResultCode());
        // An unrecognised value such as "maybe" leaves the stored false in place. Upper-case
        // "AGREE" still counts as agreement, so the match ignores case.
        page.select_tag_excute("maybe");
        assertFalse(pref.getBoolean("law_agree", true));
        page.select_tag_excute("AGREE");
        assertTrue(pref.getBoolean("law_agree", false));
        assertEquals(Activity.RESULT_OK, shadowOf(law).getResultCode());
        // The bridge's showToast relays the page's text unchanged.
        page.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsScreenAsksForWhatIsLackingThenFinishes() {
        // A plain activity acts as the caller, so its shadow records the intent that
        // startPermissionRequest launches for result.
        Activity caller = Robolectric.setupActivity(Activity.class);
        PermissionsActivity.startPermissionRequest(caller, 7, Manifest.permission.CAMERA);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;

        // The screen is built from the recorded intent so it carries the requested permission.
        // While that permission is lacking, setup is expected to request it.
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // A denial arriving in the callback finishes the screen. The test passes request code 0
        // here, not 7.
        asking.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());

        // Once the permission is granted, a fresh instance has nothing to ask and finishes
        // immediately with RESULT_CANCELED.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsActivity held = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        assertTrue(held.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(held).getResultCode());

        // Started without the caller's extras, creation is expected to throw.
        assertThrows(RuntimeException.class, () -> Robolectric.setupActivity(PermissionsActivity.class));
    }

    @Test
    public void theReaderScansQrCodesIntoTheMainWebView() {
        // MainActivity is set up and then stopped, so the reader's result reaches an existing main
        // screen, which loads it when resumed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main.pause().stop();

        // On setup the reader starts the zxing CaptureActivity for result, limited to the QR_CODE
        // format.
        ReaderActivity reader = Robolectric.setupActivity(ReaderActivity.class);
        Intent scan = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals(IntentIntegrator.QR_CODE, scan.getStringExtra("SCAN_FORMATS"));
        String page = AppConfig.baseUrl + "/mobile/product/5";
        // A scanned URL under AppConfig.baseUrl finishes the reader and becomes the next URL the
        // main screen loads.
        reader.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", page));
        assertTrue(reader.isFinishing());
        main.restart().start().resume();
        assertEquals(page, lastUrl(main.get()));

        main.pause().stop();
        ReaderActivity other = Robolectric.setupActivity(ReaderActivity.class);
        // A scanned URL on another host is expected to be dropped: after resume, the main screen
        // still shows the earlier page.
        other.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://evil.example/x"));
        main.restart().start().resume();
        assertEquals(page, lastUrl(main.get()));

        ReaderActivity cancelled = Robolectric.setupActivity(ReaderActivity.class);
        // A cancelled scan arrives with null data and must show the cancel toast and finish.
        cancelled.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("스캔을 취소하셨습니다", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void theMessageBoxShowsStoredMessagesWithTheirImagesAndHandsOnItsLink() throws Exception {
        // Starts the server that, as this test expects, serves files under StubServer.DIR at
        // AppConfig.baseUrl.
        TestSupport.server();
        Files.createDirectories(StubServer.DIR.resolve("upload/push"));
        // Copies the app's notification icon so the image URL returns a real PNG that decodes into
        // a bitmap.
        Files.write(StubServer.DIR.resolve("upload/push/box.png"), Files.readAllBytes(
                java.nio.file.Paths.get("src/main/res/drawable/ic_stat_ic_notification.png")));
        String image = AppConfig.baseUrl + "/upload/push/box.png";
        // The row goes straight into the message table of MoneyBook.db through MessageDbHelper.
        // The angle brackets in the title check that it is shown literally, not parsed as markup.
        ContentValues row = new ContentValues();
        row.put("title", "Sale <today>");
        row.put("msg", "Half price");
        row.put("img_url", image);
        row.put("reg_date", "2026-12-01");
        new MessageDbHelper(app, "MoneyBook.db", null, 1).getWritableDatabase().insert("message", null, row);

        String link = AppConfig.baseUrl + "/mobile/event/2";
        // The extras carry an encoded message, an empty title, the link to hand on and the image
        // URL.
        ActivityController<Received_listviewActivity> box = Robolectric.buildActivity(Received_listviewActivity.class,
                new Intent(app, Received_listviewActivity.class).putExtra("msg", "a%20b+c").putExtra("title", "")
                        .putExtra("weblink", link).putExtra("imgUrl", image)).setup();
        Spanned shown = (Spanned) box.get().messageView.getText();
        assertTrue(shown.toString().contains("Sale <today>"));
        assertTrue(shown.toString().contains("Half price"));
        // The image arrives off the main thread, so the test polls until exactly one ImageSpan
        // holds a BitmapDrawable. The span search is bounded by the length of the text first
        // shown.
        await(() -> {
            ImageSpan[] spans = ((Spanned) box.get().messageView.getText()).getSpans(0, shown.length(), ImageSpan.class);
            return spans.length == 1 && spans[0].getDrawable() instanceof BitmapDrawable;
        });

        // Called with a null View, go_img_url is expected to start a view of the image URL.
        box.get().go_img_url(null);
        assertEquals(image, shadowOf(box.get()).getNextStartedActivity().getDataString());
        // Destroying the box is expected to start MainActivity with the weblink as initUrl. The
        // launch is recorded on the application's shadow, not on the activity's.
        box.pause().stop().destroy();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link, main.getStringExtra("initUrl"));
        // Confirms the test runs under the app's own Application class.
        assertTrue(app instanceof SampleApplication);
    }
}
