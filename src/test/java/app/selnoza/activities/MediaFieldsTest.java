/*
 * Tests the media-style fields of one synced visit record; each field launches its own screen and
 * gets a value back. Setup logs in, syncs, grants Bluetooth and storage permissions, starts
 * MainActivity and opens record v-1 in FormDataActivity through ImagesTest helpers. Each test taps
 * a field by name, works the launched screen, returns its result with back or deliver, and checks
 * the value stored in the form's current data. tearDown takes the form through pause, stop and
 * destroy.
 */
package app.selnoza.activities;

import static app.selnoza.activities.FormDataActivityTest.find;
import static app.selnoza.activities.ImagesTest.back;
import static app.selnoza.activities.ImagesTest.deliver;
import static app.selnoza.activities.ImagesTest.fetch;
import static app.selnoza.activities.ImagesTest.lastDownload;
import static app.selnoza.activities.ImagesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.views.DrawingView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The signature (5), resume (22), external printer (32) and files (28) fields of an open visit,
 * each with the screen that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFieldsTest {
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private SelnozaDbHelper db;
    private MainActivity main;
    private ActivityController<FormDataActivity> formController;
    private FormDataActivity form;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshDb();
        TestSupport.login("ana", "ana-secret");
        assertTrue(TestSupport.sync());
        // Granted app-wide before the form opens, for the Bluetooth printer field and for file
        // storage.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        formController = ImagesTest.open(main, "v-1");
        form = formController.get();
    }

    @After
    public void tearDown() {
        // Takes the form down to destroy after every test.
        formController.pause().stop().destroy();
    }

    /**
     * Turns coordinate pairs into one touch stroke: the first pair is DOWN, the last is UP and any
     * pair between is MOVE, all sharing one down time. For 10,10,60,30,120,40 this gives DOWN at
     * (10,10), MOVE at (60,30), UP at (120,40). A single pair gives only a DOWN.
     */
    private static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
    }

    private static int strokes(DrawingView view) throws Exception {
        // Counts the strokes array in the view's signature JSON.
        return view.getSignatureJson().getJSONArray("strokes").length();
    }

    @Test
    public void signatureKeptOnRotationClearedAndReturnedToTheField() throws Exception {
        ActivityController<DrawingActivity> drawing = tap(form, "signature");
        stroke(find(drawing.get().getWindow().getDecorView(), DrawingView.class, 0), 10, 10, 60, 30, 120, 40);
        // recreate destroys and rebuilds the activity as a rotation does; the new DrawingView must
        // still hold the one stroke.
        drawing.recreate();
        DrawingView canvas = find(drawing.get().getWindow().getDecorView(), DrawingView.class, 0);
        assertEquals(1, strokes(canvas));
        shadowOf(drawing.get()).clickMenuItem(R.id.action_clean_sign);
        assertEquals(0, strokes(canvas));
        stroke(canvas, 20, 20, 80, 90);
        stroke(canvas, 30, 100, 90, 100);
        // The two strokes drawn after clearing are what the field receives.
        back(drawing.get(), form);

        JSONObject value = form.getFdManager().getCurrentData().getJSONObject("signature");
        assertEquals(2, value.getJSONArray("strokes").length());
        DrawingView shown = find(form, "signature", DrawingView.class, 0);
        // The field's own DrawingView shows exactly the stored JSON.
        assertEquals(value.toString(), shown.getSignatureJson().toString());
    }

    @Test
    public void resumeShowsTheScriptTextAndReturnsItsObject() throws Exception {
        // The text is set through the form's script API before the resume screen opens, and that
        // screen displays it.
        form.scriptApi.sendMessageToField("summary", "text", "Boiler checked, two valves replaced");
        ResumeActivity resume = ImagesTest.<ResumeActivity>tap(form, "summary").get();
        TextView text = find(resume.findViewById(android.R.id.content), TextView.class, 0);
        assertEquals("Boiler checked, two valves replaced", text.getText().toString());
        // Its only menu item, accept.
        shadowOf(resume).clickMenuItem(1);
        deliver(resume, form);

        JSONObject value = form.getFdManager().getCurrentData().getJSONObject("summary");
        assertEquals("Boiler checked, two valves replaced", value.getString("text"));
        // The returned object holds the text and a positive timestamp.
        assertTrue(value.getLong("timestamp") > 0);
    }

    @Test
    public void printerListsPairedPrintersPrintsTheTextAndReturnsItsName() throws Exception {
        BluetoothAdapter adapter = TestSupport.app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt printer");
        // One named bonded device, so the list shows one row and the name can be checked on
        // return.
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        form.scriptApi.sendMessageToField("ticket", "text", "V-001 done");
        ListBluetoothPrinters list = ImagesTest.<ListBluetoothPrinters>tap(form, "ticket").get();
        ListView printers = find(list.findViewById(android.R.id.content), ListView.class, 0);
        assertEquals(1, printers.getCount());
        // Tapping the row prints, and the screen then finishes by itself.
        printers.performItemClick(null, 0, 0);
        TestSupport.idleUntil(list::isFinishing);
        deliver(list, form);

        assertEquals("Receipt printer", form.getFdManager().getCurrentData().getString("ticket"));
        // Robolectric hands out one socket: what the printer received.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] printed = new byte[sink.available()];
        sink.read(printed);
        // The printer receives the field's text followed by a newline, encoded as UTF-8.
        assertEquals("V-001 done\n", new String(printed, StandardCharsets.UTF_8));
    }

    @Test
    public void filesListsTheRecordsFilesAndDownloadsOneOrShowsTheServerError() throws Exception {
        FilesActivity files = ImagesTest.<FilesActivity>tap(form, "attachments").get();
        ListView list = files.findViewById(R.id.files);
        // The list stays hidden until the server replies, then shows two entries, the second being
        // boiler-manual.txt.
        TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getCount());
        assertEquals("boiler-manual.txt", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        // lastDownload returns the DownloadManager request that the tap queued; its destination
        // keeps the file name.
        DownloadManager.Request request = lastDownload();
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/boiler-manual.txt"));
        assertEquals("Boiler B-200: bleed the radiators before restarting.\n",
                new String(fetch(request), StandardCharsets.UTF_8));

        // A record that the server does not know yet.
        String id = db.createFromFormType(db.getFormType("visit").getId()).getId();
        FormDataActivity created = ImagesTest.open(main, id).get();
        FilesActivity failed = ImagesTest.<FilesActivity>tap(created, "attachments").get();
        // The file request fails for this record, so the error message shows and the file list
        // stays hidden.
        TestSupport.idleUntil(() -> failed.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, failed.findViewById(R.id.files).getVisibility());
    }
}
