/*
 * Helpers over org.json values: removing an array element, computing a JSON Patch between two
 * objects, and converting an array to Java strings. The patch is computed by converting both
 * objects to Jackson trees through their text form, diffing them with zjsonpatch, and turning the
 * result back into an org.json array.
 */
package app.selnoza.utils;

import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.JsonDiff;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    private final static String TAG = "JSONUtils";

    /**
     * On KitKat and newer, this mutates source and returns that same array. Older versions return
     * a new array without the element and leave source untouched. Callers must use the returned
     * array, and on the copy path an out-of-range index copies every element.
     */
    static public JSONArray removeIndex(JSONArray source, int index) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            source.remove(index);
            return source;
        } else {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); ++i) {
                if (i != index) copy.put(source.get(i));
            }
            return copy;
        }
    }

    // may be null, if error
    static public JSONArray calculatePatch(JSONObject original, JSONObject current) {
        // Both objects travel through text because org.json and Jackson trees are separate types.
        // Example: {"a":1} against {"a":2} yields [{"op":"replace","path":"/a","value":2}]. Any
        // parse failure is logged and yields null.
        String str1 = original.toString();
        String str2 = current.toString();
        JsonNode patch;
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode node1 = mapper.readTree(str1);
            JsonNode node2 = mapper.readTree(str2);
            patch = JsonDiff.asJson(node1, node2);
        } catch(JsonProcessingException e) {
            Log.e(TAG, "Problem js 1 params calculate", e);
            return null;
        } catch(IOException e) {
            Log.e(TAG, "Problem js 1 params calculate (IOException)", e);
            return null;
        }
        try {
            return new JSONArray(patch.toString());
        } catch(JSONException e) {
            Log.e(TAG, "Problem js 2 params calculate", e);
            return null;
        }
    }

    // may be null, if source null
    static public String[] toStringArray(JSONArray array) {
        // Each element is read with optString, so numbers and booleans become their text form,
        // e.g. 5 becomes "5".
        if (array == null) return null;
        String[] stringArray = new String[array.length()];
        for (int i = 0; i < stringArray.length; ++i) stringArray[i] = array.optString(i);
        return stringArray;
    }
}
