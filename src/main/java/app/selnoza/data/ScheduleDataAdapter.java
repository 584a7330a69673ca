/*
 * Shows form data as a schedule list. The constructor turns a list of FormData into a flat list of
 * ScheduleItems, inserting a date header item whenever the formatted planned date changes. getView
 * draws headers and entries from one recycled layout by hiding whichever part is not needed. Each
 * entry looks up its FormType in the map passed in, which supplies the type name and, for task
 * types, the same priority and status badges that FormDatasAdapter shows, using its static colour
 * decoders.
 */
package app.selnoza.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.utils.DateUtils;
import app.selnoza.views.FormDataListViewCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleDataAdapter extends ArrayAdapter<ScheduleDataAdapter.ScheduleItem> {

    /**
     * Form types keyed by id and supplied by the caller; getView expects the type of every entry
     * to be present.
     */
    private Map<Long, FormType> cache;

    public ScheduleDataAdapter(Context context, List<FormData> formDataList, Map<Long, FormType> cache) {
        super(context,0, new ArrayList<ScheduleDataAdapter.ScheduleItem>());
        this.cache = cache;
        // Starts as null so the first entry always gets a header, since equals(null) is false.
        String lastDate = null;
        for (FormData formData: formDataList) {
            String thisDate = DateUtils.dateFormat(formData.getPlanned());
            // A header is added only when the date differs from the previous item, so the list
            // must be ordered by planned date to get one header per day. Example: dates A, A, B, A
            // give header A with two entries, header B with one entry, then header A again with
            // one entry.
            if (!thisDate.equals(lastDate)) {
                add(new ScheduleItem(thisDate));
                lastDate = thisDate;
            }
            add(new ScheduleItem(formData));
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled view when one is given. Headers and entries share this layout, so each
        // call sets the visibility of both parts.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_schedule, null);
        }
        ScheduleItem item = getItem(position);
        TextView sectionTextView = view.findViewById(R.id.section_label);
        View itemLayout = view.findViewById(R.id.form_data_item_layout);
        // A header item has a label and no formData; an entry has formData and a null label.
        if (item.label != null) {
            itemLayout.setVisibility(View.GONE);
            sectionTextView.setVisibility(View.VISIBLE);
            sectionTextView.setText(item.label);
        }
        else {
            sectionTextView.setVisibility(View.GONE);
            itemLayout.setVisibility(View.VISIBLE);

            TextView primaryTextView = itemLayout.findViewById(R.id.form_data_primary);
            TextView secondaryTextView = itemLayout.findViewById(R.id.form_data_secondary);
            FormDataListViewCanvas canvasView = itemLayout.findViewById(R.id.form_data_canvas);
            TextView priorityTextView = itemLayout.findViewById(R.id.form_data_priority);
            TextView statusTextView = itemLayout.findViewById(R.id.form_data_status);
            TextView planTextView = itemLayout.findViewById(R.id.form_data_date);

            primaryTextView.setText(item.formData.getPrimary());
            secondaryTextView.setText(item.formData.getSecondary());

            FormType formType = cache.get(item.formData.getFormType());
            String formTypeName = formType.getName();
            canvasView.setText(formTypeName);

            planTextView.setText(DateUtils.timeFormat(item.formData.getPlanned()));

            // Badges are hidden first so a recycled entry never shows the previous entry's badges,
            // which also covers the non-task types that return just below.
            priorityTextView.setVisibility(View.GONE);
            statusTextView.setVisibility(View.GONE);

            // Only task types get badges; other types return with both badges hidden.
            if (!formType.isTask()) {
                return view;
            }

            int priority = item.formData.getPriority();

            // As in FormDatasAdapter, priority 0 shows nothing and a positive priority indexes
            // extra.colors and extra.options directly, so priority 1 takes colors[1].
            if (priority > 0) {
                JSONObject priorityField = null;
                JSONArray fields = formType.getFields();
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
                    String priorityColor = colors.optString(priority);
                    String priorityOption = options.optString(priority);
                    if (priorityColor != null && !priorityColor.isEmpty()) {
                        priorityTextView.setVisibility(View.VISIBLE);
                        priorityTextView.setBackgroundColor(FormDatasAdapter.decodeColor(priorityColor, getContext()));
                        priorityTextView.setTextColor(FormDatasAdapter.decodeTextColor(priorityColor, getContext()));
                        priorityTextView.setText(priorityOption);
                    }
                }
            }

            int status = item.formData.getStatus();

            // Status is an id, so 0 can still get a badge; it is mapped to an option index through
            // extra.ids below.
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
                    // map the status id to its option index, as FormDatasAdapter does
                    int i = 0;
                    while (i<ids.length() && ids.optInt(i) != status) { i++; }
                    // An id not in ids gives "" from optString, which keeps the badge hidden.
                    String statusColor = colors.optString(i);
                    String statusOption = options.optString(i);
                    if (statusColor != null && !statusColor.isEmpty()) {
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setBackgroundColor(FormDatasAdapter.decodeColor(statusColor, getContext()));
                        statusTextView.setTextColor(FormDatasAdapter.decodeTextColor(statusColor, getContext()));
                        statusTextView.setText(statusOption);
                    }
                }
            }
        }
        return view;
    }

    /**
     * Either a date header or an entry. As a non-static inner class, each item holds a reference
     * to its adapter.
     */
    public class ScheduleItem {
        private String label;
        private FormData formData;
        public ScheduleItem(String label) { this.label = label; }
        public ScheduleItem(FormData formData) { this.formData = formData; }
        public FormData getFormData() { return formData; }
    }

}
