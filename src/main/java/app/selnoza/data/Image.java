/*
 * Holds one image attached to a form data field: where the file lives, when it last changed, and
 * whether it has reached the server. New local images get an id from a time-based UUID and start
 * as not uploaded. Images already known by id start as uploaded. Stored rows are rebuilt from a
 * cursor and written back with toContentValues.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.selnoza.data.ImageContract.ImageEntry;
import app.selnoza.utils.DeviceUtils;

public class Image {

    private String id;
    private long user;
    private String formData;
    private String fieldName;
    private String filePath;
    private long updatedAt;
    private boolean uploaded;

    /**
     * For a new local image: the id comes from DeviceUtils.v1UUID and updatedAt is set to the
     * current time.
     */
    public Image(long user, String formData, String fieldName, String filePath) {
        this.user = user;
        this.formData = formData;
        this.fieldName = fieldName;
        this.filePath = filePath;
        this.updatedAt = DeviceUtils.getCurrentTimestamp();
        this.uploaded = false;
        this.id = DeviceUtils.v1UUID();
    }

    /**
     * For an image that already has an id: it is marked as uploaded, and formData and fieldName
     * stay null.
     */
    public Image(String id, long user, String filePath) {
        this.id = id;
        this.user = user;
        this.filePath = filePath;
        this.updatedAt = DeviceUtils.getCurrentTimestamp();
        this.uploaded = true;
    }

    public Image(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex(ImageEntry._ID));
        this.user = cursor.getLong(cursor.getColumnIndex(ImageEntry.USER));
        this.formData = cursor.getString(cursor.getColumnIndex(ImageEntry.FORM_DATA));
        this.fieldName = cursor.getString(cursor.getColumnIndex(ImageEntry.FIELD_NAME));
        this.filePath = cursor.getString(cursor.getColumnIndex(ImageEntry.FILE_PATH));
        this.updatedAt = cursor.getLong(cursor.getColumnIndex(ImageEntry.UPDATED_AT));
        // uploaded is stored as an integer column, and only 1 reads back as true.
        this.uploaded = (cursor.getInt(cursor.getColumnIndex(ImageEntry.UPLOADED)) == 1);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ImageEntry._ID, id);
        values.put(ImageEntry.USER, user);
        values.put(ImageEntry.FORM_DATA, formData);
        values.put(ImageEntry.FIELD_NAME, fieldName);
        values.put(ImageEntry.FILE_PATH, filePath);
        values.put(ImageEntry.UPDATED_AT, updatedAt);
        // Unlike FormType's flags, this one is kept as a boolean and put as one, while the cursor
        // constructor reads it back as an int.
        values.put(ImageEntry.UPLOADED, uploaded);
        return values;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getUser() { return user; }
    public void setUser(long user) { this.user = user; }
    public String getFormData() { return formData; }
    public void setFormData(String formData) { this.formData = formData; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFilePath() { return filePath; }
    public void setFilePath (String filePath) { this.filePath = filePath; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public boolean getUploaded() { return uploaded; }
    public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }

}
