package app.selnoza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.fields.FormField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the resume text that the form's script sent to a ResumeField (type 22) so the client can
 * read it. Accepting returns, in activity_value_result, a JSON object with the text shown and the
 * time it was accepted (ms); back returns nothing.
 */
public class ResumeActivity extends EseaActivity {

    private static final String TAG = ResumeActivity.class.getSimpleName();
    private static final int MENU_ACCEPT = 1;

    private String fieldName;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.resume_client_button_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra(FormField.EXTRA_FIELD_NAME);
        // The field leaves the extra out while its script has sent no text.
        text = intent.getStringExtra("current_text");
        if (text == null) {
            text = "";
        }

        int padding = (int) (FormField.DEFAULT_PADDING * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(FormField.TEXT_SIZE);
        textView.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ACCEPT, Menu.NONE, R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ACCEPT) {
            accept();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void accept() {
        JSONObject value = new JSONObject();
        try {
            value.put("text", text);
            value.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "Problem building the result", e);
        }
        finishWithFieldValue(fieldName, value.toString());
    }
}
