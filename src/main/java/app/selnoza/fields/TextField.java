/*
 * Shows static text: the field's label, styled by the "bold", "underline", "cursive" and "center"
 * flags from extra, inside a vertical container. It builds its own view instead of calling the
 * parent getView and has no input.
 */
package app.selnoza.fields;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class TextField extends FormField {

    public static final int FORM_FIELD_TYPE = 4;

    private boolean bold;
    private boolean underline;
    private boolean cursive;
    private boolean center;


    @Override
    public void loadDefinition(JSONObject json) {
        super.loadDefinition(json);

        // Each flag defaults to false when extra omits it.
        bold = extra.optBoolean("bold", false);
        underline = extra.optBoolean("underline", false);
        cursive = extra.optBoolean("cursive", false);
        center = extra.optBoolean("center", false);
    }

    @Override
    public ViewGroup getView() {

        if (view == null) {
            view = new LinearLayout(context);
            ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);

            // An empty label leaves the container empty, but it is still returned and its
            // visibility is still checked.
            if (!"".equals(getLabel())) {
                TextView textField = new TextView(context);
                int padding = defaultPadding();
                textField.setPadding(padding, padding, padding, padding);
                textField.setTextSize(TEXT_SIZE);

                // Bold and cursive together need BOLD_ITALIC, because a second setTypeface call
                // would replace the first style rather than add to it.
                if (bold && cursive) {
                    textField.setTypeface(textField.getTypeface(), Typeface.BOLD_ITALIC);
                } else if (bold) {
                    textField.setTypeface(textField.getTypeface(), Typeface.BOLD);
                } else if (cursive) {
                    textField.setTypeface(textField.getTypeface(), Typeface.ITALIC);
                }
                if (underline) {
                    // OR-ing keeps the existing paint flags while adding the underline.
                    textField.setPaintFlags(textField.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                if (center) {
                    textField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }

                textField.setText(getLabel());

                view.addView(textField);
            }
        }

        // Runs on every call, including the first, so visibility follows the current form state.
        checkVisibility();
        return view;
    }
}
