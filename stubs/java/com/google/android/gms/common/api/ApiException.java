/*
 * Stand-in for com.google.android.gms.common.api.ApiException (Google Play services).
 * Only what the app calls.
 */
package com.google.android.gms.common.api;

/**
 * A failed Google API call, with its status code.
 */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + "");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
