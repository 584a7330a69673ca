package app.selnoza.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import app.selnoza.fields.FormField;

import java.util.List;

/**
 * The ListView adapter of one form page. Each row is a frame holding the field's own view, so the
 * field view's grandparent is the ListView (CheckboxAnnotationField relies on it).
 */
public class FormFieldAdapter extends BaseAdapter {

    private final Context context;
    private final List<FormField> fields;

    public FormFieldAdapter(Context context, List<FormField> fields) {
        this.context = context;
        this.fields = fields;
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public FormField getItem(int position) {
        return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * One view type per row, so a recycled row only ever comes back to its own field: a field's
     * view can have a single parent.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, fields.size());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row = convertView != null ? (FrameLayout) convertView : new FrameLayout(context);
        View fieldView = fields.get(position).getView();
        // Some fields build a new view on every call; the old one is dropped from the row.
        if (fieldView.getParent() != row) {
            if (fieldView.getParent() != null) {
                ((ViewGroup) fieldView.getParent()).removeView(fieldView);
            }
            row.removeAllViews();
            row.addView(fieldView);
        }
        return row;
    }
}
