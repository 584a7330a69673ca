/*
 * Carries a fix's coordinates, accuracy and time, either from a new reading or from a cursor row,
 * and turns it back into ContentValues under the same column names the cursor constructor reads.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One location fix, as stored in the geolocations table until it is sent.
 */
public class GeoLocation {
    /**
     * Not final: only the cursor constructor sets it, so a fix built from raw values keeps id 0.
     */
    private long id;
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long timestamp;

    public GeoLocation(double latitude, double longitude, float accuracy, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
    }

    /**
     * Reads the row the cursor is currently positioned on; the caller moves the cursor.
     */
    public GeoLocation(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        this.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        this.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
        this.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("accuracy", accuracy);
        values.put("timestamp", timestamp);
        return values;
    }

    public long getId() {
        return id;
    }
}
