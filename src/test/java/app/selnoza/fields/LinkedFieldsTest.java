/*
 * Robolectric tests for fields that link to other records: a single client link, a list of related
 * visits, an array of nested entries and a pick from the client's entries. Each test taps a field
 * button, checks the Intent the form started (target class, field_name and the other extras), and
 * plays a result back with receiveResult. The result carries field_name and activity_value_result.
 * The test then checks the form's in-memory data and the texts the field draws. Some tests build
 * the real select screen from the started Intent and tap a list row to get its result. Nested
 * forms are opened with started and closed with back, which saves their edits.
 */
package app.selnoza.fields;

import static app.selnoza.activities.FormDataActivityTest.all;
import static app.selnoza.activities.FormDataActivityTest.back;
import static app.selnoza.activities.FormDataActivityTest.field;
import static app.selnoza.activities.FormDataActivityTest.find;
import static app.selnoza.activities.FormDataActivityTest.open;
import static app.selnoza.activities.FormDataActivityTest.openChanged;
import static app.selnoza.activities.FormDataActivityTest.press;
import static app.selnoza.activities.FormDataActivityTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.activities.FormDataActivityTest;
import app.selnoza.activities.MainActivity;
import app.selnoza.activities.SelectFormDataActivity;
import app.selnoza.activities.SelectTemplateInFieldActivity;
import app.selnoza.data.SelnozaDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fields that link records (19, 35, 29, 30): each opens its screen with the extras it needs, and
 * the screen's result, played back into the form, is stored and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class LinkedFieldsTest {
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private MainActivity main;
    /**
     * Used to read records as saved, separate from what an open form holds.
     */
    private SelnozaDbHelper db;

    @Before
    public void setUp() throws Exception {
        main = FormDataActivityTest.startMain();
        db = SelnozaDbHelper.getInstance(main);
    }

    /**
     * Collects the text of every visible TextView under root, Buttons and EditTexts included since
     * they extend TextView; hidden views are skipped, so entries that have been removed or hidden
     * drop out of the list.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class, new ArrayList<>())) {
            if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Checks the screen a field started and plays its answer back into the form.
     */
    private static Intent answer(FormDataActivity form, Class<?> screen, String field, String value) {
        // getNextStartedActivity pops the Intent from the started queue, so each started screen
        // can be checked and answered only once.
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(field, started.getStringExtra("field_name"));
        // The answer repeats the field name, in the same shape that the real select screens return
        // below.
        shadowOf(form).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("field_name", field).putExtra("activity_value_result", value));
        return started;
    }

    /**
     * Taps the row of a select screen's list and returns the screen's result.
     */
    private static Intent pick(Activity screen, int position) throws Exception {
        TestSupport.idleUntil(() -> true);
        // Assumes the screen's content view holds the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(position);
        // A single row tap is expected both to finish the screen and to leave RESULT_OK with a
        // result Intent.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void selectRecordShowsSetsViewsAndEmptiesTheLink() throws Exception {
        FormDataActivity form = open(main, "v-1");
        assertTrue(texts(field(form, "client")).containsAll(List.of("Name", "Acme Hardware", "City", "Springfield")));
        // The client field's buttons are used below by index: 1 selects, 2 empties and 3 views the
        // linked record.
        find(form, "client", Button.class, 1).performClick();
        Intent select = answer(form, SelectFormDataActivity.class, "client", "c-2");
        assertArrayEquals(new String[]{"client"}, select.getStringArrayExtra("form_type_name"));
        // "current" carries the link held before the change, so the select screen knows the
        // present choice.
        assertEquals("c-1", select.getStringExtra("current"));
        assertEquals("c-2", form.getFdManager().getCurrentData().getString("client"));
        assertTrue(texts(field(form, "client")).contains("Blue Bakery"));

        // "View" opens the linked record, whose edits are saved when it closes.
        find(form, "client", Button.class, 3).performClick();
        FormDataActivity linked = started(form);
        find(linked, "city", EditText.class, 0).setText("Capital City");
        back(form, linked);
        assertEquals("Capital City", db.getFormData("c-2").getCurrentData().getString("city"));

        // Emptying asks for confirmation, and after the positive button the key is removed from
        // the data rather than set to an empty value.
        find(form, "client", Button.class, 2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(form.getFdManager().getCurrentData().has("client"));
        assertFalse(texts(field(form, "client")).contains("Blue Bakery"));

        // A read-only form still opens the linked record.
        FormDataActivity readOnly = openChanged(main, "v-1", FormDataActivity.EXTRA_FORM_TYPE_FIELDS,
                fields -> fields.replace("\"editable\":true", "\"editable\":false"));
        // The view button stays visible and usable even when the form cannot be edited.
        Button view = find(readOnly, "client", Button.class, 3);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        assertEquals("c-1", started(readOnly).getIntent().getStringExtra(FormDataActivity.EXTRA_ID));
    }

    @Test
    public void selectRecordsFiltersBySameClientAndAddsTheChosenOnes() throws Exception {
        FormDataActivity form = open(main, "v-1");
        find(form, "related", Button.class, 0).performClick();
        Intent select = shadowOf(form).getNextStartedActivity();
        // The filter is v-1's own client "c-1", so the select screen offers only visits of that
        // client.
        assertEquals("client", select.getStringExtra("filter_by"));
        assertEquals("c-1", select.getStringExtra("filter_by_value"));

        // The select screen lists the client's visits, v-1 then v-3 by priority, and returns the tapped one.
        Activity screen = Robolectric.buildActivity(SelectFormDataActivity.class, select).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        Intent result = pick(screen, 1);
        assertEquals("related", result.getStringExtra("field_name"));
        assertEquals("v-3", result.getStringExtra("activity_value_result"));
        // The real screen's result is delivered to the form by hand; the next selection through
        // answer then appends "v-2" after "v-3", in the order they were picked.
        shadowOf(form).receiveResult(select, Activity.RESULT_OK, result);
        find(form, "related", Button.class, 0).performClick();
        answer(form, SelectFormDataActivity.class, "related", "v-2");

        JSONArray related = form.getFdManager().getCurrentData().getJSONArray("related");
        assertEquals("[\"v-3\",\"v-2\"]", related.toString());
        assertTrue(texts(field(form, "related")).contains("c-2 - Oven repair"));
        // findViewById returns the first remove view, which belongs to the first entry "v-3", so
        // confirming leaves only "v-2".
        field(form, "related").findViewById(R.id.remove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[\"v-2\"]", form.getFdManager().getCurrentData().getJSONArray("related").toString());
    }

    @Test
    public void templateArrayAddsEditsAndDeletesEntriesInNestedForms() throws Exception {
        FormDataActivity form = open(main, "c-1");
        assertTrue(texts(field(form, "items")).containsAll(List.of("Boiler B-200 - 1", "Radiator - 4")));

        find(form, "items", Button.class, 0).performClick();
        FormDataActivity entry = started(form);
        // A new entry opens with id "-1", while an existing entry opens with its uuid, as the next
        // step shows for "it-1".
        assertEquals("-1", entry.getIntent().getStringExtra(FormDataActivity.EXTRA_ID));
        find(entry, "product", EditText.class, 0).setText("Valve");
        back(form, entry);

        field(form, "items").findViewById(R.id.description).performClick();
        entry = started(form);
        assertEquals("it-1", entry.getIntent().getStringExtra(FormDataActivity.EXTRA_ID));
        EditText product = find(entry, "product", EditText.class, 0);
        assertEquals("Boiler B-200", product.getText().toString());
        product.setText("Boiler B-300");
        back(form, entry);

        // Remove views carry their entry's uuid as tag; this picks the one that belongs to "it-2".
        all(field(form, "items"), View.class, new ArrayList<>()).stream()
                .filter(v -> v.getId() == R.id.remove && "it-2".equals(v.getTag())).findFirst().get().performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The header comes first, then the edited "it-1", then the new "Valve" appended after the
        // existing entries.
        assertEquals(List.of("Equipment", "Boiler B-300 - 1", "Valve"), texts(field(form, "items")).subList(0, 3));

        // Closing the client form saves it. The array then holds the edited "it-1" and the new
        // entry, which is stored with type "item" and its nested data.
        back(main, form);
        JSONArray items = db.getFormData("c-1").getCurrentData().getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("it-1", items.getJSONObject(0).getString("uuid"));
        assertEquals("Valve", items.getJSONObject(1).getJSONObject("data").getString("product"));
        assertEquals("item", items.getJSONObject(1).getString("type"));
    }

    @Test
    public void selectTemplateInFieldPicksAnEntryOfTheClientsArray() throws Exception {
        FormDataActivity form = open(main, "v-1");
        assertTrue(texts(field(form, "equipment")).contains("Boiler B-200"));
        find(form, "equipment", Button.class, 0).performClick();
        Intent select = shadowOf(form).getNextStartedActivity();
        // The extras carry the current entry uuid, the field's listShow as JSON text and the
        // client's two entries to pick from.
        assertEquals("it-1", select.getStringExtra("current"));
        assertEquals("[\"product\"]", select.getStringExtra("list_show"));
        assertEquals(2, new JSONArray(select.getStringExtra("search_list")).length());

        Activity screen = Robolectric.buildActivity(SelectTemplateInFieldActivity.class, select).setup().get();
        // Row 1 is the second entry, so the screen returns "it-2".
        Intent result = pick(screen, 1);
        assertEquals("it-2", result.getStringExtra("activity_value_result"));
        shadowOf(form).receiveResult(select, Activity.RESULT_OK, result);
        assertEquals("it-2", form.getFdManager().getCurrentData().getString("equipment"));
        assertTrue(texts(field(form, "equipment")).contains("Radiator"));

        // Without listShow, the button opens nothing.
        FormDataActivity noListShow = openChanged(main, "v-1", FormDataActivity.EXTRA_FORM_TYPE_FIELDS,
                fields -> fields.replace("\"listShow\":[\"product\"],", ""));
        // With listShow removed from the field definition, the tap starts no activity, so the
        // queue stays empty.
        find(noListShow, "equipment", Button.class, 0).performClick();
        assertNull(shadowOf(noListShow).getNextStartedActivity());
    }
}
