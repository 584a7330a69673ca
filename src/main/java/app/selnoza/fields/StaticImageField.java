/*
 * Shows a fixed image carried in the field definition. loadDefinition decodes the base64
 * extra.image into rawImage, and getView loads those bytes into an ImageView through Glide. The
 * field takes no input, and when image is missing or null, rawImage stays null.
 */
package app.selnoza.fields;

import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class StaticImageField extends FormField {
    public static final int FORM_FIELD_TYPE = 24;
    public static final String TAG = StaticImageField.class.getSimpleName();

    private byte[] rawImage;
    private ImageView image;

    @Override
    public void loadDefinition(JSONObject _definition) {
        super.loadDefinition(_definition);

        // isNull is true both for an absent key and for a JSON null.
        if(extra.isNull("image")) {
            Log.e(TAG, "Not found image extra field, using void image.");
            return;
        }

        String base64image = extra.optString("image");

        rawImage = Base64.decode(base64image, Base64.DEFAULT);
    }

    @Override
    public ViewGroup getView() {
        if (view != null) {
            checkVisibility();
            return view;
        }


        super.getView();

        image = new ImageView(context);
        view.addView(image);

        Glide.with(context).load(rawImage).into(image);

        return view;
    }
}
