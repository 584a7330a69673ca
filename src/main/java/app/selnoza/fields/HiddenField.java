/*
 * Shows no widgets: getView returns a new empty LinearLayout on every call, without the base label
 * or visibility handling.
 */
package app.selnoza.fields;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public class HiddenField extends FormField {
    public static final int FORM_FIELD_TYPE = 9;

    @Override
    public ViewGroup getView(){
        this.view = new LinearLayout(this.context);
        return this.view;
    }
}
