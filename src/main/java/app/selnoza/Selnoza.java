/*
 * Fills the static app and device values once, when the process starts. onCreate reads the
 * package's version name and code, then the device's ANDROID_ID, then builds USER_AGENT from the
 * version values. Until onCreate has run, each field holds its default.
 */
package app.selnoza;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * The application. Holds the app and device values that requests and device info send.
 */
public class Selnoza extends Application {
    private static final String TAG = "Selnoza";

    public static String VERSION = "";
    public static int VERSION_CODE = 0;
    public static String ANDROID_ID = "";
    /**
     * Logs every request's method and URL when true.
     */
    public static boolean DEBUG_REQUESTS = false;
    public static String USER_AGENT = "Selnoza";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION = info.versionName;
            VERSION_CODE = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found", e);
        }
        ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // For example, version 2.1, code 21 on Android 13 gives "Selnoza/2.1 (21; Android 13)".
        USER_AGENT = "Selnoza/" + VERSION + " (" + VERSION_CODE + "; Android " + Build.VERSION.RELEASE + ")";
    }
}
