package app.selnoza.fields;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
public class TimeMarkerMultipleField extends TimeMarkerField {

    public static final int FORM_FIELD_TYPE = 20;
    private static final String TAG = "TimeMarkerMultiple";

    private LinearLayout marksView;

    TimeMarkerMultipleField() {
        super();
        typeObject = TYPE_ARRAY;
    }

    @Override
    public void loadDefinition(JSONObject json) {
        super.loadDefinition(json);
        repeat = true;
    }

    @Override
    public ViewGroup getView() {
        if (view != null) {
            return super.getView();
        }
        super.getView();
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        marksView = new LinearLayout(context);
        marksView.setOrientation(LinearLayout.VERTICAL);
        view.addView(marksView);
        drawMarks();
        return view;
    }

    @Override
    public void setData(String data) {
        super.setData(data);
        drawMarks();
    }

    @Override
    protected String markedValue(JSONObject mark) {
        return getMarks().put(mark).toString();
    }

    @Override
    protected void onValueChange() {
        super.onValueChange();
        drawMarks();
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
}
