/*
 * Stand-in for Google sign-in's client: the sign-in intent that the host answers, and sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }

    /**
     * Returns nothing here; the real signOut returns a Task<Void>.
     */
    public void signOut() {
        GoogleSignIn.lastAccount = null;
    }
}
