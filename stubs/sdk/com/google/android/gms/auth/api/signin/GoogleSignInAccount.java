/*
 * Stand-in for a Google account from sign-in: N is its id, J its e-mail and K its display name.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String N() {
        return id;
    }

    public String J() {
        return email;
    }

    public String K() {
        return displayName;
    }
}
