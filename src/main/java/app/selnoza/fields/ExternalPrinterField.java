/*
 * Shows a single button that opens the Bluetooth printer list activity for a result. The activity
 * receives the field name and the text last set by a "text" message, which starts as "Sample
 * text". A result string passed to checkResultFromActivity is stored and fires field-change
 * through the base class. Visibility is refreshed afterwards if the view exists.
 */
package app.selnoza.fields;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.selnoza.R;
import app.selnoza.activities.ListBluetoothPrinters;

public class ExternalPrinterField extends FormField {
    /**
     * Serves as the request code for startActivityForResult and matches slot 32 of FormField's
     * type table.
     */
    public static final int FORM_FIELD_TYPE = 32;
    private String currentText = "Sample text";

    @Override
    public ViewGroup getView(){
        // A cached view is returned as is, so the button is created only once.
        if (this.view != null) {
            checkVisibility();
            return this.view;
        }

        super.getView();
        Button button = new Button(this.context);
        button.setText(R.string.external_printer_button_text);

        ViewGroup.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);

        this.view.addView(button);
        button.setOnClickListener(this.getOnClick());

        return this.view;
    }
    private void launchActivity() {
        Intent intent = new Intent(this.context, ListBluetoothPrinters.class);
        // currentText is null only if a "text" message carried null, in which case the extra is
        // left out.
        if (this.currentText != null) {
            intent.putExtra("current_text", this.currentText);
        }
        intent.putExtra(FormField.EXTRA_FIELD_NAME, this.getName());

        ((Activity) this.context).startActivityForResult(intent, FORM_FIELD_TYPE);
    }
    private View.OnClickListener getOnClick() {
        return view -> launchActivity();
    }

    @Override
    public void sendMessage(String type, String data){
        if( "text".equals(type)){
            // Only the "text" message type is handled; any other type is ignored without a log
            // entry.
            currentText = data;
        }
    }

    @Override
    public void checkResultFromActivity(String data) {
        super.checkResultFromActivity(data);
        if(this.view != null) {
            checkVisibility();
        }
    }
}
