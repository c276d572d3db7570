/*
 * Stand-in for Firebase Cloud Messaging's service base class: the SDK and its servers can't be had
 * here. The host (a test, or whoever drives the app) hands messages and tokens to the callbacks.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
