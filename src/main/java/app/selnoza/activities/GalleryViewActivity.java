package app.selnoza.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.fields.internals.ImageItem;
import app.selnoza.views.GalleryGridViewAdapter;

/**
 * The images of a gallery field (GalleryField, request 15, is_multiple) in a grid. The menu takes
 * a photo, picks images from the gallery or the files, or discards the changes; a tap on an image
 * offers to rename or remove it. Back returns the field's images as JSON when they changed.
 */
public class GalleryViewActivity extends ImagesManagementActivity {

    private GridView gridView;
    private GalleryGridViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        float density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        gridView = new GridView(this);
        // Same grid as the field: auto-fit columns at least 100 dp wide, 1 dp gaps.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth((int) (100 * density));
        gridView.setVerticalSpacing((int) density);
        gridView.setHorizontalSpacing((int) density);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The adapter shares the activity's list, which setImagesInfo keeps as the same object.
        adapter = new GalleryGridViewAdapter(this, R.layout.row_gallery, getImagesInfo());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImageOptions(position);
            }
        });
        root.addView(gridView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView empty = new TextView(this);
        empty.setText(R.string.action_add_images);
        empty.setGravity(Gravity.CENTER);
        root.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setEmptyView(empty);

        setContentView(root);
        updateImageData();
    }

    @Override
    void permissionGranted() {
        // The image files can be read now.
        updateImageData();
    }

    @Override
    void updateImageData() {
        adapter.notifyDataSetChanged();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getString(R.string.total_images) + " "
                    + getImagesInfo().size());
        }
        invalidateOptionsMenu();
    }

    @Override
    void setCurrentImageSelected(int pos) {
        // -1 (nothing added) and out-of-range positions leave the grid where it is.
        if (getImageItem(pos) != null) {
            gridView.setSelection(pos);
        }
    }

    private void showImageOptions(final int position) {
        final ImageItem item = getImageItem(position);
        if (item == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(item.getTitle())
                .setItems(new CharSequence[]{getString(R.string.action_rename_image),
                        getString(R.string.action_remove_image)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    showInsertImageTitle(GalleryViewActivity.this, item.getId());
                                } else {
                                    removeImage(position);
                                }
                            }
                        })
                .show();
    }
}
