/*
 * Stand-in for Firebase Cloud Messaging's entry point. No registration server can be reached here,
 * so the registration token is made on this machine, once per process, from random bytes.
 */
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.Base64;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new Task<>(token, null);
    }
}
