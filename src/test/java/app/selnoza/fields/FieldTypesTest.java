/*
 * Robolectric tests that open visit "v-1" with the helpers shared from FormDataActivityTest and
 * drive each plain field through its widget: text, spinner, radio, a number entered in a dialog,
 * checkboxes, date and time pickers, time-mark buttons, script-set values and display-only views.
 * Each test makes its changes on one form instance and then calls reopen, which returns a new
 * instance. Only after that does it compare the JSON that SelnozaDbHelper holds for the record
 * with what the reopened views show. The openChanged calls reopen the record with edited field
 * definitions, script or current data to reach the edge cases.
 */
package app.selnoza.fields;

import static app.selnoza.activities.FormDataActivityTest.field;
import static app.selnoza.activities.FormDataActivityTest.find;
import static app.selnoza.activities.FormDataActivityTest.js;
import static app.selnoza.activities.FormDataActivityTest.open;
import static app.selnoza.activities.FormDataActivityTest.openChanged;
import static app.selnoza.activities.FormDataActivityTest.press;
import static app.selnoza.activities.FormDataActivityTest.reopen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.activities.FormDataActivityTest;
import app.selnoza.activities.MainActivity;
import app.selnoza.data.SelnozaDbHelper;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plain field types in an open visit, grouped by what they store: each is driven through its
 * view, saved through MainActivity and shown again when the record is reopened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class FieldTypesTest {
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    /**
     * Rebuilt by setUp before every test, so no test sees another's activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = FormDataActivityTest.startMain();
    }

    /**
     * Reads the database copy of v-1 rather than the open form's data, so it reflects only changes
     * that have been saved; the tests call it after reopen for that reason.
     */
    private JSONObject stored() {
        return SelnozaDbHelper.getInstance(main).getFormData("v-1").getCurrentData();
    }

    /**
     * Takes the first EditText of the most recently shown dialog, so it must be called right after
     * the tap that opened the dialog and before any other dialog appears.
     */
    private static EditText dialogText() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, 0);
    }

    @Test
    public void textChoiceAndNumberFields() throws Exception {
        FormDataActivity form = open(main, "v-1");
        EditText subject = find(form, "subject", EditText.class, 0);
        assertEquals("Annual boiler check", subject.getText().toString());
        subject.setText("Flue check");
        Spinner status = find(form, "status", Spinner.class, 0);
        assertEquals("Open", status.getSelectedItem());
        // Position 2 is the third entry of the spinner; below it comes back as stored value 3 and
        // as label "Done".
        status.setSelection(2);
        find(form, "contact", RadioButton.class, 1).performClick();
        // Tapping the amount field opens an input dialog instead of typing into it; the text
        // entered there reaches the field only when the positive button is pressed.
        find(form, "amount", EditText.class, 0).performClick();
        dialogText().setText("18.5");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("18.5", find(form, "amount", EditText.class, 0).getText().toString());

        form = reopen(main, form);
        JSONObject data = stored();
        assertEquals("Flue check", data.getString("subject"));
        assertEquals(3, data.get("status"));
        // The second radio choice is stored by its label, not by its index.
        assertEquals("Visit", data.get("contact"));
        // The amount is stored as a whole number of hundredths: 18.5 becomes 18.5 × 100 = 1850,
        // and it shows as "18.5" again on reopen.
        assertEquals(1850L, data.getLong("amount"));
        assertEquals("Flue check", find(form, "subject", EditText.class, 0).getText().toString());
        assertEquals("Done", find(form, "status", Spinner.class, 0).getSelectedItem());
        assertTrue(find(form, "contact", RadioButton.class, 1).isChecked());
        assertEquals("18.5", find(form, "amount", EditText.class, 0).getText().toString());

        // A disabled radio choice takes no tap.
        form = openChanged(main, "v-1", FormDataActivity.EXTRA_FORM_TYPE_FIELDS,
                fields -> fields.replace("\"hint\":\"radio\"", "\"hint\":\"radio\",\"disabled\":true"));
        assertFalse(find(form, "contact", RadioButton.class, 0).isEnabled());
    }

    @Test
    public void booleanFields() throws Exception {
        FormDataActivity form = open(main, "v-1");
        assertFalse(find(form, "done", CheckBox.class, 0).isChecked());
        find(form, "done", CheckBox.class, 0).performClick();
        find(form, "checks", CheckBox.class, 0).performClick();
        // The edit icon of the "checks" field opens the annotation dialog, whose text is kept
        // together with the tick.
        field(form, "checks").findViewById(R.id.edit_icon).performClick();
        dialogText().setText("Valve replaced");
        press(DialogInterface.BUTTON_POSITIVE);

        form = reopen(main, form);
        JSONObject data = stored();
        assertEquals(Boolean.TRUE, data.get("done"));
        // A plain checkbox stores a bare Boolean, while an annotated one stores an object that
        // holds both the value and the annotation text.
        assertEquals("{\"value\":true,\"annotation\":\"Valve replaced\"}", data.get("checks").toString());
        assertTrue(find(form, "done", CheckBox.class, 0).isChecked());
        assertTrue(find(form, "checks", CheckBox.class, 0).isChecked());
        assertEquals("Valve replaced",
                ((TextView) field(form, "checks").findViewById(R.id.annotation)).getText().toString());
    }

    @Test
    public void timeFields() throws Exception {
        FormDataActivity form = open(main, "v-1");
        Calendar planned = Calendar.getInstance();
        // The instant that "planned" is expected to hold in v-1; its expected text is built with
        // the device's date format, so the check does not depend on the test locale.
        planned.setTimeInMillis(1780304400000L);
        java.text.DateFormat dates = android.text.format.DateFormat.getDateFormat(form);
        assertEquals(dates.format(planned.getTime()), find(form, "planned", Button.class, 0).getText().toString());

        find(form, "planned", Button.class, 0).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 8, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        // Button 0 of "planned" picks the date and button 1 picks the time; both parts end up in
        // one stored millisecond value.
        find(form, "planned", Button.class, 1).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        // Calendar months are zero-based here as in DatePickerDialog, so 8 is September on both
        // sides. set leaves the seconds and milliseconds of the earlier instant in place, so the
        // check below expects the field to keep them too.
        planned.set(2026, 8, 3, 14, 30);

        find(form, "duration", Button.class, 0).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(1, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        find(form, "due", Button.class, 0).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 9, 15);
        press(DialogInterface.BUTTON_POSITIVE);

        form = reopen(main, form);
        JSONObject data = stored();
        assertEquals(planned.getTimeInMillis(), data.getLong("planned"));
        // A duration of 1 h 5 min is stored as the text "01:05", not as a time value.
        assertEquals("01:05", data.get("duration"));
        // A date-only field stores yyyyMMdd as a number: month index 9 from the picker is October,
        // so the stored value is 20261015.
        assertEquals(20261015, data.get("due"));
        assertEquals(dates.format(planned.getTime()), find(form, "planned", Button.class, 0).getText().toString());
        assertEquals("14:30", find(form, "planned", Button.class, 1).getText().toString());
        assertEquals("01:05", find(form, "duration", Button.class, 0).getText().toString());
        assertEquals(DateField.parseDateFromString("20261015", form), find(form, "due", Button.class, 0).getText().toString());

        // A picked date tells the form's script, as every picker does.
        form = openChanged(main, "v-3", FormDataActivity.EXTRA_FORM_TYPE_SCRIPT,
                script -> "({ onEvent: function (api, event, name) { if (name == 'due') api.setValue('subject', event); } })");
        // The date is confirmed without being changed, so the script call comes from confirming,
        // not from a new value.
        find(form, "due", Button.class, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The script copies its event argument into "subject", so the value read back is the event
        // name that the form passes for a picker change.
        assertEquals("field-change", form.getFdManager().getValue("subject"));

        // A planned time stored empty opens as one never set.
        form = openChanged(main, "v-3", FormDataActivity.EXTRA_CURRENT_DATA,
                current -> current.replace("\"status\":", "\"planned\":\"\",\"status\":"));
        // The current data is edited as raw text, putting an empty "planned" key in front of
        // "status". The empty value survives as "" and the button falls back to its set-date
        // label.
        assertEquals("", form.getFdManager().getValue("planned"));
        assertEquals(form.getString(R.string.action_set_date), find(form, "planned", Button.class, 0).getText().toString());
    }

    @Test
    public void timeMarkerFields() throws Exception {
        FormDataActivity form = open(main, "v-1");
        // Taken before the tap, so any mark made by the tap must carry a time at or after it.
        long before = System.currentTimeMillis();
        Button arrival = find(form, "arrival", Button.class, 0);
        arrival.performClick();
        // After a single mark the arrival button disables itself and shows its label with the time
        // appended.
        assertFalse(arrival.isEnabled());
        assertTrue(arrival.getText().toString().startsWith("Arrived - "));
        // Unlike arrival, "breaks" accepts repeated taps, and each tap adds one entry to a stored
        // array.
        find(form, "breaks", Button.class, 0).performClick();
        find(form, "breaks", Button.class, 0).performClick();

        form = reopen(main, form);
        JSONObject data = stored();
        String device = SelnozaDbHelper.getInstance(main).getDeviceId();
        assertTrue(data.getJSONObject("arrival").getLong("value") >= before);
        assertEquals(device, data.getJSONObject("arrival").getString("device"));
        assertEquals(2, data.getJSONArray("breaks").length());
        // Every mark records the device id from SelnozaDbHelper next to its time.
        assertEquals(device, data.getJSONArray("breaks").getJSONObject(1).getString("device"));
        assertFalse(find(form, "arrival", Button.class, 0).isEnabled());
        // One line per mark under the button.
        assertEquals(2, ((LinearLayout) field(form, "breaks").getChildAt(1)).getChildCount());
    }

    @Test
    public void fieldsWithoutWidgetKeepWhatTheyAreGiven() throws Exception {
        FormDataActivity form = open(main, "v-1");
        // These fields have no widget and are set only through the script API. The "repeat" value
        // is given as JSON text.
        js(form, "api.setValue('origin', 'phone'); api.setValue('period', '20260101-20260131');"
                + " api.setValue('repeat', '{\"minute\":\"0\",\"hour\":\"8\"}')");
        form = reopen(main, form);
        JSONObject data = stored();
        assertEquals("phone", data.get("origin"));
        assertEquals("20260101-20260131", data.get("period"));
        // JSON text given to "repeat" is stored as an object, yet getValue below hands back the
        // same text.
        assertEquals("8", data.getJSONObject("repeat").getString("hour"));
        assertEquals("phone", js(form, "api.getValue('origin')"));
        assertEquals("{\"minute\":\"0\",\"hour\":\"8\"}", js(form, "api.getValue('repeat')"));
    }

    @Test
    public void displayOnlyFieldsShowAndStoreNothing() throws Exception {
        FormDataActivity form = open(main, "v-1");
        TextView hint = find(form, "hint", TextView.class, 0);
        assertEquals("Check the boiler before you start", hint.getText().toString());
        // Masking with BOLD tests only the bold bit, so a style that is also italic would still
        // pass.
        assertEquals(Typeface.BOLD, hint.getTypeface().getStyle() & Typeface.BOLD);
        ImageView logo = find(form, "logo", ImageView.class, 0);
        // The image's drawable appears only after loading, so the test waits on that condition
        // instead of checking at once.
        TestSupport.idleUntil(() -> logo.getDrawable() != null);
        assertEquals(View.VISIBLE, field(form, "line").getVisibility());
        // Page index 1 takes its title from the "times" header field, which is among the names
        // checked as unstored below.
        assertEquals("Times", form.getFdManager().getPageTitle(1));
        // Uses the form's in-memory data, so nothing needs to be saved first.
        JSONObject data = form.getFdManager().getCurrentData();
        for (String name : new String[]{"hint", "general", "times", "logo", "line"}) {
            // The field name is the assertion message, so a failure says which display field was
            // stored.
            assertFalse(name, data.has(name));
        }
    }
}
