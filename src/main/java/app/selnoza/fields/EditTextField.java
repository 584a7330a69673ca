/*
 * A text input field whose behaviour comes from flags in the definition's "extra" object, so
 * loadDefinition must run before getView reads them. The flags choose numeric, multiline or plain
 * input. In read-only mode they also choose whether phone numbers or URLs become links, whether a
 * tap opens the address in Maps, and whether an empty box collapses to zero height. While the
 * field is editable and not disabled, each text change is copied into currentValue and fires
 * field-change through FormField.onValueChange. setData pushes outside values back into the box
 * once it exists.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextField extends FormField{
    public static final int FORM_FIELD_TYPE = 0;

    private boolean formatAsPhone = false;
    private boolean formatAsAddress = false;
    private boolean formatAsUrl = false;
    private boolean formatAsNumber = false;
    /**
     * When true, a read-only field with an empty value keeps its normal height instead of being
     * set to height 0.
     */
    private boolean notCollapse = false;
    private boolean multiline = false;
    private boolean number = false;

    private EditText editText;

    @Override
    public void loadDefinition(JSONObject componentDef){
        super.loadDefinition(componentDef);
        this.formatAsPhone = this.extra.optBoolean("phone", false);
        this.formatAsAddress = this.extra.optBoolean("address", false);
        this.formatAsUrl = this.extra.optBoolean("url", false);
        this.formatAsNumber = this.extra.optBoolean("number", false);
        this.notCollapse = this.extra.optBoolean("notCollapse", false);
        // Both multiline and number come from the single "hint" string, so at most one of the two
        // can be true.
        this.multiline = "multiline".equals(this.extra.optString("hint"));
        this.number = "number".equals(this.extra.optString("hint"));
    }

    @Override
    public ViewGroup getView(){
        if(this.view != null){
            checkVisibility();
            return this.view;
        }
        super.getView();

        this.editText = new EditText(this.context);

        // The top padding is zero so the text sits right under the label, which already has
        // padding on every side.
        int padding = defaultPadding();

        this.editText.setPadding(padding, 0, padding, padding);
        this.editText.setTag(this.getLabel());
        this.editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));



        // Numeric input wins over the multiline hint, and the decimal flag lets values such as 3.5
        // be typed.
        if (this.formatAsNumber || this.number) {
            this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            if(this.multiline){
                this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }else {
                this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }

        this.editText.setText(this.currentValue);

        // A disabled field is handled like a read-only one: no watcher is attached, so
        // currentValue changes only through setData or fill.
        if(isEditable && !isDisable) {
            this.editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Each edit replaces currentValue with the whole text and fires field-change,
                    // so listeners see every intermediate value.
                    currentValue = s.toString();
                    onValueChange();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }else{
            this.editText.setFocusable(false);
            this.editText.setBackgroundColor(Color.TRANSPARENT);
            // The listener is set on both the box and its container, so a tap anywhere on the
            // field opens the map.
            if(this.formatAsAddress) {
                this.editText.setOnClickListener(getOnClickMap());
                this.view.setOnClickListener(getOnClickMap());
            }
        }

        // Links depend only on isEditable, not on isDisable.
        if(!isEditable && this.formatAsPhone){
            Linkify.addLinks(this.editText, Linkify.PHONE_NUMBERS);
        }

        if(!isEditable&& this.formatAsUrl){
            Linkify.addLinks(this.editText, Linkify.WEB_URLS);
        }

        // Only the text box shrinks to height 0; the label added by the base getView stays
        // visible.
        if(!isEditable && !this.notCollapse && (this.currentValue == null || "".equals(this.currentValue))){
            this.editText.setHeight(0);
        }

        this.view.addView(this.editText);
        return this.view;
    }

    @Override
    public void setData(String data){
        super.setData(data);
        // Before getView runs, only currentValue is updated, and getView later copies it into the
        // box. After that, setText also runs the watcher if one is attached, which fires
        // field-change.
        if(view != null) {
            this.editText.setText(this.currentValue);
        }
    }

    @Override
    public void requestFocus(){
        if(view != null) {
            this.editText.requestFocus();
        }
    }

    @Override
    public void setCurrentValueOnJSON(JSONObject obj) throws JSONException{
        // Unlike the base version, an empty string is written as well; only null is skipped, and
        // the value is always stored as a plain string.
        if (this.currentValue != null) {
            obj.put(this.name, this.currentValue);
        }
    }

    private View.OnClickListener getOnClickMap(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A geo:0,0?q= URI with the URL-encoded text asks the maps app to search for the
                // address. setPackage limits the intent to Google Maps, so startActivity throws
                // ActivityNotFoundException when that app is missing.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(editText.getText().toString()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                ((Activity)context).startActivity(mapIntent);
            }
        };
    }
}
