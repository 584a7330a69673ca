/*
 * Wraps a device id and push token and turns them into ContentValues keyed by AppConfigContract's
 * columns.
 */
package app.selnoza.data;

import android.content.ContentValues;

/**
 * The single app_config row: this device's id and its push token.
 */
public class AppConfig {
    private final String deviceId;
    private final String firebaseToken;

    public AppConfig(String deviceId, String firebaseToken) {
        this.deviceId = deviceId;
        this.firebaseToken = firebaseToken;
    }

    /**
     * A null field is put as a null value, not left out.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(AppConfigContract.AppConfigEntry.DEVICE_ID, deviceId);
        values.put(AppConfigContract.AppConfigEntry.FIREBASE_TOKEN, firebaseToken);
        return values;
    }
}
