/*
 * Drives FormDataActivity end to end under Robolectric. Each test starts MainActivity on a wiped,
 * logged-in and synced database, then opens or creates a record; the FormDataActivity that
 * MainActivity started is rebuilt from its intent. The test then acts on field views, the pager
 * and the Rhino "api" object, presses back, and checks what reached SelnozaDbHelper. Every helper
 * ends with TestSupport.idleUntil, so queued work has run before the next step looks at the
 * screen. ImagesTest uses find and field, and back here delegates to ImagesTest.back.
 */
package app.selnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.data.FormData;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Records created and edited in FormDataActivity, opened from MainActivity as the app opens them;
 * the screen is tall enough for every field of a page to be laid out. The helpers serve the field
 * tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class FormDataActivityTest {
    /**
     * Declared as an instance-field rule, it wraps each test method; login, sync and the script's
     * data calls go to the server it provides.
     */
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private MainActivity main;
    private SelnozaDbHelper db;

    /**
     * Runs before each test, so every test gets a new MainActivity over a freshly synced database.
     */
    @Before
    public void setUp() throws Exception {
        main = startMain();
        // The helper comes from main's context, so assertions read the same store the activities
        // write.
        db = SelnozaDbHelper.getInstance(main);
    }

    /**
     * MainActivity as the app starts it, for ana with her data synced.
     */
    public static MainActivity startMain() throws Exception {
        // The order matters: wipe first so login and sync write into an empty store, and sync
        // before building MainActivity so its first load lists the synced records.
        TestSupport.freshDb();
        TestSupport.login("ana", "ana-secret");
        TestSupport.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is already true, as everywhere in this file, so this is one idle pass by
        // TestSupport rather than a wait for a particular state.
        TestSupport.idleUntil(() -> true);
        return main;
    }

    /**
     * Opens a record as a tap in MainActivity's list does.
     */
    public static FormDataActivity open(MainActivity main, String id) throws Exception {
        // showEditScreen only queues the start intent on the shadow; started takes that intent and
        // builds the activity.
        main.showEditScreen(id);
        return started(main);
    }

    /**
     * Opens a record as open does, with one of the intent's extras changed first: a form type or
     * record that the server could send.
     */
    public static FormDataActivity openChanged(MainActivity main, String id, String extra,
                                               UnaryOperator<String> change) throws Exception {
        main.showEditScreen(id);
        // peek leaves the intent in the queue, so the change made to it is what started later pops
        // with getNextStartedActivity.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // change receives the old extra, which is null when the intent lacks it; openChanged
        // callers that ignore it replace the value outright.
        intent.putExtra(extra, change.apply(intent.getStringExtra(extra)));
        return started(main);
    }

    /**
     * Creates a record with the FAB of the named form type's drawer entry.
     */
    static FormDataActivity create(MainActivity main, String typeName) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Item 3 of the drawer's top-level menu holds the form types as a submenu.
        Menu types = nav.getMenu().getItem(3).getSubMenu();
        // There is no break: every entry with the title is selected in turn, and with no match
        // none is.
        for (int i = 0; i < types.size(); i++) {
            MenuItem item = types.getItem(i);
            if (typeName.equals(item.getTitle().toString())) {
                nav.getMenu().performIdentifierAction(item.getItemId(), 0);
            }
        }
        View fab = main.findViewById(R.id.fab);
        // A hidden FAB fails here, before the click, rather than later inside started.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        return started(main);
    }

    /**
     * Starts the FormDataActivity that the activity started last, with its intent.
     */
    public static FormDataActivity started(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each start can be taken
        // only once; a start of any other class fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FormDataActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the form's fields and script hooks are in place
        // before it is returned.
        FormDataActivity form = Robolectric.buildActivity(FormDataActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> true);
        return form;
    }

    /**
     * Presses back on the form and plays its result into the activity that started it.
     */
    public static void back(Activity caller, FormDataActivity form) throws Exception {
        // ImagesTest.back presses back, asserts the form is finishing and hands its result code
        // and intent to the caller.
        ImagesTest.back(form, caller);
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Saves the form through MainActivity and opens the record again.
     */
    public static FormDataActivity reopen(MainActivity main, FormDataActivity form) throws Exception {
        back(main, form);
        // The id is read from the finished form's intent; the returned form is a new activity
        // built from a new start.
        return open(main, form.getIntent().getStringExtra(FormDataActivity.EXTRA_ID));
    }

    /**
     * The field's view as the form shows it.
     */
    public static ViewGroup field(FormDataActivity form, String name) {
        return form.getFdManager().getFieldByName(name).getView();
    }

    /**
     * The index-th view of the given class inside the field's view, depth first.
     */
    public static <T extends View> T find(FormDataActivity form, String name, Class<T> type, int index) {
        return find(field(form, name), type, index);
    }

    /**
     * The index-th view of the given class inside root, depth first.
     */
    public static <T extends View> T find(View root, Class<T> type, int index) {
        // An index past the matches throws IndexOutOfBoundsException from List.get.
        return all(root, type, new ArrayList<>()).get(index);
    }

    /**
     * Every view of the given class inside root, depth first, added to found.
     */
    public static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
        // The root is added before its children, so the order is pre-order: for a root
        // LinearLayout holding a Button, all(root, View.class, ...) gives [LinearLayout, Button].
        if (type.isInstance(root)) found.add(type.cast(root));
        // The instanceof test is part of the loop condition, so leaf views never reach the cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Presses a button of the dialog shown last.
     */
    public static void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // button is one of AlertDialog's BUTTON_ constants; a latest dialog that is not an
        // AlertDialog throws ClassCastException.
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Runs code in Rhino with "api" the object the wrapper hands to the form's hooks.
     */
    public static Object js(FormDataActivity form, String code) {
        // Context.enter binds a Rhino context to this thread, and the finally block's exit
        // releases it even when evaluation throws.
        Context cx = Context.enter();
        try {
            // Each call gets a fresh scope holding only the standard objects and api, so variables
            // do not carry over between js calls.
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "api", form.wrappedJS);
            Object result = cx.evaluateString(scope, code, "test", 1, null);
            // Idling runs after evaluation so that work the api calls posted, such as page changes
            // or started activities, is done before the result is checked.
            TestSupport.idleUntil(() -> true);
            // Context.toString turns a JS true into "true", the form goTab assertions compare
            // against; a Java null from the script stays null.
            return result == null ? null : Context.toString(result);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * A finger swiping the pager from right to left.
     */
    private static void swipe(View pager) throws Exception {
        // Every event shares down time t; y is the vertical middle of the pager.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // Ten moves of 25 px, 10 ms apart, take the finger from x 300 to x 50; the up at 120 ms
        // ends a 250 px leftward fling toward the next page.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y, 0));
        TestSupport.idleUntil(() -> true);
    }

    @Test
    public void fabCreatesRecordAndBackSavesIt() throws Exception {
        FormDataActivity form = create(main, "Clients");
        assertTrue(form.isNew());
        assertEquals("Client", form.getFdManager().getPageTitle(0));
        find(form, "name", EditText.class, 0).setText("Corner Shop");
        back(main, form);

        // The id is read from the form's intent because a created record's id exists only there.
        FormData saved = db.getFormData(form.getIntent().getStringExtra(FormDataActivity.EXTRA_ID));
        assertEquals("Corner Shop", saved.getCurrentData().getString("name"));
        assertTrue(saved.isSync() && saved.isViewed());
        assertTrue(db.getCurrentUser().isNeedSync());
    }

    @Test
    public void unchangedRecordIsOnlyMarkedViewed() throws Exception {
        // The data is captured before opening, so the later comparison shows that back without
        // edits wrote nothing.
        String before = db.getFormData("v-2").getCurrentData().toString();
        assertFalse(db.getFormData("v-2").isViewed());
        back(main, open(main, "v-2"));

        FormData after = db.getFormData("v-2");
        assertTrue(after.isViewed());
        assertFalse(after.isSync());
        assertEquals(before, after.getCurrentData().toString());
        assertFalse(db.getCurrentUser().isNeedSync());
    }

    @Test
    public void pagesFollowLegendsAndScriptBlocksNavigationUntilClientIsChosen() throws Exception {
        FormDataActivity form = create(main, "Visits");
        CustomViewPager pager = form.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("General Times Evidence Links", form.getFdManager().getPageTitle(0) + " "
                + form.getFdManager().getPageTitle(1) + " " + form.getFdManager().getPageTitle(2)
                + " " + form.getFdManager().getPageTitle(3));
        swipe(pager);
        // The first swipe stays on page 0 because the script refuses navigation while no client is
        // chosen.
        assertEquals(0, pager.getCurrentItem());

        // onAllow refuses the arrival mark while no client is chosen, with its reason.
        find(form, "arrival", Button.class, 0).performClick();
        assertEquals("Choose the client first", ShadowToast.getTextOfLatestToast());
        assertFalse(form.getFdManager().getCurrentData().has("arrival"));

        find(form, "client", Button.class, 0).performClick();
        // Clicking the client field starts a selection screen; its result is played back with the
        // field name and the chosen record id c-1.
        Intent select = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putExtra("field_name", "client").putExtra("activity_value_result", "c-1"));
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        // goToTab's return value comes back through js as the string "true".
        assertEquals("true", js(form, "api.goToTab(3)"));
        assertEquals(3, pager.getCurrentItem());
        find(form, "arrival", Button.class, 0).performClick();
        assertTrue(form.getFdManager().getCurrentData().getJSONObject("arrival").has("value"));
    }

    @Test
    public void hooksSeeChangesAndOnLeaveRunsOnBack() throws Exception {
        FormDataActivity form = open(main, "v-1");
        // The notes field starts visible; checking done is what makes the form's script hide it.
        assertEquals(View.VISIBLE, field(form, "notes").getVisibility());
        find(form, "done", CheckBox.class, 0).performClick();
        assertEquals(View.GONE, field(form, "notes").getVisibility());
        back(main, form);
        // onLeave closes a visit that is done.
        assertEquals(3, db.getFormData("v-1").getCurrentData().getInt("status"));
    }

    @Test
    public void scriptApiWorksOnTheOpenForm() throws Exception {
        FormDataActivity form = open(main, "v-1");
        // The range calls hide every field from the first name to the second, and from amount
        // onward; the loop names those fields in the form's order, while hint and due, outside
        // both ranges, stay visible.
        js(form, "api.hide('notes'); api.hideFromTo('status', 'contact'); api.hideFrom('amount')");
        for (String name : new String[]{"notes", "status", "priority", "contact", "amount", "related"}) {
            assertEquals(name, View.GONE, field(form, name).getVisibility());
        }
        assertEquals(View.VISIBLE, field(form, "hint").getVisibility());
        assertEquals(View.VISIBLE, field(form, "due").getVisibility());
        js(form, "api.show('notes')");
        assertEquals(View.VISIBLE, field(form, "notes").getVisibility());
        // showAll also undoes the range hides, which amount shows.
        js(form, "api.showAll()");
        assertEquals(View.VISIBLE, field(form, "amount").getVisibility());

        assertEquals("Annual boiler check", js(form, "api.getValue('subject')"));
        js(form, "api.setValue('subject', 'Gas check'); api.requestFocus('subject')");
        EditText subject = find(form, "subject", EditText.class, 0);
        assertEquals("Gas check", subject.getText().toString());
        assertTrue(subject.isFocused());

        // The message to summary plus the focus request moves the pager to page 2 and starts
        // ResumeActivity with the message as current_text.
        js(form, "api.sendMessageToField('summary', 'text', 'Two boilers'); api.requestFocus('summary')");
        assertEquals(2, ((CustomViewPager) form.findViewById(R.id.pager)).getCurrentItem());
        Intent resume = shadowOf(form).getNextStartedActivity();
        assertEquals(ResumeActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals("Two boilers", resume.getStringExtra("current_text"));

        // getFormData returns JSON text with formType and data for a known id, and null for an
        // unknown one.
        JSONObject client = new JSONObject(js(form, "api.getFormData('c-1')").toString());
        assertEquals("client", client.getString("formType"));
        assertEquals("Acme Hardware", client.getJSONObject("data").getString("name"));
        assertNull(js(form, "api.getFormData('missing')"));
        JSONObject config = new JSONObject(js(form, "api.getConfig()").toString());
        assertEquals(1280, config.getJSONObject("data").getInt("maxImageWidth"));
    }

    @Test
    public void onStartTrueOrFailingScriptClosesTheFormWithoutData() throws Exception {
        // Four scripts: onStart returning true, onStart calling an undefined api member, a syntax
        // error, and a script whose value is a number instead of an object; each must close the
        // form.
        for (String script : new String[]{"({ onStart: function () { return true; } })",
                "({ onStart: function (api) { api.missing(); } })", "({ onStart: ", "1"}) {
            // Every iteration queues a new start from the same MainActivity, so each form is built
            // from its own intent with the script replaced.
            FormDataActivity form = openChanged(main, "v-1", FormDataActivity.EXTRA_FORM_TYPE_SCRIPT, old -> script);
            assertTrue(script, form.isFinishing());
            assertFalse(shadowOf(form).getResultIntent().hasExtra(FormDataActivity.EXTRA_CURRENT_DATA));
        }
        // Only the toast from the last script is checked after the loop.
        assertEquals("¡Ocurrió un error al ejecutar la hoja!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void throwingHooksShowTheErrorAndKeepTheForm() throws Exception {
        // All three hooks throw by calling a member api does not have.
        FormDataActivity form = openChanged(main, "v-1", FormDataActivity.EXTRA_FORM_TYPE_SCRIPT, old ->
                "({ onEvent: function (api) { api.missing(); }, onAllow: function (api) { api.missing(); },"
                        + " onLeave: function (api) { api.missing(); } })");
        find(form, "done", CheckBox.class, 0).performClick();
        assertEquals("¡Ocurrió un error al ejecutar la hoja!", ShadowToast.getTextOfLatestToast());
        // Resetting clears the toast, so the next assertion sees only the toast from the arrival
        // click.
        ShadowToast.reset();
        assertFalse(form.isFinishing());
        // The checkbox value survives the failing onEvent.
        assertEquals("true", form.getFdManager().getValue("done"));

        // A failing onAllow refuses the change with the error.
        find(form, "arrival", Button.class, 0).performClick();
        assertEquals("¡Ocurrió un error al ejecutar la hoja!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.getFdManager().getCurrentData().has("arrival"));

        // A failing onLeave still saves the record.
        back(main, form);
        // The stored done value is a JSON Boolean, not the string getValue returned.
        assertEquals(Boolean.TRUE, db.getFormData("v-1").getCurrentData().get("done"));
    }
}
