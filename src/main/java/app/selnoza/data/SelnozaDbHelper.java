/*
 * Keeps the app's local state in one SQLite database, opened through the sqliteX native bindings
 * and shared as a process-wide singleton. The state covers device config, users, per-user form
 * types and form data, images, device messages, location fixes, and form data set aside after a
 * failure. Login methods and setCurrentUser clear current on every user before setting it on one.
 * Many lookups without an explicit user id resolve through getCurrentUser, so they need a current
 * user to exist. Form data rows carry created, sync, download and viewed flags: query methods
 * select rows by these flags and the clean* methods reset them. The schema strings at the end are
 * run by onCreate, and onUpgrade adds the broken form data table to version-1 databases.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import app.selnoza.activities.FormDataActivity;
import app.selnoza.utils.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;
import org.sqlite.database.sqlite.SQLiteStatement;

/**
 * DB stuff.
 */
public class SelnozaDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "SelnozaDbHelper";

    /**
     * Single shared helper, created lazily by getInstance; every caller in the process uses the
     * same helper and so the same open database.
     */
    private static SelnozaDbHelper instance;

    static {
        Log.i(TAG, "Load sqliteX");
        // The org.sqlite.database classes used here call into this native library, so it is loaded
        // once during class initialisation, before getInstance can create a helper or open a
        // database.
        System.loadLibrary("sqliteX");
    }

    /**
     * Synchronized so two threads calling at once cannot each construct a helper. The application
     * context is stored rather than the caller's, so the helper does not keep an activity alive.
     */
    public static synchronized SelnozaDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SelnozaDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Singleton constructor.
     *
     * @param context The application's context.
     */
    private SelnozaDbHelper(Context context) {
        // Opens selnoza-7.db in the app's database directory with the default cursor factory
        // (null) at schema version 2. A missing file goes through onCreate, and a file still at
        // version 1 goes through onUpgrade on first open.
        super(
                context,
                context.getDatabasePath("selnoza-7.db").toString(),
                null,
                2
        );
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Builds the full version-2 schema on a new database; formdatas is created before the
        // index on its formType column, which needs the table to exist.
        sqLiteDatabase.execSQL(createGeoLocation());
        sqLiteDatabase.execSQL(createUsers());
        sqLiteDatabase.execSQL(createAppConfig());
        sqLiteDatabase.execSQL(createFormTypes());
        sqLiteDatabase.execSQL(createFormDatas());
        sqLiteDatabase.execSQL(createFormDataFormTypeIndex());
        sqLiteDatabase.execSQL(createImages());
        sqLiteDatabase.execSQL(createDeviceMessages());
        sqLiteDatabase.execSQL(createBrokenFormDatas());

        // Seeds the app_config row that the unconditional UPDATEs in updateFirebaseToken and
        // updateDeviceId rewrite and that the getters read. Without it those UPDATEs change
        // nothing and the getters return empty strings.
        insertDefaultAppConfig(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled: version-1 databases lack brokenformdatas, which
        // breakFormData writes to, so the table is created here.
        if (oldVersion == 1 && newVersion == 2) {
            sqLiteDatabase.execSQL(createBrokenFormDatas());
        }
    }

    private void insertDefaultAppConfig(SQLiteDatabase sqLiteDatabase) {
        // Inserted on the database handed to onCreate, because calling the helper's own
        // getWritableDatabase while onCreate is still running is not allowed.
        sqLiteDatabase.insert("app_config", null, new AppConfig("", "").toContentValues());
    }

    public void updateFirebaseToken(String token) {
        // No WHERE clause, so every app_config row is rewritten; with the single seeded row that
        // means exactly that row.
        final String sql = "UPDATE app_config SET firebase_token = ? ";
        getWritableDatabase().execSQL(sql, new String[]{token});
    }

    public String getFirebaseToken() {
        final SQLiteDatabase db = getReadableDatabase();
        String token = "";
        Cursor cursor = null;
        try {
            // Reads only the first app_config row; if the table is empty the method returns an
            // empty string instead of null.
            cursor = db.rawQuery("SELECT firebase_token FROM app_config", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                token = cursor.getString(cursor.getColumnIndex("firebase_token"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return token;
    }

    public String getDeviceId() {
        final SQLiteDatabase db = getReadableDatabase();
        String deviceId = "";
        Cursor cursor = null;
        try {
            // Same single-row read as getFirebaseToken, returning an empty string when no row
            // exists.
            cursor = db.rawQuery("SELECT device_id FROM app_config", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return deviceId;
    }

    public void updateDeviceId(String id) {
        // Like updateFirebaseToken this updates every row. It is also called inside the login
        // transactions, where getWritableDatabase hands back the same connection, so the change
        // commits or rolls back together with the new user.
        final String sql = "UPDATE app_config SET device_id = ? ";
        getWritableDatabase().execSQL(sql, new String[]{id});
    }



    public long insertGeoLocation(GeoLocation geoLocation) {
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert("geolocations", null, geoLocation.toContentValues());
    }

    public List<GeoLocation> getGeoLocations() {
        List<GeoLocation> locations = new ArrayList<>();
        // Limit of 200 rows and no ORDER BY, so each call yields at most 200 fixes in whatever
        // order SQLite returns them. A caller that deletes each batch with deleteGeoLocations and
        // reads again works through the table 200 rows at a time.
        Cursor cursor = getReadableDatabase().query(
                "geolocations", null, null, null, null, null, null, "200"
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                locations.add(new GeoLocation(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return locations;
    }

    public long deleteGeoLocations(List<GeoLocation> locations) {
        long items = 0;
        final SQLiteDatabase db = getWritableDatabase();
        // All deletes share one transaction so they commit together; the return value is the total
        // number of rows removed, 0 for an empty list.
        db.beginTransaction();
        for (GeoLocation e : locations) {
            items += db.delete(
                    "geolocations",
                    "_id = ?",
                    new String[]{e.getId() + ""}
            );
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return items;
    }

    public Cursor getAllUsers() {
        final SQLiteDatabase db = getReadableDatabase();

        // The caller owns and must close this cursor. The ordering puts the user with current = 1
        // first, then the rest alphabetically by username.
        return db.query("users", null, null, null, null, null,
                "current DESC, username ASC");
    }

    /**
     * @return The current User in the session.
     */
    public User getCurrentUser() {
        final SQLiteDatabase db = getReadableDatabase();
        // Returns null when no row has current = 1. Many methods below call getId() on this result
        // directly, so they need a current user.
        Cursor cursor = db.query(
                "users",
                null,
                "current = 1",
                null, null, null, null
        );

        if (cursor != null && cursor.moveToFirst()) {
            final User user = new User(cursor);
            cursor.close();
            return user;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public Cursor getUserById(Long id) {
        final SQLiteDatabase db = getReadableDatabase();
        // The caller owns the returned cursor; at most one row can match because _id is the
        // primary key.
        return db.query("users", null, "_id = ?", new String[]{id + ""}, null, null, null);
    }

    public User findUserById(long id) {
        final Cursor userById = getUserById(id);
        try {
            // moveToLast lands on the same row moveToFirst would, since _id matches at most one
            // user; null when none matches.
            if (userById != null && userById.moveToLast()) {
                return new User(userById);
            }
            return null;
        } finally {
            if (userById != null) {
                userById.close();
            }
        }
    }

    public Long getUserIdFromUsername(String username) {
        final SQLiteDatabase db = getReadableDatabase();
        // username is UNIQUE, so at most one row matches; -1 is returned when none does, and
        // setCurrentUser(String) tests for that value.
        final Cursor cursor = db.query("users", null, "username = ?", new String[]{username}, null, null, null);
        try {
            if (cursor != null && cursor.moveToLast()) {
                return new User(cursor).getId();
            }
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public User getUserByServerId(String id) {
        final SQLiteDatabase db = getReadableDatabase();
        // server_id is UNIQUE; returns null when no local user has this server id.
        Cursor cursor = db.query("users", null, "server_id = ?", new String[]{id}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new User(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int deleteUserById(long id) {
        final SQLiteDatabase db = getWritableDatabase();
        int deleted = 0;
        // Removes the user and their rows in formdatas, formtypes and images, one statement at a
        // time. The result sums rows from all four tables: a user with 3 form datas, 2 form types
        // and no images gives 1 + 3 + 2 + 0 = 6.
        deleted += db.delete("users", "_id = ?", new String[]{id + ""});
        deleted += db.delete("formdatas", "user = ?", new String[]{id + ""});
        deleted += db.delete("formtypes", "user = ?", new String[]{id + ""});
        deleted += db.delete("images", "user = ?", new String[]{id + ""});
        return deleted;
    }

    /**
     * Add new User and set it to current, and also sync the data for the user.
     *
     * @param json The JSON data of the user.
     * @return id of the new user
     */
    public long addUserFromLogin(JSONObject json) {
        long id = -1;
        SQLiteDatabase db = getWritableDatabase();

        // User parses the login JSON. current and need_sync are set before the insert, so the new
        // row is both the session user and flagged to sync.
        final User u = new User(json);
        u.setCurrent(true);
        u.setNeedSync(true);

        // The reset, the insert and the device id update run as one transaction. If insertOrThrow
        // fails, for example because username, server_id, meta_id or auth_token duplicates an
        // existing user, the exception is logged and the transaction rolls back. The previous
        // current user then keeps current = 1 and -1 is returned.
        db.beginTransaction();
        try {
            db.execSQL("UPDATE users SET current = 0;"); // reset current user
            id = db.insertOrThrow("users", null, u.toContentValues());  // insert new user
            // optString yields an empty string when the JSON has no deviceId, so the stored device
            // id is then overwritten with an empty string.
            updateDeviceId(json.optString("deviceId"));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Fail insert user", e);
        } finally {
            db.endTransaction();
        }
        return id;
    }
    /**
     * Add new User and set it to current, and also sync the data for the user.
     *
     * @param json The JSON data of the user.
     * @return id of the new user
     */
    public long addUserFromGoogleLogin(JSONObject json) {
        long id = -1;
        SQLiteDatabase db = getWritableDatabase();

        final User u = new User(json);
        // Same flow as addUserFromLogin, except the stored row also has the google flag set.
        u.setGoogle(true);
        u.setCurrent(true);
        u.setNeedSync(true);

        db.beginTransaction();
        try {
            db.execSQL("UPDATE users SET current = 0;"); // reset current user
            id = db.insertOrThrow("users", null, u.toContentValues());  // insert new user
            updateDeviceId(json.optString("deviceId"));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Fail insert user", e);
        } finally {
            db.endTransaction();
        }
        return id;
    }


    /**
     * Change current user.
     *
     * @param id Id of the new current user.
     */
    public void setCurrentUser(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Clearing and setting run in one transaction, so a failure between the two statements
        // rolls back to the previous current user. An id with no matching row still commits,
        // leaving no user with current = 1.
        db.beginTransaction();
        try {
            db.execSQL("UPDATE users SET current = 0;"); // reset current user
            db.execSQL("UPDATE users SET current = 1 WHERE _id = " + id + ";");  // set current the user id
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Fail change current user", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Change current user.
     *
     * @param username Username of the new current user.
     */
    public void setCurrentUser(String username) {
        // The lookup returns -1 for an unknown username, and the Long is unboxed for the
        // comparison, so nothing changes in that case.
        Long id = getUserIdFromUsername(username);
        if (id != -1) {
            setCurrentUser(id);
        }
    }

    public void setNeedSyncUser(long id, boolean needSync) {
        SQLiteDatabase db = getWritableDatabase();

        // Clearing need_sync also clears full_sync, while setting it leaves full_sync as it was;
        // forceFullSync is what sets both flags to 1 together.
        if (!needSync) {
            db.execSQL("UPDATE users SET need_sync = 0, full_sync = 0 WHERE _id = " + id + ";");
        } else {
            db.execSQL("UPDATE users SET need_sync = 1 WHERE _id = " + id + ";");
        }
    }

    public void forceFullSync() {
        // Needs a current user; with none, getCurrentUser returns null and getId() throws a
        // NullPointerException.
        User current = getCurrentUser();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE users SET need_sync = 1, full_sync = 1 WHERE _id = " + current.getId() + ";");
    }

    public long saveUser(User user) {
        // Always inserts a new row, whatever the current flag says; returns -1 if a UNIQUE or NOT
        // NULL constraint rejects it.
        return getWritableDatabase().insert("users", null, user.toContentValues());
    }

    public int updateUser(User user, int userId) {
        ContentValues contentValues = user.toContentValues();
        // Overwrites the columns from toContentValues on the row with this _id and returns the
        // number of rows changed, 0 if the id is unknown.
        return getWritableDatabase().update(
                "users",
                contentValues,
                "_id = ?",
                new String[]{userId + ""}
        );
    }

    private long mockUser(SQLiteDatabase db, User user) {
        ContentValues contentValues = user.toContentValues();
        return db.insert("users", null, contentValues);
    }

    public FormType getFormType(long id, long user) {
        FormType form = null;
        final SQLiteDatabase db = getReadableDatabase();
        // Form types are per user: the same _id returns null when the type belongs to a different
        // user.
        final Cursor query = db.query(
                "formtypes",
                null,
                "_id = ? AND user = ?",
                new String[]{id + "", user + ""},
                null, null, null, null
        );
        if (query.moveToFirst()) {
            form = new FormType(query);
        }
        query.close();
        return form;
    }

    public FormType getFormType(String hardname, long user) {
        FormType form = null;
        final SQLiteDatabase db = getReadableDatabase();
        // Looks up by hardname within one user; the first matching row is returned, or null if the
        // user has no such type.
        final Cursor query = db.query(
                "formtypes",
                null,
                "hardname = ? AND user = ?",
                new String[]{hardname, user + ""},
                null, null, null, null
        );
        if (query.moveToFirst()) {
            form = new FormType(query);
        }
        query.close();
        return form;
    }

    public FormType getFormType(long id) {
        // Resolves against the current user, so one must exist; the hardname overload below works
        // the same way.
        return getFormType(id, getCurrentUser().getId());
    }

    public FormType getFormType(String hardname) {
        return getFormType(hardname, getCurrentUser().getId());
    }

    private long getFormTypeId(String hardname, long user) {
        final SQLiteDatabase db = getReadableDatabase();
        // Only _id is read. Returns -1 when the user has no type with this hardname, which
        // createOrUpdateFormTypes treats as the signal to insert.
        final Cursor query = db.query(
                "formtypes",
                new String[]{"_id", "hardname", "user"},
                "hardname = ? AND user = ?",
                new String[]{hardname, user + ""},
                null, null, null, null
        );
        long id = -1;

        if (query.moveToFirst()) {
            final int columnIndex = query.getColumnIndex("_id");
            id = query.getLong(columnIndex);
        }
        query.close();
        return id;
    }

    public boolean createOrUpdateFormTypes(User user, JSONArray formTypes) {
        JSONObject formType;
        try {
            for (int i = 0; i < formTypes.length(); i++) {
                // Upserts each type by hardname and user: insert when getFormTypeId returns -1,
                // otherwise update that row. Writes are not grouped in a transaction, so if entry
                // 3 fails to parse, entries 0 to 2 stay stored and false is returned.
                formType = formTypes.getJSONObject(i);
                FormType ft = new FormType(formType, user.getId());
                final long id = getFormTypeId(ft.getHardname(), user.getId());
                // Check if exists the formtype
                if (id == -1) {
                    // Not exists, then create
                    getWritableDatabase().insert("formtypes", null, ft.toContentValues());
                } else {
                    // Already exists, then, update
                    getWritableDatabase().update(
                            "formtypes",
                            ft.toContentValues(),
                            "_id = ?",
                            new String[]{Long.toString(id)}
                    );
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem decoding formType", e);
            return false;
        }

        return true;
    }

    public Map<String, FormType> getFormTypeCache(long userId) {
        final SQLiteDatabase db = getReadableDatabase();
        // Keyed by hardname. If two of the user's rows share a hardname, the later one in cursor
        // order replaces the earlier one.
        Cursor query = db.query(
                "formtypes",
                null,
                "user = ?",
                new String[]{userId + ""},
                null, null, null, null
        );
        HashMap<String, FormType> data = new HashMap<>();
        try {
            while (query.moveToNext()) {
                final FormType ft = new FormType(query);
                data.put(ft.getHardname(), ft);
            }
        } finally {
            query.close();
        }

        return data;
    }

    public Map<Long, FormType> getFormTypeCacheById(long userId) {
        final SQLiteDatabase db = getReadableDatabase();
        // Same rows as getFormTypeCache, keyed by local _id instead of hardname.
        Cursor query = db.query(
                "formtypes",
                null,
                "user = ?",
                new String[]{userId + ""},
                null, null, null, null
        );
        HashMap<Long, FormType> data = new HashMap<>();
        try {
            while (query.moveToNext()) {
                final FormType ft = new FormType(query);
                data.put(ft.getId(), ft);
            }
        } finally {
            query.close();
        }

        return data;
    }

    public Map<Long, FormType> getFormTypeCacheById() {
        // Uses the current user, which must exist.
        return getFormTypeCacheById(getCurrentUser().getId());
    }

    public long getFormTypeCount(long id) {
        final SQLiteDatabase db = getReadableDatabase();
        // Counts form data rows of this type across every user, since there is no user condition.
        // COUNT(*) returns exactly one row, so simpleQueryForLong always has a value.
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM formdatas WHERE formType = " + id);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getFormTypeCount(FormType formType) {
        return getFormTypeCount(formType.getId());
    }

    /**
     * Sums one COUNT query per type; an empty list gives 0.
     */
    public long getFormTypeCount(List<FormType> formTypes) {
        long count = 0;
        for (FormType e : formTypes) {
            count += getFormTypeCount(e);
        }
        return count;
    }

    public long[] getFormTypesIdsFromNames(String[] names) {
        final User user = getCurrentUser();
        final SQLiteDatabase db = getReadableDatabase();
        long[] ids = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name gets its own compiled statement, so ids[i] lines up with names[i]. When a
            // name has no type for the current user, simpleQueryForLong throws instead of
            // producing a placeholder id.
            final SQLiteStatement statement = db.compileStatement("SELECT _id FROM formtypes WHERE hardname = ? AND user = " + user.getId());
            statement.bindString(1, names[i]);
            try {
                ids[i] = statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        }
        return ids;
    }

    private boolean existsFormData(String id, long user) {
        final SQLiteDatabase db = getReadableDatabase();
        Cursor query = db.query(
                "formdatas",
                new String[]{"_id"},
                "_id = ? AND user = ?",
                new String[]{id, user + ""},
                null, null, null, null
        );
        // True when the (id, user) pair already has a row; syncFormDatas uses this to choose
        // between update and insert.
        final boolean exists = query.moveToFirst();
        query.close();
        return exists;
    }

    public Cursor getFormDatas(long[] formTypeIds, String textSearch) {
        // Passes null field and value, so no JSON field filter is applied.
        return getFormDatas(formTypeIds, textSearch, null, null);
    }


    // When a value is given, only rows whose JSON field equals it are returned
    public Cursor getFormDatas(long[] formTypeIds, String textSearch, String field, String value) {
        String where;
        // Sizes the array with one slot per form type id, one for the LIKE pattern when textSearch
        // is non-blank, and two when value is non-blank (the JSON path and the compared value).
        // Example: ids {3, 5}, textSearch "ab", field "name", value "x" gives 2 + 1 + 2 = 5 slots.
        String[] whereArgs = new String[formTypeIds.length + ((textSearch != null && !textSearch.trim().equals("")) ? 1 : 0) + ((value != null && !value.trim().equals("")) ? 2 : 0)];
        String[] columns = null;
        int offset = 0;
        if (value != null && !value.trim().equals("")) {
            // This placeholder sits in the selected columns, and SQLite binds those before the
            // WHERE placeholders. So the path argument goes at index 0 and everything else shifts
            // by offset.
            // "a" is the alias the WHERE clause compares against. With the extracted column first,
            // the regular columns sit one position later than in an unfiltered query.
            columns = new String[]{"json_extract(data, ?) as a", "*"};
            // Continuing the example, the arguments end up as "$.name", "3", "5", "%ab%", "x".
            // That matches the placeholders in the order column, IN list, LIKE, then a = ?.
            whereArgs[0] = "$." + field;
            offset = 1;
        }
        for (int i = 0; i < formTypeIds.length; i++) {
            whereArgs[offset + i] = String.valueOf(formTypeIds[i]);
        }
        if (textSearch != null && !textSearch.trim().equals("")) {
            // The blank check trims, but the pattern uses textSearch as given, so " ab" becomes "%
            // ab%". The surrounding percent signs let LIKE match the text anywhere in textIndex.
            whereArgs[offset + formTypeIds.length] = "%" + textSearch + "%";
            if (columns != null)
                whereArgs[offset + formTypeIds.length + 1] = value;

            where = "formType" +
                    " IN (" + TextUtils.join(", ", Collections.nCopies(formTypeIds.length, "?")) + ")" +
                    " AND textIndex LIKE ?" +
                    ((columns != null) ? " AND a = ?" : "");
        } else {
            // Without a search term, the compared value takes the slot the LIKE pattern would
            // otherwise have used.
            if (columns != null)
                whereArgs[offset + formTypeIds.length] = value;

            where = "formType" +
                    " IN (" + TextUtils.join(", ", Collections.nCopies(formTypeIds.length, "?")) + ")" +
                    ((columns != null) ? " AND a = ?" : "");
        }

        // The caller owns the cursor. No user condition is added, so rows are limited only by the
        // given form type ids. Ordering is highest priority first, then most recently updated.
        return getReadableDatabase().query("formdatas", columns,
                where,
                whereArgs, null, null, "priority DESC, updatedAt DESC");
    }

    public Cursor getNewFormDatas(String textSearch) {
        Cursor cursor;
        // Needs a current user. Only rows with viewed = 0 are returned, newest first, using the
        // same LIKE matching as getFormDatas when textSearch is non-blank.
        final long id = getCurrentUser().getId();

        if (textSearch != null && !textSearch.trim().equals("")) {
            cursor = getReadableDatabase().query("formdatas",
                    null,
                    "user = ? AND viewed = 0 AND textIndex LIKE ?",
                    new String[]{id + "", "%" + textSearch + "%"},
                    null, null, "updatedAt DESC");
        } else {
            cursor = getReadableDatabase().query("formdatas",
                    null,
                    "user = ? AND viewed = 0",
                    new String[]{id + ""},
                    null, null, "updatedAt DESC");
        }

        return cursor;
    }

    public FormData getFormData(String id) {
        // Uses the current user's id, so a row with the same _id owned by another user is not
        // returned.
        return getFormData(id, getCurrentUser().getId());
    }

    public FormData getFormData(String id, long user) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor query = db.query(
                "formdatas",
                null,
                "_id = ? AND user = ?",
                new String[]{id, user + ""},
                null, null, null, null
        );
        FormData data = null;
        // Because (_id, user) is the primary key, at most one row matches; null when none does.
        if (query.moveToFirst()) {
            data = new FormData(query);
        }

        query.close();

        return data;
    }

    public FormData getConfigFormData() {
        FormData ret = null;
        long[] ids = new long[1];
        // Returns null if the current user has no form type with hardname config, or if that type
        // has no form data. Otherwise it returns the first row in priority-then-updatedAt order.
        final FormType configType = getFormType("config");
        if (configType == null) {
            return null;
        }
        ids[0] = configType.getId();

        final Cursor formDatas = getFormDatas(ids, null);
        if (formDatas.moveToFirst()) {
            ret = new FormData(formDatas);

        }
        formDatas.close();
        return ret;
    }

    public String getFormDataDescription(String id) {
        final User u = getCurrentUser();
        final FormData fd = getFormData(id, u.getId());
        // fd and fm are used without null checks, so the id must name a form data of the current
        // user whose type still exists.
        final FormType fm = getFormType(fd.getFormType(), u.getId());

        String primaryField = fm.getPrimaryField();
        String secondaryField = fm.getSecondaryField();

        String primaryFieldValue = null;
        String secondaryFieldValue = null;
        // optString returns an empty string for a missing key, so an absent field behaves like an
        // empty value below.
        final JSONObject o = fd.getCurrentData();
        if (primaryField != null && !primaryField.isEmpty()) {
            primaryFieldValue = o.optString(primaryField);
        }

        if (secondaryField != null && !secondaryField.isEmpty()) {
            secondaryFieldValue = o.optString(secondaryField);
        }

        // Joins the two values with " - " only when both are non-empty. Primary "A" with secondary
        // "B" gives "A - B", "A" alone gives "A", "B" alone gives "B", and neither gives an empty
        // string.
        String ret = "";
        if (primaryFieldValue != null && !primaryFieldValue.isEmpty()) {
            ret += primaryFieldValue;
        }
        if (!ret.isEmpty() && secondaryFieldValue != null && !secondaryFieldValue.isEmpty()) {
            ret += " - ";
        }
        if (secondaryFieldValue != null && !secondaryFieldValue.isEmpty()) {
            ret += secondaryFieldValue;
        }

        return ret;
    }

    public FormData createFromFormType(long formTypeId) {
        FormData formData = null;
        // The type is looked up for the current user, then its owning user is reloaded. When that
        // user row is missing, no form data is inserted and null is returned.
        final FormType ft = getFormType(formTypeId);
        final Cursor userCursor = getUserById(ft.getUser());
        if (userCursor != null && userCursor.moveToFirst()) {
            final User u = new User(userCursor);
            formData = new FormData(
                    u.getId(),
                    ft.getId()
            );
            final SQLiteDatabase db = getWritableDatabase();
            // The row is inserted from whatever FormData's constructor set for this user and type,
            // and the same object is returned.
            db.insert("formdatas", null, formData.toContentValues());
        }
        if (userCursor != null) {
            userCursor.close();
        }
        return formData;
    }

    /**
     * Process the result of the data update, detecting if have changes or not.
     *
     * @param data    The Intent to work the data.
     * @param context The Context to process the images.
     * @return Return the result of the process:
     * true if have been saved any change or there aren't changes, false if there have been a
     * error processing the data.
     */
    public boolean processFormDataResult(Intent data, Context context) {
        // The result Intent carries the form data id and its edited JSON under FormDataActivity's
        // extra keys; a missing JSON string counts as an error.
        String id = data.getStringExtra(FormDataActivity.EXTRA_ID);
        String jsonString = data.getStringExtra(FormDataActivity.EXTRA_CURRENT_DATA);

        if (jsonString == null) {
            Log.w(TAG, "Empty result for " + id);
            return false;
        }
        JSONObject resp;

        try {
            resp = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e(TAG, "Problem parsing json of FormData", e);
            return false;
        }

        // fd is dereferenced without a null check, so the id must belong to a form data of the
        // current user.
        final FormData fd = getFormData(id);


        // The patch lists the differences between the stored current data and the returned JSON;
        // null means JSONUtils could not compute it.
        JSONArray patch = JSONUtils.calculatePatch(fd.getCurrentData(), resp);

        // Error processing the data
        if (patch == null)
            return false;

        // With no differences, the only possible write is marking the row viewed. It is skipped
        // when the row is already viewed, so reopening an unchanged, viewed form writes nothing.
        if (patch.length() == 0) {
            // No hay cambios
            if (!fd.isViewed()) {
                fd.setViewed(true);
                saveFormData(fd);
            }
            return true;
        }


        // With changes, the row takes the new data, gets sync = 1 so getFormDatasToUpdate selects
        // it, and is marked viewed. postSyncIndex runs before saveFormData, so whatever it sets on
        // fd is written in the same update; last, the owning user gets need_sync = 1.
        fd.setCurrentData(resp);
        fd.setSync(true);
        fd.setViewed(true); // Obviously viewed the formdata
        fd.postSyncIndex(getFormTypeCacheById(fd.getUser()), SelnozaDbHelper.this, context);
        saveFormData(fd);
        setNeedSyncUser(fd.getUser(), true);

        return true;
    }

    public JSONObject getJSONFromFormDataToSync(FormData formData) throws JSONException {
        // The type is resolved for the current user. The payload carries the type's hardname
        // rather than its local numeric id, together with the current data.
        FormType ft = getFormType(formData.getFormType());
        JSONObject ret = new JSONObject();
        ret.put("_id", formData.getId());
        ret.put("formType", ft.getHardname());
        ret.put("data", formData.getCurrentData());
        return ret;
    }

    public List<FormData> getFormDatasToCreate(long userId) {
        List<FormData> data = new ArrayList<>();
        // Returns the user's rows with created = 1 as full FormData objects; cleanCreatedFormData
        // clears that flag.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                null,
                "user = ? AND created = ?",
                new String[]{userId + "", "1"},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(new FormData(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public List<String> getCurrentFormDatas(long userId) {
        List<String> data = new ArrayList<>();
        // Only the _id column is read: the list holds every form data id of the user, in table
        // order.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                new String[]{"_id", "user"},
                "user = ?",
                new String[]{userId + ""},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(cursor.getString(cursor.getColumnIndex("_id")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public HashSet<String> getFormDatasToDownload(long userId) {
        HashSet<String> data = new HashSet<>();
        // Ids of rows with download = 1, the flag that markFormDataToSync sets.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                new String[]{"_id", "user", "download"},
                "user = ? AND download = 1",
                new String[]{userId + ""},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(cursor.getString(cursor.getColumnIndex("_id")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public HashSet<String> getAllFormDatas(long userId) {
        HashSet<String> data = new HashSet<>();
        // Same ids as getCurrentFormDatas, returned as a set for fast membership checks.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                new String[]{"_id", "user"},
                "user = ?",
                new String[]{userId + ""},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(cursor.getString(cursor.getColumnIndex("_id")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public List<FormData> getFormDatasToUpdate(long userId) {
        List<FormData> data = new ArrayList<>();
        // Rows with sync = 1, which processFormDataResult sets after a local edit and
        // cleanSyncFormData resets.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                null,
                "user = ? AND sync = ?",
                new String[]{userId + "", "1"},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(new FormData(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public List<FormData> getFormDatasNeedPostIndex(long userId) {
        List<FormData> data = new ArrayList<>();
        // Rows whose primaryField or secondaryField is still NULL; an empty string does not match,
        // only NULL does.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                null,
                "user = ? AND (primaryField IS NULL OR secondaryField IS NULL)",
                new String[]{userId + ""},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(new FormData(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    /**
     * Set the sync and created flag to false, marking the FormData as clean
     *
     * @param id     Id of FormData to clean.
     * @param userId Id of the User of the FormData.
     */
    public void cleanCreatedFormData(String id, long userId) {
        SQLiteDatabase db = getWritableDatabase();
        final String sql = "UPDATE formdatas " +
                "SET sync = 0, created = 0 " +
                "WHERE _id = ? AND user = ?;";
        // Clears both the creation and the update flag in one statement. It is scoped to the user,
        // so another user's row with the same _id is untouched.
        db.execSQL(sql, new Object[]{id, userId});
    }

    /**
     * Set the sync flag to false, marking the FormData as clean
     *
     * @param id     Id of FormData to clean.
     * @param userId Id of the User of the FormData.
     */
    public void cleanSyncFormData(String id, long userId) {
        SQLiteDatabase db = getWritableDatabase();
        final String sql = "UPDATE formdatas " +
                "SET sync = 0 " +
                "WHERE _id = ? AND user = ?;";
        // Leaves created as it was; only sync goes back to 0.
        db.execSQL(sql, new Object[]{id, userId});
    }

    public void saveFormData(FormData formData) {
        SQLiteDatabase db = getWritableDatabase();
        // Update only: when no row has this (_id, user) pair, nothing is written and no new row
        // appears.
        db.update(
                "formdatas",
                formData.toContentValues(),
                "_id = ? AND user = ?",
                new String[]{formData.getId(), formData.getUser() + ""}
        );
    }

    public boolean syncFormDatas(User user, List<FormDataJson> jsons, Map<String, FormType> formTypeCache, Context context) {
        // Upserts the whole batch in one transaction. If a FormData constructor or a write throws,
        // endTransaction runs without setTransactionSuccessful, every row of the batch is rolled
        // back and the exception reaches the caller. Otherwise the result is true.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FormDataJson json : jsons) {
                final FormData formData = new FormData(json, user.getId(), formTypeCache, context);
                // The existence check decides update or insert, so rows already stored are
                // rewritten instead of colliding with the (_id, user) primary key.
                if (existsFormData(formData.getId(), user.getId())) {
                    db.update("formdatas",
                            formData.toContentValues(),
                            "_id = ? AND user = ?",
                            new String[]{formData.getId(), formData.getUser() + ""}
                    );
                } else {
                    db.insert("formdatas", null, formData.toContentValues());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public long deleteFormDatas(List<String> ids, long userId) {
        long removed = 0;
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers all deletes. The result counts only rows that existed for this
        // user, so ids that are unknown or belong to another user add 0.
        db.beginTransaction();
        for (String id : ids) {
            removed += db.delete("formdatas", "_id = ? AND user = ?", new String[]{id, userId + ""});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return removed;
    }

    public long getNotViewedCount(long userId) {
        final SQLiteDatabase db = getReadableDatabase();
        // COUNT(*) always yields one row, so this returns 0 rather than failing when nothing is
        // unviewed.
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM formdatas WHERE user = " + userId + " AND viewed = 0;");
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long getScheduleCount(long userId) {
        final SQLiteDatabase db = getReadableDatabase();
        // Rows with planned = -1 are left out. A NULL planned compares as NULL with != and is
        // excluded as well, so only rows holding a value other than -1 are counted.
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM formdatas WHERE user = " + userId + " AND planned != -1;");
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public List<FormData> getScheduledFormDatas(long userId) {
        List<FormData> data = new ArrayList<>();
        // Same condition as getScheduleCount, ordered with the earliest planned value first.
        Cursor cursor = getReadableDatabase().query(
                "formdatas",
                null,
                "user = ? AND planned != -1",
                new String[]{"" + userId},
                null, null,
                "planned ASC"
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                data.add(new FormData(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return data;
    }

    public void markFormDataToSync(long userId, String formDataId) {
        // Flags the row with download = 1 so it appears in getFormDatasToDownload, then marks its
        // user as needing a sync.
        String sql = "UPDATE formdatas SET download = 1  WHERE _id = ? AND user = ?;";

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new String[]{formDataId, userId + ""});

        setNeedSyncUser(userId, true);
    }

    public Image getImage(String id, long userId) {
        Image image = null;
        // Images share the (_id, user) key pattern of form data; null when the user has no image
        // with this id.
        final Cursor cursor = getReadableDatabase().query(
                "images",
                null,
                "_id = ? AND user = ?",
                new String[]{id, userId + ""},
                null, null, null, null
        );

        if (cursor.moveToFirst()) {
            image = new Image(cursor);
        }
        cursor.close();
        return image;
    }

    public String getImagePath(String id) {
        final User currentUser = getCurrentUser();
        // Scoped to the current user; returns null when no image matches.
        final Cursor query = getReadableDatabase().query(
                "images",
                new String[]{"filePath"},
                "_id = ? AND user = ?",
                new String[]{id, currentUser.getId() + ""}, null, null, null, null
        );
        if (query == null) {
            return null;
        }
        String filePath = null;
        if (query.moveToFirst()) {
            int columnIndex = query.getColumnIndex("filePath");
            filePath = query.getString(columnIndex);
        }
        query.close();
        return filePath;
    }

    /**
     * Create the Image referencing to a file.
     *
     * @param file      The file of the Image.
     * @param fieldName The fieldName that owns the Image.
     * @param formData  The id of the FormData that owns the Image.
     * @return The id of the new Image.
     */
    public String createImageFromFile(File file, String fieldName, String formData) {
        final User currentUser = getCurrentUser();
        final SQLiteDatabase db = getWritableDatabase();
        // The Image is built with the current user's id and the file's absolute path; the id
        // returned is the one the Image object holds.
        final Image image = new Image(currentUser.getId(), formData, fieldName, file.getAbsolutePath());

        db.insert("images", null, image.toContentValues());

        return image.getId();
    }

    /**
     * Create the Image referencing to a file.
     *
     * @param file   The file of the Image.
     * @param id     The id of the Image.
     * @param userId The id of the User that owns the image.
     */
    public void createImageFromDownloadedFile(File file, String id, long userId) {
        final SQLiteDatabase db = getWritableDatabase();
        // The id and owner come from the caller rather than from the current user.
        final Image image = new Image(id, userId, file.getAbsolutePath());

        db.insert("images", null, image.toContentValues());
    }


    public List<Image> getImagesToUpload(long userId) {
        List<Image> images = new ArrayList<>();
        // Images with uploaded = 0 for this user; cleanUploadImage sets the flag to 1, which
        // removes an image from this list.
        Cursor cursor = getReadableDatabase().query(
                "images",
                null,
                "user = ? AND uploaded = ?",
                new String[]{userId + "", "0"},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                images.add(new Image(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return images;
    }

    /**
     * Set the upload flag to true, marking the Image as uploaded
     *
     * @param imageId Id of Image to clean.
     * @param userId  Id of the User of the Image.
     */
    public void cleanUploadImage(String imageId, long userId) {
        SQLiteDatabase db = getWritableDatabase();
        final String sql = "UPDATE images " +
                "SET uploaded = 1 " +
                "WHERE _id = ? AND user = ?;";

        // Scoped to the user, so another user's image with the same _id keeps its flag.
        db.execSQL(sql, new Object[]{imageId, userId});
    }


    private boolean existsDeviceMessage(String id) {
        final SQLiteDatabase db = getReadableDatabase();
        // Checks the id alone, unlike getDeviceMessage, because _id by itself is the primary key
        // of devicemessages.
        Cursor query = db.query(
                "devicemessages",
                new String[]{"_id"},
                "_id = ?",
                new String[]{id},
                null, null, null, null
        );
        final boolean exists = query.moveToFirst();
        query.close();
        return exists;
    }

    public DeviceMessage getDeviceMessage(String id, String userId) {
        final SQLiteDatabase db = getReadableDatabase();
        // The user column of devicemessages is TEXT, so the user id is matched as a string here.
        final Cursor query = db.query(
                "devicemessages",
                null,
                "_id = ? AND user = ?",
                new String[]{id, userId},
                null, null, null, null
        );
        DeviceMessage data = null;
        if (query.moveToFirst()) {
            data = new DeviceMessage(query);
        }

        query.close();

        return data;
    }

    public void createOrUpdateDeviceMessage(DeviceMessage deviceMessage) {
        final SQLiteDatabase db = getWritableDatabase();
        // Upserts by id. Whenever the message is processed, including repeated calls for the same
        // message, the form data it names is flagged for download and its user for sync.
        if (existsDeviceMessage(deviceMessage.getId())) {
            db.update(
                    "devicemessages",
                    deviceMessage.toContentValues(),
                    "_id = ?",
                    new String[]{deviceMessage.getId()}
            );
        } else {
            db.insert("devicemessages", null, deviceMessage.toContentValues());
        }

        if (deviceMessage.isProcessed()) {
            markFormDataToSync(deviceMessage.getUserId(), deviceMessage.getFormDataId());
        }
    }

    public List<DeviceMessage> getDeviceMessages() {
        final List<DeviceMessage> data = new ArrayList<>();

        // Every message, newest createdAt first.
        final Cursor query = getReadableDatabase().query(
                "devicemessages",
                null, null, null,
                null, null,
                "createdAt DESC"
        );

        if (query != null && query.moveToFirst()) {
            do {
                data.add(new DeviceMessage(query));
            } while (query.moveToNext());
            query.close();
        }

        return data;
    }

    public int deleteDeviceMessage(String id) {
        final SQLiteDatabase db = getWritableDatabase();
        return db.delete(
                "devicemessages",
                "_id = ?",
                new String[]{id}
        );
    }

    public int deleteDeviceMessages(JSONArray ids) {
        int removed = 0;
        for (int i = 0; i < ids.length(); i++) {
            // optString turns each element into a string. Each id is deleted in its own statement
            // with no shared transaction, and the result counts only ids that existed.
            String id = ids.optString(i);
            removed += deleteDeviceMessage(id);
        }
        return removed;
    }

    public void breakFormData(FormData formData, String exceptionMsg) {
        final SQLiteDatabase db = getWritableDatabase();

        // Moves the row: the copy into brokenformdatas and the delete from formdatas share a
        // transaction, so both commit together.
        db.beginTransaction();

        db.insert(
                "brokenformdatas",
                null,
                new BrokenFormData(formData, exceptionMsg).toContentValues()
        );
        db.delete("formdatas", "_id = ? AND user = ?", new String[]{formData.getId(), formData.getUser() + ""});

        db.setTransactionSuccessful();
        db.endTransaction();
    }


    private String createAppConfig() {
        // app_config holds the single row seeded in onCreate; its _id serves only as a key.
        return "CREATE TABLE app_config (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id TEXT NOT NULL, " +
                "firebase_token TEXT NOT NULL" +
                ");";
    }

    private String createBrokenFormDatas() {
        // Same columns as formdatas plus reason and brokenAt, so a form data can be copied over
        // whole along with the exception message.
        return "CREATE TABLE brokenformdatas (" +
                "_id TEXT NOT NULL, " +
                "reason TEXT, " +
                "brokenAt INTEGER, " +

                "user INTEGER NOT NULL, " +
                "formType INTEGER NOT NULL, " +
                "data JSON NOT NULL, " +
                "currentData JSON, " +
                "updatedAt INTEGER, " +
                "code TEXT, " +
                "primaryField TEXT, " +
                "secondaryField TEXT, " +
                "textIndex TEXT, " +

                "status INTEGER, " +
                "priority INTEGER, " +
                "planned INTEGER, " +

                "download BOOLEAN NOT NULL CHECK(download IN (0,1))," + //true si se quiere descargar el formdata
                "sync BOOLEAN NOT NULL CHECK(sync IN (0,1))," + //significa que el formulario se ha actualizado y se debe sincronizar con el servidor
                "viewed BOOLEAN NOT NULL CHECK(viewed IN (0,1))," + //se ha cargado la pantalla de mostrar formulario por lo menos una vez

                "created BOOLEAN NOT NULL CHECK(created IN (0,1))," +
                "primaryIndex TEXT, " +
                "secondaryIndex TEXT, " +

                "PRIMARY KEY (_id, user)" +
                ");";
    }

    private String createDeviceMessages() {
        // _id alone is the key. user is TEXT here, while userId and formTypeId hold numeric ids.
        return "CREATE TABLE devicemessages (" +
                "_id TEXT PRIMARY KEY, " +
                "user TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "formType TEXT NOT NULL, " +
                "formDataId TEXT NOT NULL, " +
                "code TEXT NOT NULL, " +
                "createdAt INTEGER NOT NULL, " +
                "processed BOOLEAN NOT NULL CHECK(processed IN (0,1)), " +

                "userId INTEGER, " +
                "formTypeId INTEGER" +
                ");";
    }

    private String createFormDataFormTypeIndex() {
        // Serves the formType filters in getFormDatas and getFormTypeCount.
        return "CREATE INDEX formdatas_formType_index ON " +
                "formdatas (formType);";
    }

    private String createFormDatas() {
        // The key is (_id, user), so the same _id can exist once for each local user; that is why
        // every lookup here pairs _id with user. Each BOOLEAN column accepts only 0 or 1 through
        // its CHECK constraint.
        return "CREATE TABLE formdatas (" +
                "_id TEXT NOT NULL, " +
                "user INTEGER NOT NULL, " +

                "formType INTEGER NOT NULL, " +
                "data JSON NOT NULL, " +
                "currentData JSON, " +
                "updatedAt INTEGER, " +
                "code TEXT, " +
                "primaryField TEXT, " +
                "secondaryField TEXT, " +
                "textIndex TEXT, " +

                "status INTEGER, " +
                "priority INTEGER, " +
                "planned INTEGER, " +

                "download BOOLEAN NOT NULL CHECK(download IN (0,1))," + //true si se quiere descargar el formdata
                "sync BOOLEAN NOT NULL CHECK(sync IN (0,1))," + //significa que el formulario se ha actualizado y se debe sincronizar con el servidor
                "viewed BOOLEAN NOT NULL CHECK(viewed IN (0,1))," + //se ha cargado la pantalla de mostrar formulario por lo menos una vez

                "created BOOLEAN NOT NULL CHECK(created IN (0,1))," +
                "primaryIndex TEXT, " +
                "secondaryIndex TEXT, " +

                "PRIMARY KEY (_id, user)" +
                ");";
    }

    private String createFormTypes() {
        // _id is a local autoincrement id, while hardname identifies a type within a user. The
        // schema has no uniqueness constraint on hardname and user; createOrUpdateFormTypes keeps
        // one row per pair by updating existing rows.
        return "CREATE TABLE formtypes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user INTEGER NOT NULL, " +
                "hardname TEXT NOT NULL, " +
                "name TEXT NOT NULL, " +
                "singular TEXT NOT NULL, " +
                "icon TEXT NOT NULL, " +
                "task BOOLEAN NOT NULL CHECK(task IN (0,1))," +
                "monodoc BOOLEAN NOT NULL CHECK(monodoc IN (0,1))," +
                "template BOOLEAN NOT NULL CHECK(template IN (0,1))," +
                "creation BOOLEAN NOT NULL CHECK(creation IN (0,1))," +
                "edit BOOLEAN NOT NULL CHECK(edit IN (0,1))," +
                "deletion BOOLEAN NOT NULL CHECK(deletion IN (0,1))," +
                "script TEXT NOT NULL, " +
                "fields JSON NOT NULL, " +
                "primaryField TEXT, " +
                "primaryFieldType INTEGER, " +
                "secondaryField TEXT, " +
                "secondaryFieldType INTEGER" +
                ");";
    }

    private String createGeoLocation() {
        // Location fixes with a local autoincrement id, read in batches of 200 and deleted by id.
        return "CREATE TABLE geolocations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, " +
                "accuracy REAL NOT NULL, " +
                "timestamp INTEGER NOT NULL" +
                ");";
    }

    private String createImages() {
        // Keyed by (_id, user) like formdatas; formData and fieldName may be NULL, while filePath
        // and the uploaded flag are required.
        return "CREATE TABLE images (" +
                "_id TEXT NOT NULL, " +
                "user INTEGER NOT NULL, " +
                "formData TEXT, " +
                "fieldName TEXT, " +
                "filePath TEXT NOT NULL, " +
                "updatedAt INTEGER, " +
                "uploaded BOOLEAN NOT NULL CHECK(uploaded IN (0,1)), " +
                "PRIMARY KEY (_id, user)" +
                ");";
    }


    private String createUsers() {
        // server_id, username, meta_id and auth_token are each UNIQUE, so storing a user that
        // repeats any of them makes insertOrThrow fail in the add-user methods.
        return "CREATE TABLE users (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id TEXT NOT NULL UNIQUE, " +
                "username TEXT NOT NULL UNIQUE, " +

                "app TEXT NOT NULL, " +
                "app_name TEXT NOT NULL, " +
                "meta_id TEXT NOT NULL UNIQUE, " +
                "server TEXT NOT NULL, " +
                "auth_token TEXT NOT NULL UNIQUE, " +
                "api_version INTEGER NOT NULL, " +
                "google BOOLEAN NOT NULL CHECK(google IN (0,1)), " +

                "current BOOLEAN NOT NULL CHECK(current IN (0,1)), " +
                "need_sync BOOLEAN NOT NULL CHECK(need_sync IN (0,1)), " +
                "full_sync BOOLEAN NOT NULL CHECK(full_sync IN (0,1))" +
                ");";
    }
}
