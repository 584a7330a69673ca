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

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The several-marks sibling of TimeMarkerField. Each press of the button appends a mark
 * {"value": timestamp, "device": device id} to a JSON array, and the marks are listed under the
 * button with their date and time. The button stays active, so marks add up.
 */
public class TimeMarkerMultipleField extends FormField {

    public static final int FORM_FIELD_TYPE = 20;
    private static final String TAG = "TimeMarkerMultiple";

    private boolean verify = false;

    private String style;

    private LinearLayout marksView;

    TimeMarkerMultipleField() {
        super();
        typeObject = TYPE_ARRAY;
    }

    @Override
    public void loadDefinition(JSONObject json) {
        super.loadDefinition(json);
        // The same extra keys as TimeMarkerField: "verify" asks before each mark, and "style"
        // names the button colours.
        verify = extra.optBoolean("verify", false);
        style = extra.optString("style");
    }

    @Override
    public ViewGroup getView() {
        if (view != null) {
            checkVisibility();
            return view;
        }

        view = new LinearLayout(context);
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);

        Button button = new Button(context);
        button.setText(getLabel());
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setStyle(button, !isEditable);
        if (isEditable) {
            button.setOnClickListener(onClickEvent());
        } else {
            button.setEnabled(false);
        }
        view.addView(button);

        marksView = new LinearLayout(context);
        marksView.setOrientation(LinearLayout.VERTICAL);
        view.addView(marksView);
        drawMarks();

        checkVisibility();
        return view;
    }

    @Override
    public void setData(String data) {
        super.setData(data);
        drawMarks();
    }

    /**
     * Uses TimeMarkerField's style names and drawables; any other value is the default style.
     */
    private void setStyle(Button button, boolean disabled) {
        int background;
        int color;
        switch (style) {
            case "info":
                background = disabled ? R.drawable.button_background_info_disabled : R.drawable.button_background_info;
                color = disabled ? R.color.buttonTextColorInfoDisabled : R.color.buttonTextColorInfo;
                break;
            case "warning":
                background = disabled ? R.drawable.button_background_warning_disabled : R.drawable.button_background_warning;
                color = disabled ? R.color.buttonTextColorWarningDisabled : R.color.buttonTextColorWarning;
                break;
            case "primary":
                background = disabled ? R.drawable.button_background_primary_disabled : R.drawable.button_background_primary;
                color = disabled ? R.color.buttonTextColorPrimaryDisabled : R.color.buttonTextColorPrimary;
                break;
            case "danger":
                background = disabled ? R.drawable.button_background_danger_disabled : R.drawable.button_background_danger;
                color = disabled ? R.color.buttonTextColorDangerDisabled : R.color.buttonTextColorDanger;
                break;
            case "success":
                background = disabled ? R.drawable.button_background_success_disabled : R.drawable.button_background_success;
                color = disabled ? R.color.buttonTextColorSuccessDisabled : R.color.buttonTextColorSuccess;
                break;
            default:
                background = disabled ? R.drawable.button_background_default_disabled : R.drawable.button_background_default;
                color = disabled ? R.color.buttonTextColorDefaultDisabled : R.color.buttonTextColorDefault;
                break;
        }
        button.setBackgroundResource(background);
        button.setTextColor(ContextCompat.getColor(context, color));
    }

    /**
     * The stored marks, or an empty array when the value is empty or not a JSON array.
     */
    private JSONArray getMarks() {
        if (currentValue == null || "".equals(currentValue)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(currentValue);
        } catch (JSONException e) {
            Log.e(TAG, "Problem decoding timemarks", e);
            return new JSONArray();
        }
    }

    /**
     * One line per mark, shown in the device's time zone as a medium date and a short time.
     */
    private void drawMarks() {
        if (marksView == null) {
            return;
        }
        marksView.removeAllViews();
        JSONArray marks = getMarks();
        int padding = defaultPadding();
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.optJSONObject(i);
            if (mark == null) {
                continue;
            }
            LocalDateTime time = new LocalDateTime(mark.optLong("value"));
            TextView line = new TextView(context);
            line.setText(time.toString(DateTimeFormat.mediumDate()) + " "
                    + time.toString(DateTimeFormat.shortTime()));
            line.setPadding(padding, padding / 2, padding, padding / 2);
            marksView.addView(line);
        }
    }

    /**
     * As in TimeMarkerField, the new value is committed only if allowChange accepts it, and a
     * rejection of exactly "false" is silent.
     */
    private void checkNewValue(final String newValue) {
        allowChange(name, currentValue, newValue, new AllowChangeResult() {
            @Override
            public void allowed() {
                currentValue = newValue;
                onValueChange();
                drawMarks();
            }

            @Override
            public void disallow(final String message) {
                if ("false".equals(message)) {
                    return;
                }
                UIMessage(message);
            }
        });
    }

    private View.OnClickListener onClickEvent() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                final String result;
                try {
                    // The mark carries the press time, taken before any confirmation.
                    JSONObject mark = new JSONObject();
                    mark.put("value", DeviceUtils.getCurrentTimestamp());
                    mark.put("device", SelnozaDbHelper.getInstance(context).getDeviceId());
                    result = getMarks().put(mark).toString();
                } catch (JSONException e) {
                    Log.e(TAG, "Problem creating timemark object!", e);
                    return;
                }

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
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        };
    }
}
