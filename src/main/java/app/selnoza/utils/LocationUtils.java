package app.selnoza.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The location tracking flag, kept in the default shared preferences so that it outlives the
 * process: LocationUpdatesService sets it when updates are requested, and MainActivity asks for the
 * location permission at start while it is set.
 */
public class LocationUtils {

    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    /**
     * @return true if location updates have been requested, false by default.
     */
    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requesting) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requesting)
                .apply();
    }
}
