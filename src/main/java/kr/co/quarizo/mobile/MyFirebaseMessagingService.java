/*
 * Handles Firebase Cloud Messaging callbacks. onMessageReceived logs any data payload and turns a
 * notification payload with a non-null body into a system notification; tapping it opens
 * MainActivity. onNewToken passes the refreshed token to sendTokenToServer, which saves it as
 * "token" in the "pref" preferences and reports it, together with the device's ANDROID_ID, through
 * an HTTP GET to the URL in R.string.token_server_url. The preferences and editor fields are
 * assigned only on that token path.
 */
package kr.co.quarizo.mobile;

import common.GlobalValue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * These stay null until sendTokenToServer runs with a non-null token.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	private void showNotification(String messageBody, String title) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP reuses an existing MainActivity in the task and removes the activities above
		// it. FLAG_IMMUTABLE means the wrapped intent cannot be altered by whoever fires it.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		String channelId = getString(R.string.default_notification_channel_id);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);	// 알림 소리
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.ic_stat_ic_notification) // 아이콘 설정
				.setContentTitle(title)  // 제목
				.setContentText(messageBody) // 메시지 내용
				.setAutoCancel(true) //클릭하야 알림 삭제
				.setSound(defaultSoundUri) //알림 소리 설정
				.setContentIntent(pendingIntent);
		// Every notification is posted with id 0, so a new message replaces the previous one
		// instead of stacking.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// 오레오 버전 notification 대응
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// SDK 26 버전 이상 일 때 알림 채널 등록
			// On API 26 and above a notification without a registered channel is not shown.
			// Creating a channel whose id already exists does not add a second channel, so
			// repeating this on every message is harmless.
			NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// 알림 띄우고 클릭 반응을 위한 작업
		notificationManager.notify(0, notificationBuilder.build());
	}


	private void sendTokenToServer(String token) {

		String androidId;

		// The same ANDROID_ID value is sent as both Str_MyPhoneNumber and Android_id.
		androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null token is neither stored nor sent.
		if(token!=null) {
			new GlobalValue();
			preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
			editor = preferences.edit();
			editor.putString("token", token);
			editor.commit();
			try {

			// The query string is built by plain concatenation, with index=1 and alram=1 fixed.
			// For example, token T and id D give
			// base?regid=T&Str_MyPhoneNumber=D&index=1&Android_id=D&alram=1.
			URL tokenUrl = new URL(getResources().getString(R.string.token_server_url)
					+ "?regid=" + token
					+ "&Str_MyPhoneNumber=" + androidId + "&index=1&Android_id=" + androidId
					+"&alram=1");

			// Opening the stream sends the GET request. The response body is never read, only
			// closed.
			InputStream stream = tokenUrl.openStream();
			stream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//푸시 메시지가 도착했을때 호출됨
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		//푸시 메시지를 빌드해서 화면에 보여줌

		Log.d("MyFirebaseMsgService",
				"From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			// The data payload is only logged; it never produces a notification.
			Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());

			// Both the title and the body are taken from the notification payload. A null body
			// shows nothing, while a null title still produces a notification.
			String messageBody = remoteMessage.getNotification().getBody();
			if (remoteMessage.getNotification().getBody() != null) {
				showNotification(messageBody, remoteMessage.getNotification().getTitle());
			}
		}

	}

	//새 토큰이 발급되었을 때 호출됨
	@Override
	public void onNewToken(String token) {
		Log.d("MyFirebaseMsgService", "Refreshed Token received");
		// The token is handled only when Firebase issues a new one; nothing here asks for the
		// current token.
		sendTokenToServer(token);
	}
}
