package app.selnoza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.selnoza.R;
import app.selnoza.data.TemplateArrayListAdapter;
import app.selnoza.fields.FormField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a SelectTemplateInField (type 30) pick one entry of another record's array. "search_list"
 * holds the entries ({type, data, uuid}) and "list_show" the data keys each row shows; the chosen
 * entry's uuid goes back in activity_value_result with the field_name it came with.
 */
public class SelectTemplateInFieldActivity extends EseaActivity {

    private static final String TAG = SelectTemplateInFieldActivity.class.getSimpleName();

    private String fieldName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.action_set_option);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra(FormField.EXTRA_FIELD_NAME);
        String current = intent.getStringExtra("current");

        final List<JSONObject> templates = new ArrayList<>();
        List<String> shows = new ArrayList<>();
        try {
            JSONArray searchList = new JSONArray(intent.getStringExtra("search_list"));
            // Entries that are not objects cannot be shown or picked, so they are skipped.
            for (int i = 0; i < searchList.length(); i++) {
                JSONObject template = searchList.optJSONObject(i);
                if (template != null) {
                    templates.add(template);
                }
            }
            JSONArray listShow = new JSONArray(intent.getStringExtra("list_show"));
            for (int i = 0; i < listShow.length(); i++) {
                shows.add(listShow.optString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem parsing the list", e);
        }

        final TemplateArrayListAdapter adapter = new TemplateArrayListAdapter(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, templates, shows);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String uuid = adapter.getItem(position).optString("uuid", null);
                // An entry without uuid cannot be referenced.
                if (uuid == null) {
                    return;
                }
                finishWithFieldValue(fieldName, uuid);
            }
        });
        setContentView(list);

        // Brings the entry already chosen into view.
        for (int i = 0; current != null && i < templates.size(); i++) {
            if (current.equals(templates.get(i).optString("uuid"))) {
                list.setSelection(i);
                break;
            }
        }
    }
}
