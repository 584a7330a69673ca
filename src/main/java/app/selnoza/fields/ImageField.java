/*
 * Shows a labelled image entry whose value is a JSON array of image objects, of which only the
 * first is displayed. Each call to redrawView rebuilds the layout from currentValue. With no image
 * it shows a capture button; with an image that has no local path it shows a download icon and
 * starts DownloadImagesService; otherwise it loads the file with Glide. On editable forms a click
 * opens ImageViewDetailActivity for a result under request code 13, and checkResultFromActivity
 * and setData redraw once the value changes.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.activities.ImageViewDetailActivity;
import app.selnoza.fields.internals.CaptureImageConfig;
import app.selnoza.fields.internals.ImageItem;
import app.selnoza.services.DownloadImagesService;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageField extends FormField {
    public static final String TAG = "ImageField";
    public static final int FORM_FIELD_TYPE = 13;

    @Override
    public ViewGroup getView() {
        // The layout is created once and kept, but every call still rebuilds its children through
        // redrawView instead of returning the cached view unchanged.
        if (view == null) {
            view = new LinearLayout(context);
        }
        redrawView();
        checkVisibility();
        return view;
    }

    ImageField() {
        // Marks the value as an array, which matches readImageInfo parsing currentValue as a
        // JSONArray.
        this.typeObject = TYPE_ARRAY;
    }

    @Override
    public void checkResultFromActivity(String result) {
        super.checkResultFromActivity(result);
        // The redraw and visibility check run only once getView has created the layout.
        if (view != null) {
            redrawView();
            checkVisibility();
        }

    }

    @Override
    public void setData(String value) {
        super.setData(value);
        // redrawView returns at once while the layout does not exist yet, so a value set before
        // getView only shows on the first draw.
        redrawView();
    }

    private void redrawView() {
        if (this.view == null) {
            return;
        }
        ImageItem item = readImageInfo();
        // Clearing first keeps repeated redraws from stacking labels and rows.
        view.removeAllViews();
        TextView label = new TextView(context);
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        label.setText(getLabel());

        int pad = defaultPadding();
        label.setPadding(pad, pad, pad, pad);
        label.setTextSize(20f);
        view.addView(label);

        View newView;
        // item is null when currentValue is null, is an empty array or is not valid JSON.
        if (item != null) {
            // Image view.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View view_row = inflater.inflate(R.layout.row_gallery, view, false);
            view_row.setPadding(10, 10, 10, 10);
            TextView title = view_row.findViewById(R.id.galleryItemTitle);
            ImageView image_small = view_row.findViewById(R.id.galleryItemImage);
            newView = image_small;
            // With no local path, a download icon stands in while DownloadImagesService fetches it.
            if(item.getImagePath() == null){
                image_small.setImageResource(R.drawable.ic_cloud_download);
                // Every redraw while the path is still null calls start again with the image id
                // and formParentId.
                DownloadImagesService.start(context, item.getId(), formParentId);
            }else {
                Glide.with(context).load(item.getImagePath()).into(image_small);
            }
            title.setText(item.getTitle());
            view.addView(view_row);
        } else {
            // Show button.
            Button button = new Button(context);
            newView = button;
            button.setText(R.string.capture_image);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.addView(newView);
        }


        // The listener goes on whichever view was built, the image or the capture button;
        // read-only forms get neither clicks nor focus.
        if (isEditable) {
            newView.setOnClickListener(getOnClick(newView));
        } else {
            newView.setClickable(false);
            newView.setFocusable(false);
        }
    }

    /**
     * For example, "[{...},{...}]" yields an ImageItem built from the first object, while "[]" or
     * a null value yields null; malformed JSON is logged and also yields null.
     */
    private ImageItem readImageInfo() {
        ImageItem result = null;

        try {
            if (currentValue != null) {
                JSONArray data = new JSONArray(currentValue);
                if (data.length() > 0) {
                    result = new ImageItem(data.getJSONObject(0), context);
                }
            }
        } catch (JSONException err) {
            Log.e(TAG, "Json format error on image objects array.", err);
        }
        return result;
    }

    private View.OnClickListener getOnClick(final View container) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(container.getContext(), ImageViewDetailActivity.class);
                intent.putExtra(FormField.EXTRA_FIELD_NAME, getName());
                intent.putExtra("local_id", localId);
                intent.putExtra("form_data_server_id", formParentId);
                CaptureImageConfig config = new CaptureImageConfig();
                config.loadFromConfigurator();
                // The field's extra object is loaded after the configurator settings, and the
                // combined config is then written into the intent.
                config.loadFromJSONObject(extra);
                config.setToIntent(intent);
                // The calling activity's class name travels under EXTRA_INTENT, and the stored
                // value is added as image_stored_id only when one exists.
                intent.putExtra(Intent.EXTRA_INTENT, FormDataActivity.class.getCanonicalName());
                if (currentValue != null) {
                    intent.putExtra("image_stored_id", currentValue);
                }
                ((Activity) context).startActivityForResult(intent, ImageField.FORM_FIELD_TYPE);
            }
        };
    }

}
