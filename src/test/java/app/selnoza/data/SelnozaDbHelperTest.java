/*
 * Exercises SelnozaDbHelper directly, each test on a new database from TestSupport.freshDb.
 * Helpers build login replies and form type JSON by hand, log a user in with two form types, and
 * feed server-shaped record JSON through Results.FormDatas into syncFormDatas. The tests then
 * follow records through the flags and counters the app reads: the user's need-sync flag, each
 * record's viewed and sync state, the per-type, not-viewed and schedule counts, images waiting for
 * upload, device messages that mark records to download, and the broken records table.
 */
package app.selnoza.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.selnoza.TestSupport;
import app.selnoza.utils.Results;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The database layer as the app uses it: through the SelnozaDbHelper singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class SelnozaDbHelperTest {

    private Context context;
    private SelnozaDbHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshDb();
        context = TestSupport.app();
    }

    /**
     * The user object of a login reply, with the keys User(JSONObject) reads.
     */
    private static JSONObject loginReply(String name, String deviceId) throws JSONException {
        // Every value except deviceId comes from the name, so two users differ in server id, meta
        // id and token.
        return new JSONObject()
                .put("_id", "srv-" + name).put("username", name)
                .put("app", "app-1").put("appName", "App One").put("metaId", "meta-" + name)
                .put("server", "http://127.0.0.1:1").put("authToken", "token-" + name)
                .put("apiVersion", 2).put("deviceId", deviceId);
    }

    private static JSONObject formType(String hardname, String name, boolean task) throws JSONException {
        // Each type gets a primary title field and a secondary city field; together with the
        // record's code these make up the text index, for example "V1 Smith Oslo".
        JSONArray fields = new JSONArray()
                .put(new JSONObject().put("name", "title").put("fieldType", 0).put("primary", true))
                .put(new JSONObject().put("name", "city").put("fieldType", 0).put("secondary", true));
        return new JSONObject().put("hardname", hardname).put("name", name).put("singular", name)
                .put("icon", "bug").put("task", task).put("creation", true).put("edit", true)
                .put("script", "").put("fields", fields);
    }

    /**
     * Logs a user in and gives it the form types "visit" and "task" (records of the latter start
     * not viewed).
     */
    private User loginWithFormTypes(String name) throws JSONException {
        // The device id passed here is what getDeviceId returns afterwards.
        db.addUserFromLogin(loginReply(name, "dev-" + name));
        User user = db.getCurrentUser();
        // Both types are stored in one call; task set to true on the second type makes its
        // records, such as r3, start not viewed.
        assertTrue(db.createOrUpdateFormTypes(user, new JSONArray()
                .put(formType("visit", "Visits", false)).put(formType("task", "Tasks", true))));
        return user;
    }

    /**
     * Records as the server sends them, read by Jackson like a sync does.
     */
    private void syncFromServer(User user, String json) {
        List<FormDataJson> list = new Results.FormDatas(json).getFormDatas();
        // syncFormDatas receives the user's form type cache and must report success.
        assertTrue(db.syncFormDatas(user, list, db.getFormTypeCache(user.getId()), context));
    }

    /**
     * Three records: two visits, only r1 with a planned time, and one task, r3.
     */
    private static final String SERVER_RECORDS = "["
            + "{\"_id\":\"r1\",\"formType\":\"visit\",\"updatedAt\":100,\"data\":"
            + "{\"code\":\"V1\",\"title\":\"Smith\",\"city\":\"Oslo\",\"planned\":1700000000000}},"
            + "{\"_id\":\"r2\",\"formType\":\"visit\",\"updatedAt\":200,\"data\":"
            + "{\"code\":\"V2\",\"title\":\"Jones\",\"city\":\"Rome\"}},"
            + "{\"_id\":\"r3\",\"formType\":\"task\",\"updatedAt\":300,\"data\":"
            + "{\"code\":\"T1\",\"title\":\"Call Smith\",\"city\":\"Oslo\"}}]";

    private static int count(Cursor cursor) {
        // Counts the rows and closes the cursor, so a query inside an assertion leaves no cursor
        // open.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void loginAddsCurrentUserNeedingSyncAndRefusesTheSameUserTwice() throws Exception {
        long first = db.addUserFromLogin(loginReply("ana", "dev-1"));
        // -1 means the insert failed; any other value is the new user's row id, and that user
        // becomes current and needs a sync.
        assertTrue(first != -1);
        User current = db.getCurrentUser();
        assertEquals(first, current.getId());
        assertEquals("ana", current.getUsername());
        assertEquals("token-ana", current.getAuthToken());
        assertTrue(current.isNeedSync());
        assertEquals("dev-1", db.getDeviceId());

        // The same username again returns -1, and the first user stays current as the only user.
        long second = db.addUserFromLogin(loginReply("ana", "dev-2"));
        assertEquals(-1, second);
        assertEquals(first, db.getCurrentUser().getId());
        assertEquals(1, count(db.getAllUsers()));
        // The failed insert rolls back the device id written in the same transaction.
        assertEquals("dev-1", db.getDeviceId());
    }

    @Test
    public void formTypesUpsertByHardname() throws Exception {
        User user = loginWithFormTypes("ana");
        long visitId = db.getFormType("visit", user.getId()).getId();

        // Upsert by hardname keeps the row id and replaces the name, task flag and fields; the
        // type count stays at 2.
        assertTrue(db.createOrUpdateFormTypes(user, new JSONArray().put(formType("visit", "Visit reports", true))));

        assertEquals(2, db.getFormTypeCacheById(user.getId()).size());
        FormType visit = db.getFormType("visit", user.getId());
        assertEquals(visitId, visit.getId());
        assertEquals("Visit reports", visit.getName());
        assertTrue(visit.isTask());
        assertEquals("title", visit.getPrimaryField());
    }

    @Test
    public void serverRecordsAndLocalCreationFeedTheCounters() throws Exception {
        User user = loginWithFormTypes("ana");
        long visit = db.getFormType("visit").getId();
        syncFromServer(user, SERVER_RECORDS);

        FormData r1 = db.getFormData("r1");
        // The text index joins code, primary field and secondary field with single spaces.
        assertEquals("V1 Smith Oslo", r1.getTextIndex());
        assertEquals(1700000000000L, r1.getPlanned());
        // Server records arrive not needing sync; visit records are viewed and the task record is
        // not.
        assertFalse(r1.isSync());
        assertTrue(r1.isViewed());
        assertFalse(db.getFormData("r3").isViewed());
        // Counts: 2 visits, 1 not viewed (r3) and 1 scheduled (r1, the only record with planned).
        assertEquals(2, db.getFormTypeCount(visit));
        assertEquals(1, db.getNotViewedCount(user.getId()));
        assertEquals(1, db.getScheduleCount(user.getId()));

        // The same id again updates the row.
        syncFromServer(user, "[{\"_id\":\"r2\",\"formType\":\"visit\",\"updatedAt\":400,"
                + "\"data\":{\"code\":\"V2\",\"title\":\"Brown\",\"city\":\"Rome\"}}]");
        // Still two visits, because r2 was replaced; its updatedAt moves from 200 to 400.
        assertEquals(2, db.getFormTypeCount(visit));
        assertEquals("Brown", db.getFormData("r2").getData().optString("title"));
        assertEquals(400, db.getFormData("r2").getUpdatedAt());

        // A record made on the device waits to be created on the server and is not planned.
        FormData made = db.createFromFormType(visit);
        FormData stored = db.getFormData(made.getId());
        // The new record raises the visit count to 3 but leaves the schedule count at 1, with one
        // scheduled record listed.
        assertEquals(-1, stored.getPlanned());
        assertTrue(stored.isCreated());
        assertTrue(stored.isSync());
        assertEquals(3, db.getFormTypeCount(visit));
        assertEquals(1, db.getScheduleCount(user.getId()));
        assertEquals(1, db.getScheduledFormDatas(user.getId()).size());
        // It is the first record waiting to be created on the server.
        assertEquals(made.getId(), db.getFormDatasToCreate(user.getId()).get(0).getId());
    }

    @Test
    public void processFormDataResultMarksViewedOrSavesAndFlagsSync() throws Exception {
        User user = loginWithFormTypes("ana");
        syncFromServer(user, SERVER_RECORDS);
        // Clearing the flag lets the test see whether handling the result sets it again.
        db.setNeedSyncUser(user.getId(), false);
        FormData task = db.getFormData("r3");

        // The result FormDataActivity hands back, unchanged.
        Intent result = new Intent()
                .putExtra("extra_id", "r3")
                .putExtra("extra_user_id", user.getId())
                .putExtra("extra_current_data", task.getCurrentData().toString());
        // An unchanged result only marks the record viewed: the record still needs no sync, the
        // user flag stays off and the not-viewed count drops to 0.
        assertTrue(db.processFormDataResult(result, context));
        FormData viewed = db.getFormData("r3");
        assertTrue(viewed.isViewed());
        assertFalse(viewed.isSync());
        assertFalse(db.getCurrentUser().isNeedSync());
        assertEquals(0, db.getNotViewedCount(user.getId()));

        // Changing the title and adding a planned time turn the result into a real edit.
        JSONObject changed = new JSONObject(task.getCurrentData().toString())
                .put("title", "Call Brown").put("planned", 1800000000000L);
        result.putExtra("extra_current_data", changed.toString());
        assertTrue(db.processFormDataResult(result, context));
        FormData saved = db.getFormData("r3");
        // An edit stores the new values in current data while data keeps the server value,
        // rebuilds the text index from current data, adds r3 to the schedule (now 2), flags the
        // user for sync and queues r3 for update.
        assertTrue(saved.isSync());
        assertEquals("Call Brown", saved.getCurrentData().optString("title"));
        assertEquals("Call Smith", saved.getData().optString("title"));
        assertEquals("T1 Call Brown Oslo", saved.getTextIndex());
        assertEquals(2, db.getScheduleCount(user.getId()));
        assertTrue(db.getCurrentUser().isNeedSync());
        assertEquals("r3", db.getFormDatasToUpdate(user.getId()).get(0).getId());
    }

    @Test
    public void getFormDatasFiltersByTypeTextAndJsonField() throws Exception {
        loginWithFormTypes("ana");
        syncFromServer(db.getCurrentUser(), SERVER_RECORDS);
        long visit = db.getFormType("visit").getId();
        long task = db.getFormType("task").getId();

        // Filters combine type ids, a text search and an optional JSON field with its value. City
        // Oslo matches r1 and r3; limited to visits it matches only r1; with text Call only r3
        // matches; Jones is in Rome, so nothing matches.
        assertEquals(2, count(db.getFormDatas(new long[]{visit}, null)));
        // A text made only of spaces filters nothing, so all 3 records match.
        assertEquals(3, count(db.getFormDatas(new long[]{visit, task}, "  ")));
        assertEquals(2, count(db.getFormDatas(new long[]{visit, task}, "Smith")));
        assertEquals(1, count(db.getFormDatas(new long[]{visit}, "Smith")));
        assertEquals(2, count(db.getFormDatas(new long[]{visit, task}, null, "city", "Oslo")));
        assertEquals(1, count(db.getFormDatas(new long[]{visit}, null, "city", "Oslo")));
        assertEquals(1, count(db.getFormDatas(new long[]{visit, task}, "Call", "city", "Oslo")));
        assertEquals(0, count(db.getFormDatas(new long[]{visit, task}, "Jones", "city", "Oslo")));

        // Only r2 has city Rome.
        Cursor first = db.getFormDatas(new long[]{visit, task}, null, "city", "Rome");
        assertTrue(first.moveToFirst());
        assertEquals("r2", new FormData(first).getId());
        first.close();
    }

    @Test
    public void imagesWaitForUploadUntilCleaned() throws Exception {
        User user = loginWithFormTypes("ana");
        File file = new File(context.getFilesDir(), "photo.jpg");
        // The file is never written in this test; the helper stores its path against record r1 and
        // returns the image id.
        String id = db.createImageFromFile(file, "photo", "r1");

        List<Image> pending = db.getImagesToUpload(user.getId());
        assertEquals(1, pending.size());
        assertEquals(id, pending.get(0).getId());
        assertEquals("r1", pending.get(0).getFormData());
        assertEquals(file.getAbsolutePath(), db.getImagePath(id));

        // Cleaning removes the image from the upload queue but keeps its path.
        db.cleanUploadImage(id, user.getId());
        assertTrue(db.getImagesToUpload(user.getId()).isEmpty());
        assertEquals(file.getAbsolutePath(), db.getImagePath(id));
    }

    @Test
    public void processedDeviceMessageMarksItsRecordToDownload() throws Exception {
        User user = loginWithFormTypes("ana");
        syncFromServer(user, SERVER_RECORDS);
        // Clearing the flag lets the test see whether processing the message sets it again.
        db.setNeedSyncUser(user.getId(), false);

        Map<String, String> push = new HashMap<>();
        push.put("id", "m1");
        push.put("user", user.getServerId());
        push.put("type", "update");
        push.put("formType", "visit");
        push.put("formDataId", "r2");
        push.put("code", "V2");
        DeviceMessage message = new DeviceMessage(push);
        message.setUserId(user.getId());
        // An unprocessed message changes nothing: no record to download and no sync needed.
        db.createOrUpdateDeviceMessage(message);
        assertTrue(db.getFormDatasToDownload(user.getId()).isEmpty());
        assertFalse(db.getCurrentUser().isNeedSync());

        message.setProcessed(true);
        // Saving the same message id again updates it instead of adding one, so there is still
        // only one message; once it is processed, its record r2 is queued for download and the
        // user needs a sync.
        db.createOrUpdateDeviceMessage(message);
        assertEquals(1, db.getDeviceMessages().size());
        assertTrue(db.getDeviceMessage("m1", user.getServerId()).isProcessed());
        assertEquals(1, db.getFormDatasToDownload(user.getId()).size());
        assertTrue(db.getFormDatasToDownload(user.getId()).contains("r2"));
        assertTrue(db.getCurrentUser().isNeedSync());
    }

    @Test
    public void breakFormDataMovesOnlyThatUsersRecord() throws Exception {
        User ana = loginWithFormTypes("ana");
        syncFromServer(ana, SERVER_RECORDS);
        // A second user syncs the same record ids, so r1 exists twice, once for each user.
        User bob = loginWithFormTypes("bob");
        syncFromServer(bob, SERVER_RECORDS);

        // Breaking removes the record for the first user only and writes a row with its id, user
        // and reason into brokenformdatas.
        db.breakFormData(db.getFormData("r1", ana.getId()), "bad script");

        assertNull(db.getFormData("r1", ana.getId()));
        assertNotNull(db.getFormData("r1", bob.getId()));
        Cursor broken = db.getReadableDatabase().rawQuery("SELECT _id, user, reason FROM brokenformdatas", null);
        assertEquals(1, broken.getCount());
        broken.moveToFirst();
        assertEquals("r1", broken.getString(0));
        assertEquals(ana.getId(), broken.getLong(1));
        assertEquals("bad script", broken.getString(2));
        broken.close();
    }
}
