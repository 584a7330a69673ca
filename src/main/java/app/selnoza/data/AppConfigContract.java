/*
 * Names the app_config table and its two columns, one for a device id and one for a Firebase
 * token, for SQLite code to use.
 */
package app.selnoza.data;

import android.provider.BaseColumns;

public class AppConfigContract {

    /* Inner class that defines the table contents */
    public static abstract class AppConfigEntry implements BaseColumns {
        public static final String TABLE_NAME = "app_config";

        public static final String DEVICE_ID = "device_id";
        public static final String FIREBASE_TOKEN = "firebase_token";
    }
}
