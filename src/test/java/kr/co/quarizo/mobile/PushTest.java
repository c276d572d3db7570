/*
 * Covers push delivery: the main messaging service's filtering, receipts and notifications, the
 * older messaging service, the push popup and the manifest entries. The server from TestSupport is
 * started before every test. Pushed images are PNGs written under its upload/push folder, and
 * receipts and token registrations are read back from its log files through records. Messages are
 * built as RemoteMessage objects and passed straight to onMessageReceived. Results are checked
 * through the NotificationManager shadow, preferences and MainActivity's last loaded URL.
 */
package kr.co.quarizo.mobile;

import static kr.co.quarizo.mobile.TestSupport.await;
import static kr.co.quarizo.mobile.TestSupport.lastUrl;
import static kr.co.quarizo.mobile.TestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.webview.AppConfig;
import kr.co.quarizo.mobile.common.PopupActivity;
import kr.co.quarizo.mobile.fcm.QuarizoFirebaseMessagingService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    /** A PNG the stand-in site serves under /upload/push. */
    private static void pushImage(String name) throws Exception {
        Path folder = Files.createDirectories(StubServer.DIR.resolve("upload/push"));
        // A solid red 40 by 20 bitmap saved as PNG. The quality of 100 has no effect because PNG
        // is lossless.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(folder.resolve(name).toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Pairs keys and values from alternating arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its later value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Turns any error reading the log into an AssertionError, so callers need no checked exception
     * handling.
     */
    private static int receipts() {
        try {
            return records("receipts.log").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPushPassingItsSettingIsReceiptedMarkedAndNotified() throws Exception {
        pushImage("sale.png");
        SharedPreferences prefs = app.getSharedPreferences("QUARIZO_PREF", 0);
        // This DEVICE_TOKEN_SEQ of 3 is expected to appear in each receipt.
        prefs.edit().putLong("DEVICE_TOKEN_SEQ", 3).commit();
        QuarizoFirebaseMessagingService service = Robolectric.setupService(QuarizoFirebaseMessagingService.class);

        // Before the main screen exists and before push is allowed, none of these messages
        // produces a notification. The first has no psp, and the others carry psp A and N.
        service.onMessageReceived(new RemoteMessage("server", data("title", "t", "message", "m", "send_seq", "1"), null));
        service.onMessageReceived(new RemoteMessage("server", data("psp", "A", "send_seq", "2"), null));
        service.onMessageReceived(new RemoteMessage("server", data("psp", "N", "send_seq", "3"), null));
        assertEquals(0, shadowOf(notifications).size());

        // With the main screen open and PREF_ALLOW_PUSH set to Y, messages with psp A and E now
        // pass.
        MainActivity main = TestSupport.main(null);
        prefs.edit().putString("PREF_ALLOW_PUSH", "Y").commit();
        service.onMessageReceived(new RemoteMessage("server", data("psp", "A", "title", "Sale", "message", "Today only",
                "link", "/mobile/event/9", "send_seq", "41", "img", AppConfig.baseUrl + "/upload/push/sale.png"), null));
        service.onMessageReceived(new RemoteMessage("server", data("psp", "E", "title", "Notice", "message", "Read me",
                "send_seq", "42"), null));

        // A received push makes the open main screen call setPushNewShow and sets pushReadYN to N.
        assertEquals("javascript:setPushNewShow()", lastUrl(main));
        assertEquals("N", prefs.getString("pushReadYN", ""));
        // Receipts are sent in the background, so the test waits for both. It then checks that the
        // first carries token sequence 3 and type RV.
        await(() -> receipts() == 2);
        Map<String, String> receipt = records("receipts.log").get(0);
        assertEquals("3", receipt.get("DEVICE_TOKEN_SEQ"));
        assertEquals("RV", receipt.get("DT_TYPE"));

        // The notification id is the send_seq. The img URL yields a picture notification on
        // quarizo_channel_01. Tapping it opens MainActivity with the relative link joined to
        // AppConfig.baseUrl and send_seq passed as SEND_SEQ.
        Notification picture = shadowOf(notifications).getNotification(41);
        assertEquals("quarizo_channel_01", picture.getChannelId());
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(picture.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AppConfig.baseUrl + "/mobile/event/9", open.getStringExtra("initUrl"));
        assertEquals("41", open.getStringExtra("SEND_SEQ"));
        // A message without an image shows its text as big text.
        Notification text = shadowOf(notifications).getNotification(42);
        assertEquals("Read me", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A message with an empty send_seq adds no third notification.
        service.onMessageReceived(new RemoteMessage("server", data("psp", "E", "send_seq", ""), null));
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void theOlderServiceNotifiesMessagesWithABodyAndRegistersNewTokens() throws Exception {
        // A data-only message shows no notification. One with a notification payload shows its
        // title and body under id 0 and opens MainActivity.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("server", data("k", "v"), null));
        assertEquals(0, shadowOf(notifications).size());
        service.onMessageReceived(new RemoteMessage("server", data(), new RemoteMessage.Notification("Hello", "New items")));

        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New items", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // onNewToken stores the token as "token" in "pref" and registers it. The registration
        // sends ANDROID_ID both as the device id and in the phone-number field, with alram set to
        // 1.
        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("pref", 0).getString("token", ""));
        Map<String, String> registered = records("tokens.log").get(0);
        assertEquals("token-1", registered.get("regid"));
        String deviceId = String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        assertEquals(deviceId, registered.get("Android_id"));
        assertEquals(deviceId, registered.get("Str_MyPhoneNumber"));
        assertEquals("1", registered.get("alram"));
    }

    @Test
    public void thePushPopupShowsTheMessageWithItsImageAndOpensTheMainScreen() throws Exception {
        pushImage("popup.png");
        // This first popup is created and finished without a title or message. The shown-dialog
        // count below must still be 1, so this instance is expected to show no dialog.
        Robolectric.buildActivity(PopupActivity.class, new Intent(app, PopupActivity.class)
                .putExtra("imageFileUrl", "popup.png")).create().get().finish();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, new Intent(app, PopupActivity.class)
                .putExtra("strTitle", "Sale").putExtra("strMessage", "Today only").putExtra("imageFileUrl", "popup.png")
                .putExtra("initUrl", AppConfig.mainUrl)).setup().get();
        // The popup image loads off the main thread, so the test polls until the dialog appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sale", shadowOf(dialog).getTitle().toString());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("Today only", shadowOf(dialog).getMessage().toString());
        // The dialog's custom view is an ImageView holding the downloaded picture.
        assertNotNull(((ImageView) shadowOf(dialog).getView()).getDrawable());

        // The positive button opens MainActivity with the given initUrl and finishes the popup.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AppConfig.mainUrl, open.getStringExtra("initUrl"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theManifestDeclaresBothServicesAndThePopup() throws Exception {
        // Both messaging services must declare the MESSAGING_EVENT filter, and resolveService is
        // expected to choose QuarizoFirebaseMessagingService. PopupActivity must be declared, or
        // getActivityInfo throws.
        Intent messaging = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(2, app.getPackageManager().queryIntentServices(messaging, 0).size());
        assertEquals(QuarizoFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(messaging, 0).serviceInfo.name);
        assertNotNull(app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, PopupActivity.class), PackageManager.GET_META_DATA));
    }
}
