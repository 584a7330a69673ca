/*
 * Runs whole sync passes of SyncService against the server replacement and checks both sides
 * afterwards: the local database through SelnozaDbHelper and the server through direct Server
 * calls. Most tests sign in a seeded user, sync once to pull down form types and records, then
 * change something locally or on the server and sync again. Local edits go through
 * processFormDataResult, and a second user's change is made under another device id so it reaches
 * this device as a message. The last test shows that a pass with a bad auth token returns false
 * and leaves the user flagged.
 */
package app.selnoza.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.selnoza.Selnoza;
import app.selnoza.TestSupport;
import app.selnoza.data.FormData;
import app.selnoza.data.FormDataJson;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;
import app.selnoza.utils.HTTPUtils;
import app.selnoza.utils.Results;
import app.selnoza.utils.Server;
import app.selnoza.utils.WebResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Sync passes of SyncService, started as MainActivity starts it, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private String url;
    private Context context;
    private SelnozaDbHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshDb();
        context = TestSupport.app();
        // AUTH_HOST holds the server replacement's URL set by the rule; the tests call Server and
        // HTTPUtils against it directly.
        url = Server.AUTH_HOST;
    }

    /**
     * Hands a record's edited data back as FormDataActivity does.
     */
    private void edit(String id, JSONObject data) {
        // The extras are the record id and its edited data as a JSON string; processFormDataResult
        // must accept them.
        assertTrue(db.processFormDataResult(new Intent().putExtra("extra_id", id)
                .putExtra("extra_current_data", data.toString()), context));
    }

    @Test
    public void passBringsDownFormTypesAndRecordsAndSendsUpChanges() throws Exception {
        User ana = TestSupport.login("ana", "ana-secret");
        assertTrue(TestSupport.sync());

        // The first pass brings all four form types and the six seeded records this user can see.
        assertEquals(Set.of("client", "item", "visit", "config"), db.getFormTypeCache(ana.getId()).keySet());
        assertEquals(Set.of("c-1", "c-2", "v-1", "v-2", "v-3", "cfg-1"), db.getAllFormDatas(ana.getId()));
        FormData visit = db.getFormData("v-1", ana.getId());
        // The primary field links a client: the post index shows that client's name and city.
        assertEquals("Acme Hardware - Springfield", visit.getPrimary());
        assertEquals("Annual boiler check", visit.getSecondary());
        assertEquals(1780304400000L, visit.getPlanned());
        assertEquals(1, visit.getStatus());
        assertEquals(2, visit.getPriority());
        assertFalse(visit.isViewed());
        assertFalse(db.getCurrentUser().isNeedSync());
        // The pass also creates the sync notification channel.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("sync_channel"));

        // On the next pass the record created from the visit type goes up as a create, the v-2
        // edit as an update and the photo as an upload tied to v-2.
        FormData created = db.createFromFormType(db.getFormType("visit").getId());
        edit(created.getId(), new JSONObject().put("code", "V-100").put("client", "c-2").put("subject", "New oven"));
        edit("v-2", new JSONObject(db.getFormData("v-2", ana.getId()).getData().toString()).put("subject", "Oven repaired"));
        File photo = new File(context.getFilesDir(), "photo.jpg");
        // The photo holds plain text bytes, so the download below can be compared as a string.
        Files.write(photo.toPath(), "jpeg-bytes".getBytes());
        String imageId = db.createImageFromFile(photo, "photo", "v-2");
        assertTrue(TestSupport.sync());

        // After the second pass the create, update and upload queues are all empty.
        assertTrue(db.getFormDatasToCreate(ana.getId()).isEmpty());
        assertTrue(db.getFormDatasToUpdate(ana.getId()).isEmpty());
        assertTrue(db.getImagesToUpload(ana.getId()).isEmpty());
        Map<String, String> subjects = new HashMap<>();
        // The two records are read back from the server to confirm that their subjects arrived.
        Results.FormDatas stored = Server.getFormDatas(url, ana.getAuthToken(), new JSONArray().put(created.getId()).put("v-2"));
        for (FormDataJson fd : stored.getFormDatas()) {
            subjects.put(fd.getId(), new JSONObject(fd.getData()).optString("subject"));
        }
        assertEquals(Map.of(created.getId(), "New oven", "v-2", "Oven repaired"), subjects);
        // The image is fetched by record and image id, and its body must match the bytes written.
        WebResponse image = HTTPUtils.doURLAction("GET", url + "/api/v1/selnoza/download/v-2/file/" + imageId, ana.getAuthToken());
        assertEquals(200, image.getStatusCode());
        assertEquals("jpeg-bytes", image.getResponse());
    }

    @Test
    public void messagesMarkRecordsForDownloadAndAreMarkedRead() throws Exception {
        User ana = TestSupport.login("ana", "ana-secret");
        assertTrue(TestSupport.sync());

        // Ben changes a visit from another device; the server leaves a message for this one.
        String androidId = Selnoza.ANDROID_ID;
        // Ben signs in under another device id so that his change comes from elsewhere; the real
        // id is restored before this device's pass.
        Selnoza.ANDROID_ID = "other-device";
        Results.Login ben = Server.login("ben", "ben-secret", null);
        Selnoza.ANDROID_ID = androidId;
        JSONObject change = new JSONObject().put("_id", "v-3").put("formType", "visit").put("data",
                new JSONObject().put("code", "V-003").put("client", "c-1").put("subject", "Radiator replaced").put("status", 2));
        assertEquals(Server.ErrorType.NO_ERRORS,
                Server.updateFormData(url, ben.getUserInfo().getString("authToken"), change));
        // Exactly one message waits for this device before the pass.
        assertEquals(1, Server.retrieveMessages(url, ana.getAuthToken(), db.getDeviceId()).getMessages().length());
        assertTrue(TestSupport.sync());

        FormData visit = db.getFormData("v-3", ana.getId());
        assertEquals("Radiator replaced", visit.getData().getString("subject"));
        assertEquals(2, visit.getStatus());
        // After the pass the server has no messages left for the device and the local message
        // table is empty.
        assertEquals(0, Server.retrieveMessages(url, ana.getAuthToken(), db.getDeviceId()).getMessages().length());
        assertTrue(db.getDeviceMessages().isEmpty());
    }

    @Test
    public void refusedUpdatesAreBrokenAndRecordsGoneFromServerDeleted() throws Exception {
        User ana = TestSupport.login("ana", "ana-secret");
        assertTrue(TestSupport.sync());
        // Two records the server does not have: one changed here (404 on update), one unchanged.
        assertTrue(db.syncFormDatas(ana, new Results.FormDatas("[{\"_id\": \"lost-1\", \"formType\": \"visit\"},"
                + " {\"_id\": \"gone-1\", \"formType\": \"visit\"}]").getFormDatas(), db.getFormTypeCache(ana.getId()), context));
        edit("lost-1", new JSONObject().put("subject", "Lost visit"));
        // The settings type may not be edited: 409.
        edit("cfg-1", new JSONObject(db.getFormData("cfg-1", ana.getId()).getData().toString()).put("maxImageWidth", 640));
        assertTrue(TestSupport.sync());

        // Neither unknown record is left in the local set, whether it was edited or not.
        assertEquals(Set.of("c-1", "c-2", "v-1", "v-2", "v-3", "cfg-1"), db.getAllFormDatas(ana.getId()));
        // The refused change is kept aside and the server's copy comes down again.
        assertEquals(1280, db.getFormData("cfg-1", ana.getId()).getCurrentData().getInt("maxImageWidth"));
        Map<String, String> reasons = new HashMap<>();
        // Reasons are read straight from the brokenformdatas table: the 404 gives NOT FOUND and
        // the 409 gives NO ACCESS.
        try (Cursor broken = db.getReadableDatabase().rawQuery("SELECT _id, reason FROM brokenformdatas", null)) {
            while (broken.moveToNext()) reasons.put(broken.getString(0), broken.getString(1));
        }
        assertEquals(Map.of("lost-1", "NOT FOUND", "cfg-1", "NO ACCESS"), reasons);
    }

    @Test
    public void wrongTokenEndsThePassWithFalse() throws Exception {
        User ana = TestSupport.login("ana", "ana-secret");
        // Only the stored token changes; updateUser writes it under the user's id, where the pass
        // reads it.
        ana.setAuthToken("not-a-token");
        db.updateUser(ana, (int) ana.getId());

        // The pass fails, the need-sync flag stays set and no records come down.
        assertFalse(TestSupport.sync());
        assertTrue(db.getCurrentUser().isNeedSync());
        assertTrue(db.getAllFormDatas(ana.getId()).isEmpty());
    }
}
