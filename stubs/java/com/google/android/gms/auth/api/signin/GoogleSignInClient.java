/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services
 * auth). Only what the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    /**
     * The action of the sign-in intent; whoever answers it (a run or a test playing the user)
     * returns the chosen account in the extras GoogleSignIn reads.
     */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }
}
