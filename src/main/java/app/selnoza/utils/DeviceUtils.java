/*
 * Gathers app identity values and android.os.Build fields under one set of keys, either into a
 * caller's map or into a new JSONObject. The same keys appear in both, so the two forms describe a
 * device identically. It also offers helpers for the current time and for time-based and random
 * UUID strings.
 */
package app.selnoza.utils;

import android.os.Build;

import app.selnoza.Selnoza;

import com.fasterxml.uuid.Generators;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {


    /**
     * Writes into the caller's map and returns that same map, so entries already present under any
     * of these keys are overwritten.
     */
    public static Map<String, String> mapDeviceInfo(Map<String,String> data) {
        data.put("appName", "Selnoza");
        data.put("appVersion", Selnoza.VERSION);
        data.put("appVersionCode", "" + Selnoza.VERSION_CODE);
        data.put("androidId", Selnoza.ANDROID_ID);
        data.put("androidVersion", Build.VERSION.RELEASE);
        // build info
        data.put("board", Build.BOARD);
        data.put("bootloader", Build.BOOTLOADER);
        data.put("brand", Build.BRAND);
        data.put("display", Build.DISPLAY);
        data.put("fingerprint", Build.FINGERPRINT);
        data.put("hardware", Build.HARDWARE);
        data.put("host", Build.HOST);
        // "deviceId" carries Build.ID, while the value under "androidId" comes from
        // Selnoza.ANDROID_ID.
        data.put("deviceId", Build.ID);
        data.put("manufacturer", Build.MANUFACTURER);
        data.put("model", Build.MODEL);
        data.put("product", Build.PRODUCT);
        data.put("serial", Build.SERIAL);
        data.put("tags", Build.TAGS);
        // Build.TIME is the build time in epoch milliseconds, turned into its decimal string.
        data.put("time", "" + Build.TIME);
        data.put("type", Build.TYPE);
        return data;
    }




    /**
     * Return JSONObject with device info mapped
     *
     * @return JSONObject with DeviceInfo mapped
     * @throws JSONException if problem create JSONObject
     */
    public static JSONObject getDeviceInfo() throws JSONException {
        // putOpt skips null values, so Build fields that are null are simply absent from the JSON.
        JSONObject object = new JSONObject();

        object.putOpt("appName", "Selnoza");
        object.putOpt("appVersion", Selnoza.VERSION);
        object.putOpt("appVersionCode", "" + Selnoza.VERSION_CODE);
        object.putOpt("androidId", Selnoza.ANDROID_ID);

        object.putOpt("androidVersion", Build.VERSION.RELEASE);

        // build info
        object.putOpt("board", Build.BOARD);
        object.putOpt("bootloader", Build.BOOTLOADER);
        object.putOpt("brand", Build.BRAND);
        object.putOpt("display", Build.DISPLAY);
        object.putOpt("fingerprint", Build.FINGERPRINT);
        object.putOpt("hardware", Build.HARDWARE);
        object.putOpt("host", Build.HOST);
        object.putOpt("deviceId", Build.ID);
        object.putOpt("manufacturer", Build.MANUFACTURER);
        object.putOpt("model", Build.MODEL);
        object.putOpt("product", Build.PRODUCT);
        object.putOpt("serial", Build.SERIAL);
        object.putOpt("tags", Build.TAGS);
        object.putOpt("time", "" + Build.TIME);
        object.putOpt("type", Build.TYPE);

        return object;
    }


    /**
     * Return millis of current decice timestamp,
     * is equivalent to System.currentTimeMillis();
     *
     * @return millis from 1970-1-1 to now
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }


    /**
     * Genrate a timestamp UUID
     * @return the UUID
     */
    public static String v1UUID() {
        return Generators.timeBasedGenerator().generate().toString();
    }


    /**
     * Genrate a random UUID
     * @return the UUID
     */
    public static String v4UUID() {
        return UUID.randomUUID().toString();
    }


}
