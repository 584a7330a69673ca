/*
 * Shows a button that starts ResumeActivity for a result under request code 22; requestFocus
 * reaches the same launch. The text to pass along arrives through sendMessage with type "text" and
 * is kept for the next launch.
 */
package app.selnoza.fields;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.selnoza.R;
import app.selnoza.activities.ResumeActivity;

/**
 * ResumeField shows a button that opens the resume activity with the current text.
 */
public class ResumeField extends FormField {
    public static final int FORM_FIELD_TYPE = 22;
    private String currentText = null;

    ResumeField() {
        // The value is handled as an object type.
        this.typeObject = TYPE_OBJECT;
    }

    @Override
    public ViewGroup getView() {
        // The button is built only on the first call.
        if (this.view != null) {
            checkVisibility();
            return view;
        }
        super.getView();

        Button button = new Button(context);
        button.setText(R.string.resume_client_button_text);
        button.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.addView(button);
        button.setOnClickListener(getOnClick());


        return view;
    }

    @Override
    public void requestFocus() {
        launchActivity();
    }

    private void launchActivity() {
        Intent intent = new Intent(context, ResumeActivity.class);
        // current_text is sent only after a "text" message has set it.
        if (currentText != null) {
            intent.putExtra("current_text", currentText);
        }

        intent.putExtra(FormField.EXTRA_FIELD_NAME, getName());
        ((Activity) context).startActivityForResult(intent, ResumeField.FORM_FIELD_TYPE);

    }

    private View.OnClickListener getOnClick() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                launchActivity();
            }
        };
    }

    @Override
    public void sendMessage(String type, String message) {
        // Messages of any other type are ignored.
        if ("text".equals(type)) {
            currentText = message;
        }

    }
}
