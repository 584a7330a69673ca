package app.selnoza.fields.internals;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.selnoza.data.SelnozaDbHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of an image or gallery field. In the field's JSON it is {"id": the stored image's id,
 * "title": the shown title}. The local file path comes from the images table and is null while
 * the file is not on the device.
 */
public class ImageItem {
    private static final String TAG = "ImageItem";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";

    private String id;
    private String title;
    private String imagePath;

    /**
     * Reads an entry of the field's JSON array and looks up its file for the current user.
     */
    public ImageItem(JSONObject json, Context context) {
        this.id = json.optString(KEY_ID, null);
        this.title = json.optString(KEY_TITLE, "");
        if (this.id != null) {
            this.imagePath = SelnozaDbHelper.getInstance(context).getImagePath(this.id);
        }
    }

    /**
     * For a new image. The bitmap is the caller's decoded copy; the item shows the image from its
     * path, set with setImagePath, so the bitmap is not kept.
     */
    public ImageItem(Bitmap image, String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    /**
     * The entry as stored in the field's JSON array; the path stays on the device.
     */
    public JSONObject json() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ID, id);
            json.put(KEY_TITLE, title);
        } catch (JSONException e) {
            Log.e(TAG, "Problem writing image item", e);
        }
        return json;
    }
}
