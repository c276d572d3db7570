/*
 * Stand-in for the Naver login SDK (a sign-in service can't be had here). Once initialised with a
 * client id, a login succeeds at once with an access token made on this machine; logout drops it.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private String clientId;
    private String accessToken;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps only the client id; the secret and the name are ignored.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        if (clientId == null) {
            handler.run(false);
            return;
        }
        accessToken = UUID.randomUUID().toString();
        handler.run(true);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }
}
