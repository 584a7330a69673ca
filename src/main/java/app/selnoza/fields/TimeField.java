/*
 * Lets the user pick a time of day through a 24-hour TimePickerDialog and stores it in
 * currentValue as "HH:mm" text, which is shown on the field's button. The button opens the dialog
 * set to the stored time, or to the current clock when none is stored. onTimeSet writes the new
 * value back and calls onValueChange.
 */
package app.selnoza.fields;

import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import app.selnoza.R;

import java.util.Calendar;

public class TimeField extends FormField implements TimePickerDialog.OnTimeSetListener {

    public static final int FORM_FIELD_TYPE = 8;

    private Button button;

    @Override
    public ViewGroup getView() {
        if (view != null) {
            checkVisibility();
            return view;
        }

        super.getView();

        button = new Button(context);

        button.setText(R.string.time_field_set_time);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        button.setLayoutParams(params);

        view.addView(button);

        // A read-only field keeps the button only to display the value.
        if (isEditable) {
            button.setOnClickListener(getOnClick());
        } else {
            button.setClickable(false);
            button.setFocusable(false);
        }

        if (currentValue == null || "".equals(currentValue)) {
            return view;
        }

        // When a time is stored, its text replaces the placeholder label.
        button.setText(currentValue);


        return view;
    }

    /*****************************************************************
     * TimePicker dialog
     *****************************************************************/

    @Override
    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
        // Zero-padding gives a fixed format, so 9 hours and 5 minutes become "09:05", which
        // parseTimeForPicker can split back.
        currentValue = String.format("%02d", hours) + ":" + String.format("%02d", minutes);

        if (button != null) {
            button.setText(currentValue);
        }

        onValueChange();
    }

    static class TimePickerFormat {
        int hour;
        int minute;
    }

    /**
     * Splits "HH:mm" on the colon, so "14:30" gives hour 14 and minute 30. A null, empty or
     * colon-free value falls back to the current local time; a non-numeric part makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static TimePickerFormat parseTimeForPicker(String timeString) {
        TimePickerFormat value = new TimePickerFormat();
        if (timeString == null || timeString.isEmpty() || !timeString.contains(":")) {
            Calendar now = Calendar.getInstance();
            value.hour = now.get(Calendar.HOUR_OF_DAY);
            value.minute = now.get(Calendar.MINUTE);
        } else {
            String[] split = timeString.split(":");
            value.hour = Integer.parseInt(split[0]);
            value.minute = Integer.parseInt(split[1]);
        }
        return value;
    }

    private View.OnClickListener getOnClick() {
        final TimeField self = this;

        return new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerFormat initialTime = parseTimeForPicker(currentValue);

                // The final true selects 24-hour mode, which matches the stored HH:mm format.
                new TimePickerDialog(
                        context,
                        self,
                        initialTime.hour,
                        initialTime.minute,
                        true).show();
            }
        };
    }
}
