/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services).
 * Only the listener interface that EditUserActivity implements.
 */
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }
}
