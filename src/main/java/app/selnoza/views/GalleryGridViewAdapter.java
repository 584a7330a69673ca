package app.selnoza.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.fields.internals.ImageItem;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Grid adapter of image items: each cell, from the given layout, shows the image in
 * galleryItemImage and its title in galleryItemTitle. An image not on the device shows the
 * download icon.
 */
public class GalleryGridViewAdapter extends ArrayAdapter<ImageItem> {

    private final int layoutResourceId;

    public GalleryGridViewAdapter(Context context, int layoutResourceId, List<ImageItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ImageItem item = getItem(position);
        TextView title = row.findViewById(R.id.galleryItemTitle);
        ImageView image = row.findViewById(R.id.galleryItemImage);

        title.setText(item.getTitle());
        if (item.getImagePath() == null) {
            Glide.with(getContext()).clear(image);
            image.setImageResource(R.drawable.ic_cloud_download);
        } else {
            Glide.with(getContext()).load(item.getImagePath()).into(image);
        }
        return row;
    }
}
