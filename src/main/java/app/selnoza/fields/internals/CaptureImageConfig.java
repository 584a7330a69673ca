package app.selnoza.fields.internals;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Size limits for captured and picked images, handed to ImagesManagementActivity as the intent
 * extras maxImageWidth, maxImageHeight (int) and maxImageFileSize (long). The app's defaults load
 * first and a field's extra may override each of them under the same names.
 */
public class CaptureImageConfig {
    public static final String MAX_IMAGE_WIDTH = "maxImageWidth";
    public static final String MAX_IMAGE_HEIGHT = "maxImageHeight";
    public static final String MAX_IMAGE_FILE_SIZE = "maxImageFileSize";

    public static final int DEFAULT_MAX_IMAGE_WIDTH = 1024;
    public static final int DEFAULT_MAX_IMAGE_HEIGHT = 1024;
    public static final long DEFAULT_MAX_IMAGE_FILE_SIZE = 1024 * 1024;

    // -1 is what ImagesManagementActivity reads for a missing extra, and it refuses to scale then.
    private int maxImageWidth = -1;
    private int maxImageHeight = -1;
    private long maxImageFileSize = -1;

    /**
     * Loads the app's default limits.
     */
    public void loadFromConfigurator() {
        maxImageWidth = DEFAULT_MAX_IMAGE_WIDTH;
        maxImageHeight = DEFAULT_MAX_IMAGE_HEIGHT;
        maxImageFileSize = DEFAULT_MAX_IMAGE_FILE_SIZE;
    }

    /**
     * Keys missing from the object keep the values loaded before.
     */
    public void loadFromJSONObject(JSONObject extra) {
        maxImageWidth = extra.optInt(MAX_IMAGE_WIDTH, maxImageWidth);
        maxImageHeight = extra.optInt(MAX_IMAGE_HEIGHT, maxImageHeight);
        maxImageFileSize = extra.optLong(MAX_IMAGE_FILE_SIZE, maxImageFileSize);
    }

    public void setToIntent(Intent intent) {
        intent.putExtra(MAX_IMAGE_WIDTH, maxImageWidth);
        intent.putExtra(MAX_IMAGE_HEIGHT, maxImageHeight);
        intent.putExtra(MAX_IMAGE_FILE_SIZE, maxImageFileSize);
    }
}
