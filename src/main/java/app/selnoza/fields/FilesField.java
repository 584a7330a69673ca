/*
 * Shows a button whose caption counts the entries in the stored JSON array, and opens
 * FilesActivity for a result with the field name and the form's parent id. The typeObject setting
 * makes the base serializers turn the value into a JSONArray. The caption is computed only when
 * the view is first built. A later result stored through the base checkResultFromActivity does not
 * change the caption.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.selnoza.R;
import app.selnoza.activities.FilesActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class FilesField extends FormField {
    /**
     * Serves as the startActivityForResult request code and matches slot 28 of FormField's type
     * table.
     */
    public static final int FORM_FIELD_TYPE = 28;
    private static final String TAG = "FilesField";

    FilesField(){
        this.typeObject = TYPE_ARRAY;
    }

    @Override
    public ViewGroup getView(){
        if(this.view != null){
            checkVisibility();
            return this.view;
        }else{
            super.getView();
            Button button = new Button(this.context);
            // A null value and a value that fails to parse both show the no-files caption; for
            // example, "[{},{}]" formats with_files with 2.
            if(this.currentValue == null){
                button.setText(R.string.no_files);
            }else{
                try {
                    JSONArray arrayFile = new JSONArray(this.currentValue);
                    button.setText(context.getString(R.string.with_files, arrayFile.length()));
                } catch (JSONException e) {
                    Log.e(TAG, "Problem decoding files");
                    button.setText(R.string.no_files);
                }
            }
            button.setOnClickListener(onClickEvent());
            this.view.addView(button);
        }
        return this.view;
    }
    private void launchActivity(){
        Intent intent = new Intent(this.context, FilesActivity.class);
        intent.putExtra(FormField.EXTRA_FIELD_NAME, this.getName());
        // The parent id is whatever setFormParentId stored, and null if it was never called.
        intent.putExtra("parentId", this.getFormParentId());

        ((Activity) this.context).startActivityForResult(intent, FORM_FIELD_TYPE);
    }


    private View.OnClickListener onClickEvent(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilesField.this.launchActivity();
            }
        };
    }
}
