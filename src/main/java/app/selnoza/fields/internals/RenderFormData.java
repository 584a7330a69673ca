package app.selnoza.fields.internals;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import app.selnoza.fields.Formatter;
import app.selnoza.fields.NumberField;
import app.selnoza.utils.FixedNumbers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws read-only values of a form-data record: a bold label and its value for each field.
 */
public class RenderFormData {

    /**
     * Adds the named fields of data to the container, in the order of names, each labelled from
     * its definition in fields. Null names shows every defined field in definition order; null
     * data draws nothing. Names without a definition, values that are absent, empty, objects or
     * arrays are skipped. Numbers use the user's number format and dates the Formatter's.
     */
    public static void fromDataAndFields(JSONObject data, JSONArray fields, List<String> names,
                                         ViewGroup container, int padding) {
        if (data == null || fields == null) {
            return;
        }
        Context context = container.getContext();

        if (names == null) {
            names = new ArrayList<>();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject def = fields.optJSONObject(i);
                if (def != null) {
                    names.add(def.optString("name"));
                }
            }
        }

        for (String name : names) {
            JSONObject def = findDefinition(fields, name);
            Object raw = data.opt(name);
            if (def == null || raw == null || data.isNull(name)
                    || raw instanceof JSONObject || raw instanceof JSONArray) {
                continue;
            }
            String value = String.valueOf(raw);
            if (value.isEmpty()) {
                continue;
            }
            int type = def.optInt("fieldType", -1);
            if (type == NumberField.FORM_FIELD_TYPE) {
                value = FixedNumbers.toUserFormatted(FixedNumbers.getInteger(value));
            } else {
                value = Formatter.asIndex(type, value, context);
            }

            TextView label = new TextView(context);
            label.setText(def.optString("label"));
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            label.setPadding(padding, padding, padding, 0);
            container.addView(label);

            TextView text = new TextView(context);
            text.setText(value);
            text.setPadding(padding, 0, padding, padding);
            container.addView(text);
        }
    }

    private static JSONObject findDefinition(JSONArray fields, String name) {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject def = fields.optJSONObject(i);
            if (def != null && name.equals(def.optString("name"))) {
                return def;
            }
        }
        return null;
    }
}
