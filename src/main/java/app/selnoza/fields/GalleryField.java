/*
 * Displays images stored as a JSON array. The view shows a label, then an "add images" button when
 * there are none, or an auto-fitting thumbnail grid followed by a total count. Tapping the button
 * or any grid cell opens GalleryViewActivity for a result, with a capture configuration taken from
 * defaults and overridden by the field's extra. Parsing the value starts DownloadImagesService for
 * each item that has no local path. The whole layout is rebuilt on every getView call and after
 * every result, since its content depends on currentValue.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.activities.GalleryViewActivity;
import app.selnoza.fields.internals.CaptureImageConfig;
import app.selnoza.fields.internals.ImageItem;
import app.selnoza.services.DownloadImagesService;
import app.selnoza.views.GalleryGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryField extends FormField{
    public static final int FORM_FIELD_TYPE = 15;
    private static final String TAG = "ImagesGalleryField";
    /**
     * The base serializers parse the value as a JSONArray.
     */
    GalleryField(){
        this.typeObject = TYPE_ARRAY;
    }
    /**
     * This uses the same densityDpi / 160 scaling as DrawingField; for example, 100 dp at 480 dpi
     * gives 300 px.
     */
    private static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }
    @Override
    public ViewGroup getView(){
        // The base getView is not used; redrawView adds its own label at size 20 instead of
        // TEXT_SIZE.
        if(this.view == null){
            this.view = new LinearLayout(this.context);
        }
        redrawView();
        checkVisibility();
        return this.view;
    }

    @Override
    public void checkResultFromActivity(String data){
        super.checkResultFromActivity(data);
        if(this.view != null) {
            redrawView();
            checkVisibility();
        }
    }

    private void redrawView(){
        if (this.view == null) {
            return;
        }

        List<ImageItem> items = readImageInfo();

        // Clearing the layout first keeps repeated redraws from stacking duplicate labels and
        // grids.
        this.view.removeAllViews();

        TextView text = new TextView(this.context);
        ((LinearLayout)this.view).setOrientation(LinearLayout.VERTICAL);
        text.setText(this.getLabel());
        int padding = defaultPadding();
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(20);
        this.view.addView(text);
        // The list is also empty when currentValue is null or is not a JSON array, so the add
        // button appears in those cases too.
        if(items.size() == 0){
            Button button = new Button(this.context);
            button.setText(R.string.action_add_images);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchGalleryActivity();
                }
            });
            this.view.addView(button);
        }else {

            GridView gridView = new GridView(this.context);
            gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setNumColumns(GridView.AUTO_FIT);
            // AUTO_FIT with 100 dp columns and 1 dp spacing fits as many columns as the width
            // allows. For example, a 360 dp width fits 3, since 3*100 + 2*1 = 302, while 4 would
            // need 403.
            gridView.setColumnWidth(convertDpToPixel(100, this.context));
            gridView.setVerticalSpacing(convertDpToPixel(1, this.context));
            gridView.setHorizontalSpacing(convertDpToPixel(1, this.context));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setGravity(Gravity.CENTER_HORIZONTAL);

            GalleryGridViewAdapter adapter = new GalleryGridViewAdapter(this.context, R.layout.row_gallery, items);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(getOnClick());
            this.view.addView(gridView);

            TextView textQty = new TextView(this.context);
            textQty.setText(this.context.getResources().getString(R.string.total_images) + " " + items.size());
            this.view.addView(textQty);
        }
    }

    private List<ImageItem> readImageInfo(){
        List<ImageItem> list = new ArrayList<>();
        if(this.currentValue != null) {
            try{
                JSONArray json = new JSONArray(this.currentValue);
                // If an element fails to parse, items read before it are kept and the rest are
                // dropped.
                for(int i = 0; i < json.length(); i++){
                    ImageItem item = new ImageItem(json.getJSONObject(i), this.context);
                    // Without a local path the image is fetched; the form redraws once it is stored.
                    if (item.getImagePath() == null) {
                        // This call repeats on each redraw for as long as the item still has no
                        // local path.
                        DownloadImagesService.start(this.context, item.getId(), this.formParentId);
                    }
                    list.add(item);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Json format error on image objects array.", e);
            }
        }
        return list;
    }

    private AdapterView.OnItemClickListener getOnClick(){
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                launchGalleryActivity();
            }
        };
    }

    private void launchGalleryActivity() {
        Intent intent = new Intent(this.context, GalleryViewActivity.class);
        intent.putExtra(FormField.EXTRA_FIELD_NAME, this.getName());
        intent.putExtra("local_id", this.localId);
        intent.putExtra("form_data_server_id", this.formParentId);
        // The configurator defaults load first and the field's extra is applied second, so extra
        // values win.
        CaptureImageConfig config = new CaptureImageConfig();
        config.loadFromConfigurator();
        config.loadFromJSONObject(this.extra);//Overrides default configuration
        config.setToIntent(intent);
        // The raw JSON array of the current images travels under image_stored_id when there is a
        // value.
        if (this.currentValue != null) {
            intent.putExtra("image_stored_id", this.currentValue);
        }
        intent.putExtra("is_multiple", true);

        ((Activity) this.context).startActivityForResult(intent, FORM_FIELD_TYPE);
    }
}
