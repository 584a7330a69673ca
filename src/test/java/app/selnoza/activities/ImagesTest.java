/*
 * Exercises the image and gallery fields of visit v-1 under Robolectric, playing the camera, the
 * system gallery, the file picker and DownloadManager by hand. setUp wipes the database, logs in,
 * syncs and grants the camera and storage permissions. Each test opens the record through
 * MainActivity, taps a field to start its detail or gallery screen for a result, drives that
 * screen's menu items and feeds each platform result back with receiveResult. Back then returns
 * the field value to the form, and the test checks stored image sizes, the upload queue or what
 * the server serves. tearDown finishes the form's lifecycle; the static helpers are also called
 * from FormDataActivityTest.
 */
package app.selnoza.activities;

import static app.selnoza.activities.FormDataActivityTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;
import app.selnoza.utils.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Image (13) and gallery (15) fields of an open visit: camera, gallery, file picker, rename,
 * remove, upload on sync, and images downloaded when not on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    // The menu ids of ImageViewDetailActivity and GalleryViewActivity, in their order.
    private static final int CAMERA = Menu.FIRST, GALLERY = Menu.FIRST + 1, FILES = Menu.FIRST + 2,
            RENAME = Menu.FIRST + 4;
    /**
     * Declared as an instance-field rule, it wraps each test; sync, uploadImage and fetch go to
     * the server it provides.
     */
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private SelnozaDbHelper db;
    private MainActivity main;
    /**
     * The controller is kept, not just the activity, so tearDown can drive the form through pause,
     * stop and destroy.
     */
    private ActivityController<FormDataActivity> formController;
    private FormDataActivity form;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots per process; each test has its own external files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        db = TestSupport.freshDb();
        TestSupport.login("ana", "ana-secret");
        // sync reports success as a boolean, so a failed sync stops the test here instead of
        // surfacing as missing records.
        assertTrue(TestSupport.sync());
        // The permissions are granted before any screen starts, so the camera and storage paths
        // are not stopped by permission checks.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The check skips teardown when a test failed before opening a form.
        if (formController != null) formController.pause().stop().destroy();
    }

    private void open(String id) {
        // Unlike FormDataActivityTest, setUp builds no MainActivity; one is built here for each
        // open.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        formController = open(main, id);
        form = formController.get();
    }

    /**
     * Opens the record as MainActivity does.
     */
    static ActivityController<FormDataActivity> open(MainActivity main, String id) {
        main.showEditScreen(id);
        // The returned controller is already resumed by setup, and the caller keeps it to end the
        // lifecycle later.
        return Robolectric.buildActivity(FormDataActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Taps the field and opens the screen that it starts for a result.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> tap(FormDataActivity form, String field) {
        // click must find a view with a listener inside the field, and the field must then start
        // an activity for a result, or the next line fails.
        assertTrue(click(FormDataActivityTest.field(form, field)));
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        try {
            // The class named by the intent is loaded by reflection and built with that same
            // intent, so the screen reads the extras the field gave it; the unchecked cast fails
            // only when the caller assigns to a different type.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T tap(String field) {
        return ImagesTest.<T>tap(form, field).get();
    }

    static boolean click(View view) {
        // A view with a listener is clicked without looking at its children, and its performClick
        // result is returned.
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        // Otherwise the children are tried in order, depth first, stopping at the first click that
        // succeeds; false means no view in the tree has a listener.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Back on a screen; its result goes to the activity that started it.
     */
    static void back(Activity screen, Activity caller) {
        screen.onBackPressed();
        deliver(screen, caller);
    }

    static void deliver(Activity screen, Activity caller) {
        // The screen must be finishing after back, or no result is ready to hand on.
        assertTrue(screen.isFinishing());
        // The screen's own intent is given as the request, so the caller's shadow can match it to
        // the startActivityForResult that launched the screen.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /**
     * The last request enqueued on DownloadManager.
     */
    static DownloadManager.Request lastDownload() {
        ShadowDownloadManager dm = shadowOf(TestSupport.app().getSystemService(DownloadManager.class));
        DownloadManager.Request last = null;
        // Ids are scanned upward from 0, skipping empty ones, until as many requests as
        // getRequestCount reports have been found; the one with the highest id is kept. For
        // example, with requests at ids 1 and 2, id 0 is skipped and id 2's request is returned.
        // With no requests the loop never runs and null is returned.
        for (long id = 0, found = 0; found < dm.getRequestCount(); id++) {
            if (dm.getRequest(id) != null) {
                last = dm.getRequest(id);
                found++;
            }
        }
        return last;
    }

    /**
     * Fetches a download as DownloadManager would, with the request's headers.
     */
    static byte[] fetch(DownloadManager.Request request) throws IOException {
        // The request's URI is opened directly, and each stored header pair is copied onto the
        // connection.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        shadowOf(request).getRequestHeaders().forEach(h -> c.setRequestProperty(h.first, h.second));
        // A non-success HTTP status makes getInputStream throw IOException, failing the calling
        // test.
        return c.getInputStream().readAllBytes();
    }

    private static byte[] jpeg(int width, int height) {
        // The width and height are the values that size later checks against the stored copy.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 gives real image bytes, which BitmapFactory decodes even though setUp
        // refuses invalid data.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, so the width and height are read without loading pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /**
     * Plays the camera: writes the photo to the file that the intent's FileProvider uri names
     * (through the provider, Robolectric cannot close the descriptor) and answers RESULT_OK.
     */
    private static void camera(Activity screen, byte[] photo) throws IOException {
        // The capture must be the next for-result start of the screen; any other start fails the
        // action check.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A null photo leaves no file, as a camera that wrote nothing; an empty array writes an
        // empty file.
        if (photo != null) {
            // file_paths.xml: "images" is the external files folder.
            Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            assertEquals("app.selnoza.fileprovider", uri.getAuthority());
            // The uri path /images/name maps to name inside the external files folder, so the
            // bytes land where the screen expects its capture.
            Files.write(new File(screen.getExternalFilesDir(null),
                    uri.getPath().substring("/images/".length())).toPath(), photo);
        }
        // The answer is RESULT_OK with an empty intent, because a camera given EXTRA_OUTPUT
        // returns its photo in the file, not in the result.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /**
     * Plays the file picker: MultimediaPickerActivity lists the storage, the named files are
     * tapped (and confirmed when several may be picked) and its result goes back to the screen.
     */
    private static void pickFiles(Activity screen, String... names) {
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker is built with the screen's own request intent, so it runs with the options
        // the screen asked for.
        Activity picker = Robolectric.buildActivity(MultimediaPickerActivity.class, intent).setup().get();
        ListView list = find(picker.findViewById(android.R.id.content), ListView.class, 0);
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                // The list items are File objects; each file whose name matches is tapped once.
                if (((File) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(null, i, i);
            }
        }
        // A picker that finished on the tap picks only one file; one still open needs its OK
        // button.
        if (!picker.isFinishing()) {
            // The picker's bottom row: Cancel, OK.
            ViewGroup buttons = (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(2);
            buttons.getChildAt(1).performClick();
        }
        // The picker's result code and intent go back to the screen against the original request
        // intent.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static File storageFile(String name, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The name has no folder part, so this makes the storage root itself exist before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void rename(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the screen's handling of the positive button run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageFieldTakesPhotoPicksFileRenamesAndUploadsOnSync() throws Exception {
        open("v-1");
        ImageViewDetailActivity detail = tap("photo");
        shadowOf(detail).clickMenuItem(CAMERA);
        camera(detail, jpeg(2000, 1000));
        // getImageInfoJson holds the screen's current images as a JSON array; entry 0 is the
        // capture.
        JSONObject photo = new JSONArray(detail.getImageInfoJson()).getJSONObject(0);
        String photoPath = db.getImagePath(photo.getString("id"));
        // The default limits of CaptureImageConfig (1024) halve it.
        assertEquals(1000, size(photoPath)[0]);

        // A picked file takes the single image's place.
        storageFile("receipt.jpg", jpeg(1600, 1200));
        shadowOf(detail).clickMenuItem(FILES);
        pickFiles(detail, "receipt.jpg");
        shadowOf(detail).clickMenuItem(RENAME);
        rename("Receipt");
        back(detail, form);

        JSONArray value = form.getFdManager().getCurrentData().getJSONArray("photo");
        assertEquals(1, value.length());
        String id = value.getJSONObject(0).getString("id");
        assertNotEquals(photo.getString("id"), id);
        assertEquals("Receipt", value.getJSONObject(0).getString("title"));
        // The picked 1600 by 1200 file is stored 800 wide, half its width, like the capture.
        assertEquals(800, size(db.getImagePath(id))[0]);

        // Back saves the form into the database, so the sync that follows has the new image to
        // upload.
        back(form, main);
        assertTrue(TestSupport.sync());
        User ana = db.getCurrentUser();
        // An empty upload list after sync shows the image was sent.
        assertTrue(db.getImagesToUpload(ana.getId()).isEmpty());
        // The request is built as a download of v-1's file would be, with the user's token header,
        // and the server must return the stored bytes unchanged.
        DownloadManager.Request served = new DownloadManager.Request(
                Uri.parse(ana.getServer() + "/api/v1/selnoza/download/v-1/file/" + id));
        served.addRequestHeader("Authentication", ana.getAuthToken());
        assertArrayEquals(Files.readAllBytes(new File(db.getImagePath(id)).toPath()), fetch(served));
    }

    @Test
    public void galleryFieldPicksFromGalleryAndFilesRenamesAndRemoves() throws Exception {
        // Out of touch mode, the grid's selection shows the image that setCurrentImageSelected names.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        open("v-1");
        GalleryViewActivity gallery = tap("gallery");
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        byte[] small = jpeg(300, 200), big = jpeg(3000, 1500);
        // Each content uri returns a fresh stream per read, so the screen can open it more than
        // once.
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(first, () -> new ByteArrayInputStream(small));
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(second, () -> new ByteArrayInputStream(big));
        shadowOf(gallery).clickMenuItem(GALLERY);
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The gallery start is a chooser; the pick intent inside it must allow several images.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // ClipData with two items is how a multiple pick reports both uris.
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, picked);

        storageFile("a.jpg", jpeg(200, 200));
        storageFile("b.jpg", jpeg(200, 200));
        shadowOf(gallery).clickMenuItem(FILES);
        pickFiles(gallery, "a.jpg", "b.jpg");
        GridView grid = find(gallery.findViewById(android.R.id.content), GridView.class, 0);
        // Two gallery images plus two files give four entries.
        assertEquals(4, grid.getCount());
        // The last image added is the one selected.
        assertEquals(3, grid.getSelectedItemPosition());

        grid.performItemClick(null, 0, 0);
        // Option 1 of the tapped image's menu removes it, and the value later holds three images.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(null, 0, 0);
        // Option 0 opens the title dialog that rename fills.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        rename("Boiler");
        back(gallery, form);

        JSONArray value = form.getFdManager().getCurrentData().getJSONArray("gallery");
        assertEquals(3, value.length());
        assertEquals("Boiler", value.getJSONObject(0).getString("title"));
        assertEquals("Image 4", value.getJSONObject(2).getString("title"));
        // After the removal, entry 0 is the 3000 px wide image, stored at 750, a quarter of its
        // width.
        assertEquals(750, size(db.getImagePath(value.getJSONObject(0).getString("id")))[0]);
        assertEquals(4, db.getImagesToUpload(db.getCurrentUser().getId()).size());
    }

    @Test
    public void unreadableImagesAreRefused() throws Exception {
        open("v-1");
        ImageViewDetailActivity detail = tap("photo");
        Uri bad = Uri.parse("content://media/external/images/media/9");
        shadowOf(detail.getContentResolver()).registerInputStreamSupplier(bad,
                () -> new ByteArrayInputStream("not an image".getBytes()));
        shadowOf(detail).clickMenuItem(GALLERY);
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(bad));
        // The toast begins with invalid_image and may carry more text after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(detail.getString(R.string.invalid_image)));

        // A camera that wrote an empty file, then one that wrote none.
        shadowOf(detail).clickMenuItem(CAMERA);
        camera(detail, new byte[0]);
        // Resetting clears the empty-file toast, so the check below sees only the toast from the
        // capture that wrote no file.
        ShadowToast.reset();
        ImagesManagementActivity.getTempImageFolder(detail).listFiles()[0].delete();
        shadowOf(detail).clickMenuItem(CAMERA);
        camera(detail, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(detail.getString(R.string.invalid_image)));
        // Neither refused image reaches the screen's list or the upload queue.
        assertEquals("[]", detail.getImageInfoJson());
        assertTrue(db.getImagesToUpload(db.getCurrentUser().getId()).isEmpty());
    }

    @Test
    public void imageNotOnDeviceIsDownloadedWhenItsFieldShowsIt() throws Exception {
        User ana = db.getCurrentUser();
        File file = storageFile("server.jpg", jpeg(64, 48));
        // The image goes to the server directly under id img-9, so it exists remotely but has no
        // copy on the device.
        assertEquals(Server.ErrorType.NO_ERRORS, Server.uploadImage(ana.getServer(), ana.getAuthToken(),
                file.getPath(), "photo.jpg", "img-9"));
        // The record's data is copied by a toString round trip before the photo field is set, so
        // the object held by the database is not changed in place.
        JSONObject data = new JSONObject(db.getFormData("v-1", ana.getId()).getData().toString())
                .put("photo", new JSONArray().put(new JSONObject().put("id", "img-9").put("title", "Front")));
        // The changed data is stored for v-1 through processFormDataResult, which must report
        // success.
        assertTrue(db.processFormDataResult(new Intent().putExtra("extra_id", "v-1")
                .putExtra("extra_current_data", data.toString()), TestSupport.app()));
        open("v-1");
        View field = form.getFdManager().getFieldByName("photo").getView();
        // With no local file, the field's first ImageView shows the cloud-download drawable.
        assertEquals(R.drawable.ic_cloud_download,
                shadowOf(find(field, ImageView.class, 0).getDrawable()).getCreatedFromResId());

        // DownloadManager's part: fetch the request with its headers, then report it complete.
        TestSupport.runStartedServices();
        DownloadManager.Request request = lastDownload();
        // The fetched bytes are written to the request's destination, as DownloadManager would,
        // before it is marked successful.
        try (OutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
            out.write(fetch(request));
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the request's id, so the app can match it to the
        // download it enqueued.
        TestSupport.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(db.getImagePath("img-9")).toPath()));
        ImageView image = find(field, ImageView.class, 0);
        // The icon is gone once the download is done: the drawable is either unset or built from
        // another resource.
        assertTrue(image.getDrawable() == null
                || shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_cloud_download);
    }
}
