/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services).
 * Only what the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
