/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services auth).
 * Only what the app calls. The account comes from the extras of the sign-in result intent, so a
 * run or a test plays the user's pick.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    /** Result extra: the account's email. */
    public static final String EXTRA_EMAIL = "email";
    /** Result extra: the account's ID token. */
    public static final String EXTRA_ID_TOKEN = "id_token";
    /** Status code of a sign-in that returned no account (cancelled). */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * The account the result carries (email and ID token); a result without one fails with
     * ApiException SIGN_IN_CANCELLED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
        String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        if (email == null || idToken == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<>(new GoogleSignInAccount(email, idToken), null);
    }
}
