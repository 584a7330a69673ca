/*
 * Records a time mark. Pressing the button builds an object holding the current timestamp and the
 * device id, and after an optional confirmation and the allowChange check, stores as currentValue
 * the text that markedValue makes from it. Unless repeat is set, a stored mark disables the
 * button. It then gets the disabled version of its style and the activated text, optionally
 * followed by the marked date and time. Subclasses can change what is stored through markedValue
 * and the protected repeat flag.
 */
package app.selnoza.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.selnoza.R;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.scripting.AllowChangeResult;
import app.selnoza.utils.DeviceUtils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeMarkerField extends FormField {

    public static final int FORM_FIELD_TYPE = 18;
    private static final String TAG = "TimeMarkerField";

    private Button verifyButton;

    /**
     * Text shown once the field is marked; loadDefinition defaults it to the label.
     */
    private String activated;

    /**
     * One of "info", "warning", "primary", "danger" or "success"; any other value, including the
     * empty string that optString gives when it is missing, uses the default drawable and colours.
     */
    private String style;

    /**
     * Whether a confirmation dialog comes before marking; loadDefinition sets it and defaults it
     * to false when extra omits it.
     */
    private boolean verify = true;

    /**
     * When true, the button stays active after marking, and each press replaces the stored mark.
     */
    protected boolean repeat = false;

    /**
     * Whether the disabled button also shows the date and time of the mark.
     */
    private boolean showTime = false;

    TimeMarkerField() {
        super();
        typeObject = TYPE_OBJECT;
    }

    @Override
    public void loadDefinition(JSONObject json) {
        super.loadDefinition(json);
        this.activated = extra.optString("activated", this.label);
        verify = extra.optBoolean("verify", false);
        repeat = extra.optBoolean("repeat", false);
        showTime = extra.optBoolean("showTime", false);
        style = extra.optString("style");
    }

    @Override
    public ViewGroup getView() {

        if (view != null) {
            checkVisibility();
            return view;
        }

        // This field builds its own container instead of calling the parent getView.
        view = new LinearLayout(context);

        verifyButton = getButton();

        verifyButton.setText(getLabel());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        verifyButton.setLayoutParams(params);

        if (isEditable) {
            verifyButton.setOnClickListener(onClickEvent());
        } else {
            // A read-only field shows the disabled style and the activated text even when no mark
            // exists yet.
            disableButton();
        }

        view.addView(verifyButton);

        // An existing mark locks a non-repeating button, so a reopened form cannot mark again.
        if (!repeat && getTime() != null) {
            disableButton();
        }

        checkVisibility();

        return view;
    }

    /**
     * Its cases must match getButton's, so a disabled button keeps the same style family.
     */
    private void disableStyle() {
        switch (style) {
            case "info":
                verifyButton.setBackgroundResource(R.drawable.button_background_info_disabled);
                verifyButton.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorInfoDisabled));
                break;
            case "warning":
                verifyButton.setBackgroundResource(R.drawable.button_background_warning_disabled);
                verifyButton.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorWarningDisabled));
                break;
            case "primary":
                verifyButton.setBackgroundResource(R.drawable.button_background_primary_disabled);
                verifyButton.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorPrimaryDisabled));
                break;
            case "danger":
                verifyButton.setBackgroundResource(R.drawable.button_background_danger_disabled);
                verifyButton.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorDangerDisabled));
                break;
            case "success":
                verifyButton.setBackgroundResource(R.drawable.button_background_success_disabled);
                verifyButton.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorSuccessDisabled));
                break;
            default:
                verifyButton.setBackgroundResource(R.drawable.button_background_default_disabled);
                verifyButton.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorDefaultDisabled));
                break;
        }
    }

    /**
     * Returns a new button whose background and text colour follow style.
     */
    private Button getButton() {
        Button button = new Button(context);

        switch (style) {
            case "info":
                button.setBackgroundResource(R.drawable.button_background_info);
                button.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorInfo));
                break;
            case "warning":
                button.setBackgroundResource(R.drawable.button_background_warning);
                button.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorWarning));
                break;
            case "primary":
                button.setBackgroundResource(R.drawable.button_background_primary);
                button.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorPrimary));
                break;
            case "danger":
                button.setBackgroundResource(R.drawable.button_background_danger);
                button.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorDanger));
                break;
            case "success":
                button.setBackgroundResource(R.drawable.button_background_success);
                button.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorSuccess));
                break;
            default:
                button.setBackgroundResource(R.drawable.button_background_default);
                button.setTextColor(ContextCompat.getColor(context, R.color.buttonTextColorDefault));
                break;
        }
        return button;
    }

    /**
     * The order matters: the text is first set to activated, and the date is then appended to that
     * text when showTime is set and a mark exists.
     */
    private void disableButton() {
        verifyButton.setClickable(false);
        verifyButton.setFocusable(false);
        verifyButton.setEnabled(false);

        disableStyle();

        verifyButton.setText(activated);

        if (!showTime) {
            return;
        }

        Long timestamp = getTime();

        if (timestamp == null) {
            return;
        }

        try {
            // The stored number is read as epoch milliseconds and shown in local time as a medium
            // date plus a short time, appended after " - ".
            Date raw = new Date(timestamp);
            DateTime dt = new DateTime(raw);
            LocalDateTime localTime = dt.toLocalDateTime();

            String dateFormatted =
                    localTime.toString(DateTimeFormat.mediumDate())
                            + " " +
                            localTime.toString(DateTimeFormat.shortTime());

            verifyButton.setText(verifyButton.getText() + " - " + dateFormatted);

        } catch (NumberFormatException e) {
            Log.e(TAG, "Problem with timestamp format:" + currentValue, e);
        }

    }

    /**
     * Submits the change through allowChange with the old and the new value. Only on approval is
     * the value stored and listeners notified, and for a non-repeating field the button is locked.
     */
    private void checkNewValue(final String newValue) {
        allowChange(name, currentValue, newValue, new AllowChangeResult() {
            @Override
            public void allowed() {
                currentValue = newValue;
                onValueChange();

                if (!repeat) {
                    disableButton();
                }
            }

            @Override
            public void disallow(final String message) {
                // A disallow message of exactly "false" rejects the change without telling the
                // user; any other message is shown.
                if ("false".equals(message)) {
                    // Discard silently
                    return;
                }

                UIMessage(message);
            }
        });
    }

    private View.OnClickListener onClickEvent() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                SelnozaDbHelper dbHelper =
                        SelnozaDbHelper.getInstance(context);
                // Create object into JSON
                JSONObject obj = new JSONObject();

                String result;
                try {
                    // The mark is built when the button is pressed, so the stored timestamp is the
                    // press time, not the moment the dialog is confirmed.
                    obj.put("value", DeviceUtils.getCurrentTimestamp());
                    obj.put("device", dbHelper.getDeviceId());

                    result = markedValue(obj);
                } catch (JSONException e) {
                    Log.e(TAG, "Problem creating timemark object!", e);
                    return;
                }

                // Without verify the change is submitted at once; otherwise only the dialog's OK
                // button submits it.
                if (!verify) {
                    checkNewValue(result);
                    return;
                }

                TextView message = new TextView(context);
                message.setText(context.getString(R.string.msg_mark_as_active_cant_undo));
                message.setPadding(20, 20, 20, 20);
                message.setTextSize(20F);

                new AlertDialog.Builder(context)
                        .setTitle(getLabel())
                        .setView(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                checkNewValue(result);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelled
                            }
                        })
                        .show();
            }
        };
    }

    /**
     * The value a new mark gives the field: the mark itself.
     */
    protected String markedValue(JSONObject mark) {
        return mark.toString();
    }

    /**
     * Returns the mark's "value" as a number, or null for an empty value or unparsable JSON.
     * optLong gives 0 when "value" is missing or not numeric, so such a mark still counts as set.
     */
    private Long getTime() {
        if (currentValue == null || "".equals(currentValue)) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(currentValue);
            return obj.optLong("value");
        } catch (JSONException e) {
            Log.e(TAG, "Problem decoding timemark", e);
            return null;
        }
    }

}
