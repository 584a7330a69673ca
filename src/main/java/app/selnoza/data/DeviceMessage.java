/*
 * Holds one message with six string fields (id, user, type, formType, formDataId, code) and maps
 * it to and from the devicemessages table. It can be built from a string map, from a JSON object,
 * or from a database cursor, and toContentValues writes the same ten columns that the cursor
 * constructor reads. The map and JSON constructors stamp createdAt with the current time and mark
 * the message unprocessed, with userId and formTypeId set to -1; callers fill those through the
 * setters. The cursor constructor restores every field as stored.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.selnoza.utils.DeviceUtils;

import java.util.Map;

import org.json.JSONObject;

public class DeviceMessage
{
    private static final String TAG = "DeviceMessage";

    private String id;
    private String user;
    private String type;
    private String formType;
    private String formDataId;
    private String code;
    /**
     * Local time when the object was built from a payload; it is never taken from the payload
     * itself.
     */
    private long createdAt;

    /**
     * Stored as 1 or 0 and read back by comparing with 1, so any other stored integer reads as
     * false.
     */
    private boolean processed;
    /**
     * userId and formTypeId are -1 until a caller sets them, since neither payload constructor
     * reads them.
     */
    private long userId;
    private long formTypeId;

    /**
     * A key missing from the map leaves the matching field null, unlike the JSON constructor.
     */
    public DeviceMessage(Map<String, String> data)
    {

        this.id = data.get("id");
        this.user = data.get("user");
        this.formDataId = data.get("formDataId");
        this.formType = data.get("formType");
        this.type = data.get("type");
        this.code = data.get("code");
        this.createdAt = DeviceUtils.getCurrentTimestamp();

        this.processed = false;
        this.userId = -1;
        this.formTypeId = -1;
    }

    /**
     * optString returns an empty string for a missing key, so absent fields become "" here rather
     * than null. For example, a payload without code gives code "", and toContentValues then
     * stores that empty string.
     */
    public DeviceMessage(JSONObject data)
    {

        this.id = data.optString("id");
        this.user = data.optString("user");
        this.formDataId = data.optString("formDataId");
        this.formType = data.optString("formType");
        this.type = data.optString("type");
        this.code = data.optString("code");
        this.createdAt = DeviceUtils.getCurrentTimestamp();
        this.processed = false;
        this.userId = -1;
        this.formTypeId = -1;
    }

    /**
     * Reads every column by name from the current row, so the cursor must already be positioned on
     * a row that includes all ten columns.
     */
    public DeviceMessage(Cursor cursor)
    {
        this.id = cursor.getString(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry._ID));
        this.user = cursor.getString(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.USER));
        this.type = cursor.getString(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.TYPE));
        this.formType = cursor.getString(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.FORM_TYPE));
        this.formDataId = cursor.getString(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.FORM_DATA_ID));
        this.code = cursor.getString(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.CODE));
        this.createdAt = cursor.getLong(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.CREATED_AT));

        this.processed = (cursor.getInt(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.PROCESSED)) == 1);
        this.userId = cursor.getLong(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.USER_ID));
        this.formTypeId = cursor.getLong(cursor.getColumnIndex(DeviceMessageContract.DeviceMessageEntry.FORM_TYPE_ID));
    }

    /**
     * Writes all ten columns. processed is converted to 1 or 0 explicitly to match the cursor
     * constructor's comparison with 1.
     */
    public ContentValues toContentValues()
    {

        ContentValues values = new ContentValues();

        values.put(DeviceMessageContract.DeviceMessageEntry._ID, this.id);
        values.put(DeviceMessageContract.DeviceMessageEntry.USER, this.user);
        values.put(DeviceMessageContract.DeviceMessageEntry.TYPE, this.type);
        values.put(DeviceMessageContract.DeviceMessageEntry.FORM_TYPE, this.formType);
        values.put(DeviceMessageContract.DeviceMessageEntry.FORM_DATA_ID, this.formDataId);
        values.put(DeviceMessageContract.DeviceMessageEntry.CODE, this.code);
        values.put(DeviceMessageContract.DeviceMessageEntry.CREATED_AT, this.createdAt);
        values.put(DeviceMessageContract.DeviceMessageEntry.PROCESSED, this.processed ? 1 : 0);
        values.put(DeviceMessageContract.DeviceMessageEntry.USER_ID, this.userId);
        values.put(DeviceMessageContract.DeviceMessageEntry.FORM_TYPE_ID, this.formTypeId);

        return values;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getFormType()
    {
        return formType;
    }

    public void setFormType(String formType)
    {
        this.formType = formType;
    }

    public String getFormDataId()
    {
        return formDataId;
    }

    public void setFormDataId(String formDataId)
    {
        this.formDataId = formDataId;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public long getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(long createdAt)
    {
        this.createdAt = createdAt;
    }

    public boolean isProcessed()
    {
        return processed;
    }

    public void setProcessed(boolean processed)
    {
        this.processed = processed;
    }

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public long getFormTypeId()
    {
        return formTypeId;
    }

    public void setFormTypeId(long formTypeId)
    {
        this.formTypeId = formTypeId;
    }
}
