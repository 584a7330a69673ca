/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services
 * auth). Only what the app calls.
 */
package com.google.android.gms.auth.api.signin;

/**
 * The signed-in Google account.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
