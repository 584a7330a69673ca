/*
 * Edits a whole-number value through a dialog rather than by typing in the form. The visible
 * EditText is never focusable and only displays current. Tapping it or its container, or calling
 * requestFocus, opens showDialog, whose OK button converts the input with FixedNumbers and passes
 * it to setData. fill sets both initial and current, while setData changes only current. The JSON
 * methods write these Long values instead of the raw string and leave the key out when they are
 * null.
 */
package app.selnoza.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selnoza.utils.FixedNumbers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NumberField is an special field that uses integer numbers.
 *
 */
public class NumberField extends FormField {
    public static final int FORM_FIELD_TYPE = 26;
    private EditText editText;

    /**
     * notCollapse keeps empty read-only fields at full height; disabled removes the click handlers
     * even on editable forms.
     */
    private boolean notCollapse = false;
    private boolean disabled = false;

    private Long initial = null;
    private Long current = null;

    @Override
    public void loadDefinition(JSONObject definition) {
        super.loadDefinition(definition);
        // Both flags come from extra, so they are valid only after the base loadDefinition has
        // run; a missing key means false.
        notCollapse = extra.optBoolean("notCollapse", false);
        disabled = extra.optBoolean("disabled", false);
    }

    @Override
    public ViewGroup getView() {
        // The widgets are built only on the first call, and later calls just refresh visibility.
        if (this.view != null) {
            checkVisibility();
            return view;
        }
        // The base call is relied on to create this.view, which receives the EditText below.
        super.getView();

        editText = new EditText(context);
        int pad = defaultPadding();
        editText.setPadding(pad, 0, pad, pad);
        editText.setTag(getLabel());
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Always disabled, managed by itself.
        editText.setFocusable(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Both the text and its container open the dialog, so a tap anywhere on the field works.
        if (isEditable && !disabled) {
            editText.setOnClickListener(getOnClick());
            view.setOnClickListener(getOnClick());
        } else {
            editText.setBackgroundColor(Color.TRANSPARENT);
        }

        // The shown text comes from the parsed current value, not from the raw currentValue
        // string.
        editText.setText(FixedNumbers.toUserFormatted(current));

        // A read-only field with an empty raw value collapses to zero height unless notCollapse is
        // set.
        if (!isEditable && !notCollapse) {
            if (currentValue == null || "".equals(currentValue)) {
                editText.setHeight(0);
            }
        }


        view.addView(editText);
        return view;
    }

    @Override
    public void fill(String data) {
        super.fill(data);
        // initial becomes the baseline that getInitialObject reports, and later edits move only
        // current.
        initial = current = FixedNumbers.getInteger(data);
    }

    @Override
    public void setData(String data) {
        super.setData(data);
        current = FixedNumbers.getInteger(data);
        // Before getView runs there is no text to update; the value appears when the view is first
        // built.
        if (view != null) {
            editText.setText(FixedNumbers.toUserFormatted(current));
        }
    }

    @Override
    public JSONObject getInitialObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A null number leaves the key out instead of writing a null value.
        if (initial != null) {
            json.put(name, initial);
        }
        return json;
    }

    @Override
    public JSONObject getCurrentObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (current != null) {
            json.put(name, current);
        }
        return json;
    }

    @Override
    public void setCurrentValueOnJSON(JSONObject json) throws JSONException {
        // With no current number the given object is left as it is, so any value already stored
        // under name stays.
        if (current != null) {
            json.put(name, current);
        }
    }

    @Override
    public void requestFocus() {
        // Focusing this field means opening its input dialog.
        showDialog();
    }

    private View.OnClickListener getOnClick() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                showDialog();
            }
        };
    }

    private void showDialog() {
        final EditText tmpText = new EditText(context);
        // The dialog edits a separate EditText prefilled with the decimal form of current, and
        // selectAll lets new typing replace it.
        if (current != null) {
            tmpText.setText(FixedNumbers.toDecimalString(current));
        }
        tmpText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        tmpText.selectAll();
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(getLabel())
                .setView(tmpText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The converted input is turned into a string and goes through setData,
                        // which parses it back into current and updates the display before
                        // listeners are told through onValueChange.
                        setData("" + FixedNumbers.fromUserInput(tmpText.getText().toString()));
                        onValueChange();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do here.
                    }

                })
                .show();
        // The listener is added after show so the dialog already exists. The keyboard's done
        // action clicks OK and takes the same path, and returning false leaves the default action
        // handling in place.
        tmpText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
        tmpText.requestFocus();
        // Forces the soft keyboard open so the number can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}
