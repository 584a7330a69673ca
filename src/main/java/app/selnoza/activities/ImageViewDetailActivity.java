/*
 * Builds a vertical layout in code (a tappable title, an image filling the height left, and a
 * capture button) and keeps it in step with the image list of ImagesManagementActivity.
 * updateImageData is the one refresh path: it brings the shown index back to 0 when the list no
 * longer has it, swaps the image for the capture button when there is none, and rebuilds the menu.
 * permissionGranted, setCurrentImageSelected and updateImageData are the base class's hooks,
 * overridden here; the rename and remove items work on the index in current.
 */
package app.selnoza.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.fields.internals.ImageItem;

import com.bumptech.glide.Glide;

/**
 * Shows the one image of an image field (ImageField, request 13) with its title, or a capture
 * button when there is none. The menu takes a photo, picks one from the gallery or the files,
 * renames or removes it, or discards the changes. Back returns the field's images as JSON when
 * they changed.
 */
public class ImageViewDetailActivity extends ImagesManagementActivity {

    /**
     * Item ids looked up again in onPrepareOptionsMenu and onOptionsItemSelected.
     */
    private static final int MENU_RENAME = Menu.FIRST + 4;
    private static final int MENU_REMOVE = Menu.FIRST + 5;

    private TextView titleView;
    private ImageView imageView;
    private Button captureButton;
    // Index of the image shown.
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; at density 2.0 this is 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        titleView = new TextView(this);
        titleView.setTextSize(20f);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameCurrent();
            }
        });
        root.addView(titleView);

        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 gives the image all the height left after the title and the
        // button.
        root.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        captureButton = new Button(this);
        captureButton.setText(R.string.capture_image);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera();
            }
        });
        root.addView(captureButton);

        setContentView(root);
        updateImageData();
    }

    @Override
    void permissionGranted() {
        // The image file can be read now.
        updateImageData();
    }

    @Override
    void updateImageData() {
        // Falls back to 0 when current is past the end: for example, after the last of three
        // images is removed, current 2 finds nothing and becomes 0. An empty list gives null
        // again.
        ImageItem item = getImageItem(current);
        if (item == null) {
            current = 0;
            item = getImageItem(current);
        }
        if (item == null) {
            titleView.setText(null);
            imageView.setImageDrawable(null);
            // With no image, the capture button is the only way to add one here.
            captureButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(item.getTitle());
            // Without a local path the image is still on the server.
            if (item.getImagePath() == null) {
                imageView.setImageResource(R.drawable.ic_cloud_download);
            } else {
                Glide.with(this).load(item.getImagePath()).into(imageView);
            }
            captureButton.setVisibility(View.GONE);
        }
        // Runs onPrepareOptionsMenu again so that rename and remove show only while an image is
        // shown.
        invalidateOptionsMenu();
    }

    @Override
    void setCurrentImageSelected(int pos) {
        // -1 (nothing added) and out-of-range positions keep the image shown.
        if (getImageItem(pos) != null) {
            current = pos;
            updateImageData();
        }
    }

    /**
     * Shared by the title tap and the rename item; it does nothing when no image is shown.
     */
    private void renameCurrent() {
        ImageItem item = getImageItem(current);
        if (item != null) {
            showInsertImageTitle(this, item.getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.action_rename_image);
        menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.action_remove_image);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same lookup as updateImageData, so these items hide exactly while the capture
        // button shows.
        boolean hasImage = getImageItem(current) != null;
        menu.findItem(MENU_RENAME).setVisible(hasImage);
        menu.findItem(MENU_REMOVE).setVisible(hasImage);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RENAME:
                renameCurrent();
                return true;
            case MENU_REMOVE:
                // If current then lies past the end, the next updateImageData falls back to index
                // 0.
                removeImage(current);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
