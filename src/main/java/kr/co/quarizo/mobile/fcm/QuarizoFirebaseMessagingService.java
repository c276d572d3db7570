/*
 * Turns incoming data messages into system notifications. sendNotification filters by the psp type
 * and the user's stored push choices, refreshes a started MainActivity, reports receipt to the
 * server, then builds a notification whose tap opens MainActivity at AppConfig.baseUrl plus the
 * message's link. The send_seq value ties these together: it is reported as received, used as the
 * notification id and used as the PendingIntent request code.
 */
package kr.co.quarizo.mobile.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.webview.AppConfig;

import app.webview.ApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import kr.co.quarizo.mobile.MainActivity;
import kr.co.quarizo.mobile.R;

/**
 * <pre>
 * FCM 메시지 서비스
 * </pre>
 */

public class QuarizoFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "QuarizoFirebaseMessagingService";

    private void sendNotification(Map<String, String> data) {
        final SharedPreferences prefs = getSharedPreferences("QUARIZO_PREF", MODE_PRIVATE);

        // psp selects the push kind: empty is dropped, "N" needs the notice opt-in, "A" needs the
        // general opt-in, and any other value is shown with no preference check.
        String psp = data.getOrDefault("psp","");
        if ("".equals(psp)) return;
        // Both opt-ins default to "N", so a user who never chose gets no "N" or "A" pushes.
        if ("N".equals(psp) && !"Y".equals(prefs.getString("PREF_ALLOW_NOTICE_PUSH", "N"))) return;
        if ("A".equals(psp) && !"Y".equals(prefs.getString("PREF_ALLOW_PUSH", "N"))) return;

        // Only a started MainActivity is set as instance, so a stopped app is not refreshed here.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().reloadWebView();
        }

        final String link = data.getOrDefault("link","");
        final String title = data.getOrDefault("title","예시앱");
        final String message = data.getOrDefault("message","");
        final String img = data.getOrDefault("img", "");
        final String send_seq = data.getOrDefault("send_seq", "");

        // Runs before the id check, so receipt is reported even for a send_seq that later proves
        // unusable, such as "" or "12a".
        markPushRead(send_seq);

        // send_seq is the notification id: a push without a decimal int there is not shown.
        int notificationId;
        try {
            notificationId = Integer.parseInt(send_seq);
        } catch (NumberFormatException e) {
            return;
        }

        Bitmap bm = null;

        // The image is fetched inside this call, before the notification is built; any failure
        // falls back to the text style.
        if (!"".equals(img)) {
            // 이미지가 없으면 URL 파싱 Error 발생됨..
            try {
                URL url = new URL(img);
                URLConnection conn = url.openConnection();
                try (InputStream is = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(is);
                }
            } catch (Exception e) {
                bm = null;
            }
        }

        // 푸시 수신시 실행할 웹 URL
        String initUrl = AppConfig.baseUrl + link;

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the top and clears the activities above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("initUrl", initUrl);
        intent.putExtra("SEND_SEQ", send_seq);
        // send_seq serves as the request code, so each push keeps its own extras, and as the
        // notification id, so a repeated send_seq replaces the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // 오레오 버전에 맞게 알림 채널을 설정합니다.
        String channel = "quarizo_channel_01";
        String channel_nm = "exampleapp";

        NotificationChannel mChannel;

        // Creating a channel that already exists does not change its importance, so calling this
        // on every message only registers it once in effect.
        mChannel = new NotificationChannel(channel, channel_nm, NotificationManager.IMPORTANCE_DEFAULT);
        // 채널에 다양한 정보를 설정합니다.
        mChannel.setDescription("예시앱");
        // 빛 색상 설정
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        // 진동 패턴 설정
        mChannel.enableVibration(true);
        // Pattern of wait and vibrate times in ms: wait 100, vibrate 200, wait 100, vibrate 200.
        mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
        // Private: the lock screen shows the notification without its content.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 노티피케이션 채널시스템에 등록
        notificationManager.createNotificationChannel(mChannel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channel);
        mBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // 푸시에 이미지가 있으면 BigPicture.Style, 없으면 BigText.Style 사용한다.
        if (bm != null) {
            mBuilder.setLargeIcon(bm)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .setBigContentTitle(title)
                            .bigPicture(bm));
        } else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(message));
        }

        // send_seq를 알림 id로 사용.
        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * FCM 메시지 수신 사실을 서버에 전송하고, 읽음 여부를 N으로 저장.
     */
    private void markPushRead(final String send_seq) {
        // Reports receipt (DT_TYPE "RV") to pushReceiveUrl with the stored device token sequence,
        // which is 0 when none was stored.
        Log.v("RV_SEQ : ", send_seq);
        final Map<String, Object> params = new HashMap<>();
        final SharedPreferences prefs = getSharedPreferences("QUARIZO_PREF", MODE_PRIVATE);
        long tokenSeq = prefs.getLong("DEVICE_TOKEN_SEQ", 0L);
        SharedPreferences.Editor editor;

        params.put("DEVICE_TOKEN_SEQ", tokenSeq);
        params.put("SEND_SEQ", send_seq);
        params.put("DT_TYPE", "RV");

        editor = prefs.edit();
        editor.putString("pushReadYN", "N");
        editor.apply();

        // The post runs on an AsyncTask so this method returns without waiting; a network failure
        // is only printed and not retried.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JSONObject result = ApiClient.request(AppConfig.pushReceiveUrl, params);
                    Log.v("SEND_SEQ RETURN", result.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is used; a message without data fields gets no psp and so shows
        // nothing.
        Log.v("FIREBASE_MESSAGE", remoteMessage.getData().toString());

        sendNotification(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        // Only logs the refresh; the new token is not stored or sent here.
        Log.d(TAG, "Refreshed token");
    }

}
