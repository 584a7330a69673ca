/*
 * Reads the field name, the id of the current record, the filter pair and the form type names from
 * the intent, and turns the names into ids once. The matching records are shown in a
 * FormDatasAdapter list. reload is the single query path: onCreate and each change of search text
 * call it, and it swaps the new cursor in and scrolls to the current record. A tap returns that
 * row's _id text, and onDestroy closes the last cursor through changeCursor(null).
 */
package app.selnoza.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.selnoza.R;
import app.selnoza.data.FormDatasAdapter;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.fields.FormField;

/**
 * Lets a select-record field (types 19 and 35) pick one record of the form types named in
 * "form_type_name", optionally only those whose "filter_by" data value equals "filter_by_value".
 * The chosen record's id goes back in activity_value_result with the field_name it came with.
 */
public class SelectFormDataActivity extends EseaActivity {

    private String fieldName;
    /**
     * Id of the record the field already holds, or null; used only to scroll to it.
     */
    private String current;
    private String filterBy;
    private String filterByValue;
    /**
     * Resolved once in onCreate; a missing name array is queried as an empty one.
     */
    private long[] formTypeIds;
    /**
     * Null until the search view is used; passed as it is to the query.
     */
    private String textSearch = null;

    private ListView list;
    private FormDatasAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.action_set_option);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra(FormField.EXTRA_FIELD_NAME);
        current = intent.getStringExtra("current");
        filterBy = intent.getStringExtra("filter_by");
        filterByValue = intent.getStringExtra("filter_by_value");
        String[] names = intent.getStringArrayExtra("form_type_name");
        formTypeIds = SelnozaDbHelper.getInstance(this)
                .getFormTypesIdsFromNames(names != null ? names : new String[0]);

        adapter = new FormDatasAdapter(this, null);
        list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                // The _id is read as a string from the row, since the record ids are text.
                finishWithFieldValue(fieldName, cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            }
        });
        setContentView(list);
        // First load, with textSearch still null.
        reload();
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor; earlier ones are closed as changeCursor replaces them.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built with the action bar's themed context so that it is styled for the bar.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                textSearch = query;
                reload();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                textSearch = newText;
                reload();
                return true;
            }
        });
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Queries the matching records again and brings the current record, when listed, into view.
     */
    private void reload() {
        Cursor cursor = SelnozaDbHelper.getInstance(this)
                .getFormDatas(formTypeIds, textSearch, filterBy, filterByValue);
        adapter.changeCursor(cursor);
        // No scrolling when no record is preselected or the query gave no cursor.
        if (current == null || cursor == null) {
            return;
        }
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        // moveToPosition returns false past the last row, which ends the loop; a 5-row cursor
        // stops at i = 5.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (current.equals(cursor.getString(idColumn))) {
                list.setSelection(i);
                // Only the first row with a matching id is selected.
                break;
            }
        }
    }
}
