/*
 * Binds rows of a form-data cursor to list items. The text columns go straight into the row's text
 * views. The formType column is looked up in a map of FormType objects fetched once when the
 * adapter is built, and that type's field definitions decide the colour and label of the priority
 * and status badges. Rows whose viewed column is not 1 get bold text. The two static decoders turn
 * one colour spec into a background colour and a text colour, and ScheduleDataAdapter reuses them.
 */
package app.selnoza.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import app.selnoza.R;
import app.selnoza.views.FormDataListViewCanvas;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormDatasAdapter extends CursorAdapter {

    Context context;
    /**
     * Keyed by form type id and filled once in the constructor, so form types stored after the
     * adapter is built are not seen here.
     */
    Map<Long, FormType> cache;

    public FormDatasAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.context = context;
        this.cache = SelnozaDbHelper.getInstance(context).getFormTypeCacheById();
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_formdata, parent, false);
    }

    /**
     * Runs for each visible row with the cursor already moved to it. Views may be recycled, so
     * every property that varies per row is set on every call.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        TextView codeTextView = view.findViewById(R.id.form_data_code);
        TextView primaryTextView = view.findViewById(R.id.form_data_primary);
        TextView secondaryTextView = view.findViewById(R.id.form_data_secondary);
        FormDataListViewCanvas canvasView = view.findViewById(R.id.form_data_canvas);
        TextView priorityTextView = view.findViewById(R.id.form_data_priority);
        TextView statusTextView = view.findViewById(R.id.form_data_status);

        String code = cursor.getString(cursor.getColumnIndex("code"));
        String primary = cursor.getString(cursor.getColumnIndex("primaryField"));
        String secondary = cursor.getString(cursor.getColumnIndex("secondaryField"));
        long typeId = cursor.getLong(cursor.getColumnIndex("formType"));
        FormType formType = cache.get(typeId);
        String formTypeName = formType.getName();
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        int viewed = cursor.getInt(cursor.getColumnIndex("viewed"));
        // Only viewed == 1 counts as read; 0 or any other value leaves the row bold.
        boolean isUnread = (viewed == 1 ? false:true);

        codeTextView.setText(code);
        primaryTextView.setText(primary);
        secondaryTextView.setText(secondary);
        canvasView.setText(formTypeName);
        // Both badges start hidden and are shown only when a colour is found below, so a recycled
        // row never keeps the previous row's badge.
        priorityTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);

        // Priority 0 shows no badge. A positive priority is used directly as the index into the
        // priority field's extra.colors and extra.options, so priority 2 takes colors[2] and
        // options[2].
        if (priority > 0) {
            JSONObject priorityField = null;
            JSONArray fields = formType.getFields();
            // Takes the first field named priority; the search reruns for every bound row.
            for (int i=0; i<fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if ("priority".equals(field.optString("name"))) {
                    priorityField = field;
                    break;
                }
            }
            if (priorityField != null) {
                JSONArray colors = priorityField.optJSONObject("extra").optJSONArray("colors");
                JSONArray options = priorityField.optJSONObject("extra").optJSONArray("options");
                // optString returns an empty string for an index past the end of the array, and
                // the empty check below then keeps the badge hidden.
                String priorityColor = colors.optString(priority);
                String priorityOption = options.optString(priority);
                if (priorityColor != null && !priorityColor.isEmpty()) {
                    priorityTextView.setVisibility(View.VISIBLE);
                    priorityTextView.setBackgroundColor(decodeColor(priorityColor, context));
                    priorityTextView.setTextColor(decodeTextColor(priorityColor, context));
                    priorityTextView.setText(priorityOption);
                }
            }
        }

        // Unlike priority, status 0 can still get a badge. The stored status is an id rather than
        // an index, so it is first looked up in extra.ids.
        if (status >= 0) {
            JSONObject statusField = null;
            JSONArray fields = formType.getFields();
            for (int i=0; i<fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if ("status".equals(field.optString("name"))) {
                    statusField = field;
                    break;
                }
            }
            if (statusField != null) {
                JSONArray colors = statusField.optJSONObject("extra").optJSONArray("colors");
                JSONArray options = statusField.optJSONObject("extra").optJSONArray("options");
                JSONArray ids = statusField.optJSONObject("extra").optJSONArray("ids");
                // map the status id to its option index
                int i = 0;
                // Example: ids [3,5,8] and status 5 stop at i = 1, so colors[1] and options[1] are
                // used. A status not in ids leaves i equal to ids.length(), where optString gives
                // an empty string and the badge stays hidden.
                while (i<ids.length() && ids.optInt(i) != status) { i++; }
                String statusColor = colors.optString(i);
                String statusOption = options.optString(i);
                if (statusColor != null && !statusColor.isEmpty()) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setBackgroundColor(decodeColor(statusColor, context));
                    statusTextView.setTextColor(decodeTextColor(statusColor, context));
                    statusTextView.setText(statusOption);
                }
            }
        }

        if (!isUnread) {
            codeTextView.setTypeface(null,Typeface.NORMAL);
            primaryTextView.setTypeface(null,Typeface.NORMAL);
            secondaryTextView.setTypeface(null,Typeface.NORMAL);
        }
        else{
            codeTextView.setTypeface(null,Typeface.BOLD);
            primaryTextView.setTypeface(null,Typeface.BOLD);
            secondaryTextView.setTypeface(null,Typeface.BOLD);
        }
    }

    /**
     * Precondition: colorString is non-empty, since charAt(0) is read; both callers check isEmpty
     * first. A value starting with # goes to Color.parseColor, for example #FF0000. Any other
     * value is matched against the theme names, and unknown names fall back to the default button
     * colour.
     */
    public static int decodeColor(String colorString, Context context) {
        if (("" + colorString.charAt(0)).equals("#")) {
            return Color.parseColor(colorString);
        }
        else {
            switch (colorString) {
                case "primary":
                    return ContextCompat.getColor(context, R.color.buttonBackgroundPrimary);
                case "warning":
                    return ContextCompat.getColor(context, R.color.buttonBackgroundWarning);
                case "danger":
                    return ContextCompat.getColor(context, R.color.buttonBackgroundDanger);
                case "success":
                    return ContextCompat.getColor(context, R.color.buttonBackgroundSuccess);
                case "info":
                    return ContextCompat.getColor(context, R.color.buttonBackgroundInfo);
                default:
                    return ContextCompat.getColor(context, R.color.buttonBackgroundDefault);
            }
        }
    }

    /**
     * Pairs with decodeColor for the same spec. Every # colour gets the single generic button text
     * colour, each named colour gets its own matching text colour, and unknown names get the
     * default.
     */
    public static int decodeTextColor(String colorString, Context context) {
        if (("" + colorString.charAt(0)).equals("#")) {
            return ContextCompat.getColor(context, R.color.buttonTextColor);
        }
        else {
            switch (colorString) {
                case "primary":
                    return ContextCompat.getColor(context, R.color.buttonTextColorPrimary);
                case "warning":
                    return ContextCompat.getColor(context, R.color.buttonTextColorWarning);
                case "danger":
                    return ContextCompat.getColor(context, R.color.buttonTextColorDanger);
                case "success":
                    return ContextCompat.getColor(context, R.color.buttonTextColorSuccess);
                case "info":
                    return ContextCompat.getColor(context, R.color.buttonTextColorInfo);
                default:
                    return ContextCompat.getColor(context, R.color.buttonTextColorDefault);
            }
        }
    }
}
