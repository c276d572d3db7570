/*
 * Drives the app's network paths against the local stub server and checks both sides: what the
 * server logged and what the activity hands back to its page. Each test goes in through
 * MainActivity's web helper, onActivityResult, uploadImage or ApiClient. It then reads the stub's
 * logs by name (receipts.log, devices.log) and the WebView's last loaded javascript: URL.
 * Background work is waited for with await, which pumps the main looper; checks that something did
 * not happen sleep for a fixed time and then count log records. setUp resets the server before
 * every test, so a log's first record belongs to the running test.
 */
package kr.co.quarizo.mobile;

import static kr.co.quarizo.mobile.TestSupport.await;
import static kr.co.quarizo.mobile.TestSupport.lastUrl;
import static kr.co.quarizo.mobile.TestSupport.main;
import static kr.co.quarizo.mobile.TestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.webview.ApiClient;
import app.webview.AppConfig;
import app.webview.AppUtils;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SiteServerTest {
    /**
     * The Robolectric application, used here for the notification manager and for the cache folder
     * that picked images are written to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test so the logs hold only what this test causes.
        TestSupport.server();
    }

    /**
     * Parameters of a push receipt for DEVICE_TOKEN_SEQ 7 and SEND_SEQ 11. The seq is a Long and
     * the send seq a String, yet the server logs both as text, so the first test reads them back
     * as "7" and "11".
     */
    private static Map<String, Object> receipt(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("DEVICE_TOKEN_SEQ", 7L);
        params.put("SEND_SEQ", "11");
        params.put("DT_TYPE", type);
        return params;
    }

    /**
     * Number of records in a log. The checked exception from records is wrapped so this can run
     * inside await's BooleanSupplier lambdas, which cannot throw it.
     */
    private static int count(String log) {
        try {
            return records(log).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void apiClientPostsTheParamsAndReadsTheJsonAnswer() throws Exception {
        // A well-formed "RV" receipt is answered with RESULT OK and logged by the server with its
        // three fields.
        JSONObject answer = ApiClient.request(AppConfig.pushReceiveUrl, receipt("RV"));

        assertEquals("OK", answer.getString("RESULT"));
        Map<String, String> receipt = records("receipts.log").get(0);
        assertEquals("7", receipt.get("DEVICE_TOKEN_SEQ"));
        assertEquals("11", receipt.get("SEND_SEQ"));
        assertEquals("RV", receipt.get("DT_TYPE"));
    }

    @Test
    public void apiClientFailuresAreIOExceptionsThatRequestJsonOnlyLogs() throws Exception {
        // Three ways to fail all reach the caller as IOException: a DT_TYPE the server rejects, an
        // unknown path on the site, and a port with nothing listening.
        assertThrows(IOException.class, () -> ApiClient.request(AppConfig.pushReceiveUrl, receipt("XX")));
        assertThrows(IOException.class, () -> ApiClient.request(AppConfig.baseUrl + "/no/such/api", receipt("RV")));
        assertThrows(IOException.class, () -> ApiClient.request("https://localhost:1/", receipt("RV")));

        // The same rejected call through requestJson runs off the main thread; after 500 ms its
        // callback has still not been called.
        AtomicBoolean called = new AtomicBoolean();
        main(null).requestJson(AppConfig.pushReceiveUrl, receipt("XX"), result -> called.set(true));
        Thread.sleep(500);
        assertFalse(called.get());
    }

    @Test
    public void deviceInfoRegistersTheDeviceAndAnswersThePage() throws Exception {
        MainActivity main = main(null);
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbnative://call?param=deviceInfo&allowPush=Y&allowPushNight=N");
        // Registration runs in the background, and the page is answered only once the server has
        // replied.
        await(() -> lastUrl(main).startsWith("javascript:pushResResult"));

        Map<String, String> device = records("devices.log").get(0);
        assertEquals("ANDROID", device.get("DEVICE_TYPE"));
        assertEquals(AppUtils.getAndroidId(main), device.get("DEVICE_ID"));
        assertEquals("Y", device.get("ALLOW_PUSH"));
        assertEquals("N", device.get("ALLOW_NIGHT_PUSH"));
        // The URL gives no notice setting, yet Y is sent, so notice push starts as on.
        assertEquals("Y", device.get("ALLOW_NOTICE_PUSH"));
        // The page gets the two choices and the MODIFY_DATE the server stored, quoted as
        // JavaScript string arguments.
        assertEquals("javascript:pushResResult('Y','N','" + device.get("MODIFY_DATE") + "')", lastUrl(main));
        SharedPreferences prefs = main.prefs;
        // The server's SEQ and the token that was sent are kept in prefs, and first-run is cleared
        // to N.
        assertEquals(Long.parseLong(device.get("SEQ")), prefs.getLong("DEVICE_TOKEN_SEQ", 0));
        assertEquals(device.get("DEVICE_TOKEN"), prefs.getString("DEVICE_TOKEN", ""));
        assertEquals("N", prefs.getString("PREF_FIRST_RUN", "Y"));
    }

    @Test
    public void deviceInfoWithoutNotificationPermissionOnlyAsksThePage() throws Exception {
        // Notifications are turned off for the app before the activity is built.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity main = main(null);
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbnative://call?param=deviceInfo&allowPush=Y&allowPushNight=N");

        // Checked without await: the page is asked for its settings popup during the intercept
        // call itself.
        assertEquals("javascript:pushSettingPop()", lastUrl(main));
        // Waits 300 ms to give a stray registration time to arrive, then expects none.
        Thread.sleep(300);
        assertEquals(0, count("devices.log"));
    }

    @Test
    public void pushTogglesRegisterFirstThenTellThePage() throws Exception {
        MainActivity main = main(null);
        // Night push on and notice push off before toggling, so the later checks show which stored
        // values get sent.
        main.prefs.edit().putString("PREF_ALLOW_N_PUSH", "Y").putString("PREF_ALLOW_NOTICE_PUSH", "N").commit();

        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbnative://call?param=allowPush");
        // The toggle flips the stored value at once, from N or unset to Y, before any network
        // work.
        assertEquals("Y", main.prefs.getString("PREF_ALLOW_PUSH", "N"));
        // The page's second value, Y, comes from the preset PREF_ALLOW_N_PUSH.
        await(() -> lastUrl(main).startsWith("javascript:pushResResult('Y','Y'"));
        long seq = main.prefs.getLong("DEVICE_TOKEN_SEQ", 0);
        assertTrue(seq > 0);
        // The preset notice value N is what the registration sends.
        assertEquals("N", records("devices.log").get(0).get("ALLOW_NOTICE_PUSH"));

        // Second toggle: push goes off, and night push is cleared along with it.
        main.webHelper.shouldOverrideUrl(main.webHelper.webView, "tbnative://call?param=allowPush");
        assertEquals("N", main.prefs.getString("PREF_ALLOW_PUSH", "Y"));
        assertEquals("N", main.prefs.getString("PREF_ALLOW_N_PUSH", "Y"));
        // Turning push off does not register again. The page gets setAllowPush with the seq stored
        // by the first toggle, and the device log still holds one record.
        assertEquals("javascript:setAllowPush('" + seq + "','allowPush','N')", lastUrl(main));
        assertEquals(1, count("devices.log"));
    }

    @Test
    public void openingAPushSendsTheReadReceiptAndCancelsItsNotification() throws Exception {
        // A first activity stores seq 5 in the prefs that the push-opened activity below reads.
        main(null).prefs.edit().putLong("DEVICE_TOKEN_SEQ", 5).commit();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        // Notification id 21 matches the SEND_SEQ of the launching intent.
        notifications.notify(21, new Notification.Builder(context, "c").setSmallIcon(R.drawable.ic_stat_ic_notification).build());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("SEND_SEQ", "21")).setup();
        // Launching with SEND_SEQ 21 has cancelled that notification by the time setup returns, so
        // none are left.
        assertEquals(0, shadowOf(notifications).size());
        await(() -> count("receipts.log") == 1);
        Map<String, String> receipt = records("receipts.log").get(0);
        assertEquals("5", receipt.get("DEVICE_TOKEN_SEQ"));
        assertEquals("21", receipt.get("SEND_SEQ"));
        // RD marks the read receipt, where the first test sent RV.
        assertEquals("RD", receipt.get("DT_TYPE"));

        // A push opened while the activity runs arrives as a new intent. The page's setPushNewShow
        // is called, and a second receipt is sent.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("SEND_SEQ", "22"));
        assertEquals("javascript:setPushNewShow()", lastUrl(controller.get()));
        await(() -> count("receipts.log") == 2);

        // An empty SEND_SEQ and the text "null" both count as no push: after 300 ms there are
        // still only two receipts.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("SEND_SEQ", ""));
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("SEND_SEQ", "null"));
        Thread.sleep(300);
        assertEquals(2, count("receipts.log"));
    }

    /**
     * Writes a solid blue PNG of the given size to one fixed cache file, overwritten on each call.
     * It returns the file's URI, as a picker result would carry it.
     */
    private Uri pickedImage(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Native graphics mode, so the bitmap is really encoded, decoded and scaled; the stored file's
     * size is then read back with ImageIO.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedImageIsScaledAndUploadedForThePage() throws Exception {
        MainActivity main = main(null);
        main.webHelper.loadPage(AppConfig.productRegistUrl);
        // 2014 is the request code this activity handles as an image pick; the result intent
        // carries the picked URI.
        main.onActivityResult(2014, Activity.RESULT_OK, new Intent().setData(pickedImage(1200, 900)));
        await(() -> lastUrl(main).startsWith("javascript:appFileUploadResult('"));

        String url = lastUrl(main);
        // The page gets a JSON object as a quoted argument, so the text between (' and ') is
        // parsed.
        JSONObject answer = new JSONObject(url.substring(url.indexOf("('") + 2, url.lastIndexOf("')")));
        assertEquals("uploadImageTemp", answer.getString("uploadUrl"));
        assertEquals("product", answer.getString("type"));
        // The stub server keeps uploads under its folder, by upload URL and then by the returned
        // file name.
        BufferedImage stored = ImageIO.read(StubServer.DIR.resolve("common/uploadImageTemp")
                .resolve(answer.getJSONArray("files").getString(0)).toFile());
        // 1200x900 is stored as 600x450: halved, keeping the 4:3 shape.
        assertEquals(600, stored.getWidth());
        assertEquals(450, stored.getHeight());

        // Each row holds a page path, the expected upload URL and the expected type. Both mysell
        // pages give uploadImageTemp with pinNumber, and the main page gives uploadImageFromApp
        // with product. The earlier product-regist page gave uploadImageTemp with product, so the
        // page open at pick time decides both values.
        String[][] pages = {{"/mobile/mysell/sellProductDetail?no=1", "uploadImageTemp", "pinNumber"},
                {"/mobile/mysell/sellProductListView", "uploadImageTemp", "pinNumber"}, {"/mobile/main", "uploadImageFromApp", "product"}};
        for (String[] page : pages) {
            main.webHelper.loadPage(AppConfig.baseUrl + page[0]);
            main.onActivityResult(2014, Activity.RESULT_OK, new Intent().setData(pickedImage(300, 200)));
            await(() -> lastUrl(main).startsWith("javascript:appFileUploadResult('"));
            String result = lastUrl(main);
            // Matched as raw JSON text, so this check also depends on uploadUrl coming right
            // before type.
            assertTrue(result, result.contains("\"uploadUrl\":\"" + page[1] + "\",\"type\":\"" + page[2] + "\""));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUploadAnswerWithoutBodyShowsTheErrorDialog() throws Exception {
        MainActivity main = main(null);
        File text = new File(context.getCacheDir(), "note.txt");
        Files.write(text.toPath(), new byte[] {'h', 'i'});
        // A file that does not exist and a text file both fail before any request, so their two
        // dialogs are already shown when the calls return.
        main.uploadImage("uploadImageFromApp", Uri.fromFile(new File(context.getCacheDir(), "gone.png")), "product");
        main.uploadImage("uploadImageFromApp", Uri.fromFile(text), "product");
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        // An upload URL the server does not know fails on the network side instead.
        main.uploadImage("noSuchUpload", pickedImage(300, 200), "product");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image upload error", shadowOf(dialog).getTitle().toString());
    }
}
