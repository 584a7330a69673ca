/*
 * Models one form data record: a JSON payload in data, an optional edited copy in currentData,
 * derived display text (code, primary, secondary, textIndex), and status, priority and planned
 * values. A record comes from one of three sources: a new local record, a server JSON record
 * resolved against a form type map by that JSON's form type key, or a row of the formdatas table.
 * toContentValues writes the same columns that the cursor constructor reads. syncIndex builds the
 * display text from data alone and stores raw referenced ids for fields of type
 * SelectFormDataField.FORM_FIELD_TYPE. postSyncIndex rebuilds the text from getCurrentData and
 * resolves those ids through the database helper into the referenced record's own labels.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.selnoza.fields.Formatter;
import app.selnoza.fields.SelectFormDataField;
import app.selnoza.utils.DeviceUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormData
{
    private static final String TAG = FormData.class.getSimpleName();

    /**
     * These fields are package-private so that BrokenFormData can copy them directly; renaming one
     * breaks that copy.
     */
    String id;

    long user;
    long formType;

    /**
     * When data cannot be parsed, it falls back to an empty JSON object instead of failing.
     */
    JSONObject data;
    /**
     * Edited copy of data. A null value means there is none, and getCurrentData then returns data
     * instead. The server JSON constructor sets it to null, while a new local record starts with
     * an empty object.
     */
    JSONObject currentData;
    long updatedAt;

    String code;
    String primary;
    String secondary;
    /**
     * Space-joined code, primary and secondary, rebuilt by both index methods.
     */
    String textIndex;

    /**
     * status, priority and planned use -1 when the key is absent from the JSON.
     */
    int status;
    int priority;
    long planned;

    boolean download;
    boolean sync;
    boolean viewed;
    boolean created;

    /**
     * For select-form-data fields, this holds the referenced record's id taken from the JSON,
     * while primary holds null or that record's labels. For other field types, the index methods
     * leave it unchanged.
     */
    String primaryIndex;
    String secondaryIndex;

    /**
     * New local record with a fresh v1 UUID and empty data and currentData. sync, viewed and
     * created are true and download is false. Status, priority and planned of -1 mean unset, and
     * code stays null.
     */
    public FormData(long user, long formTypeId)
    {
        this.id = DeviceUtils.v1UUID();
        this.user = user;
        this.formType = formTypeId;
        this.data = new JSONObject();
        this.currentData = new JSONObject();
        this.updatedAt = DeviceUtils.getCurrentTimestamp();
        this.status = -1;
        this.priority = -1;
        this.planned = -1;

        this.download = false;
        this.sync = true;
        this.viewed = true;
        this.created = true;
    }

    /**
     * formTypeMap must contain formDataJson's form type key, because the type's id and task flag
     * are read without a null check. Unparseable data becomes an empty object, so code falls back
     * to "" and status, priority and planned fall back to -1. viewed starts false for task form
     * types. syncIndex runs last because it reads data and code.
     */
    public FormData(FormDataJson formDataJson, long user, Map<String, FormType> formTypeMap, Context ctx)
    {
        this.id = formDataJson.getId();
        this.user = user;
        FormType ft = formTypeMap.get(formDataJson.getFormType());
        this.formType = ft.getId();
        try
        {
            this.data = new JSONObject(formDataJson.getData());
        }
        catch (JSONException e)
        {
            this.data = new JSONObject();
        }
        // There is no edited copy yet, so getCurrentData returns data.
        this.currentData = null;
        this.updatedAt = formDataJson.getUpdatedAt();
        this.code = this.data.optString("code", "");
        this.status = this.data.optInt("status", -1);
        this.priority = this.data.optInt("priority", -1);
        this.planned = this.data.optLong("planned", -1);

        this.download = false;
        this.sync = false;
        this.viewed = !ft.isTask();
        this.created = false;

        this.syncIndex(ft, ctx);
    }

    /**
     * Reads the current row of a formdatas query, so the cursor must be positioned on a row that
     * contains every column used here. Flags stored as integers are true only when they equal 1.
     */
    public FormData(Cursor cursor)
    {
        this.id = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry._ID));
        this.user = cursor.getLong(cursor.getColumnIndex(FormDataContract.FormDataEntry.USER));
        this.formType = cursor.getLong(cursor.getColumnIndex(FormDataContract.FormDataEntry.FORM_TYPE));
        this.updatedAt = cursor.getLong(cursor.getColumnIndex(FormDataContract.FormDataEntry.UPDATED_AT));
        this.code = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.CODE));
        this.primary = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.PRIMARY));
        this.secondary = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.SECONDARY));
        this.textIndex = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.TEXT_INDEX));
        this.status = cursor.getInt(cursor.getColumnIndex(FormDataContract.FormDataEntry.STATUS));
        this.priority = cursor.getInt(cursor.getColumnIndex(FormDataContract.FormDataEntry.PRIORITY));
        this.planned = cursor.getLong(cursor.getColumnIndex(FormDataContract.FormDataEntry.PLANNED));
        this.download = (cursor.getInt(cursor.getColumnIndex(FormDataContract.FormDataEntry.DOWNLOAD)) == 1);
        this.sync = (cursor.getInt(cursor.getColumnIndex(FormDataContract.FormDataEntry.SYNC)) == 1);
        this.viewed = (cursor.getInt(cursor.getColumnIndex(FormDataContract.FormDataEntry.VIEWED)) == 1);
        this.created = (cursor.getInt(cursor.getColumnIndex(FormDataContract.FormDataEntry.CREATED)) == 1);
        this.primaryIndex = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.PRIMARY_INDEX));
        this.secondaryIndex = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.SECONDARY_INDEX));

        try
        {
            this.data = new JSONObject(cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.DATA)));
        }
        catch (JSONException e)
        {
            this.data = new JSONObject();
        }

        // A NULL column keeps currentData null, so getCurrentData falls back to data. Text that
        // fails to parse becomes an empty object instead, and getCurrentData then returns that
        // empty object rather than data.
        try
        {
            String currentData = cursor.getString(cursor.getColumnIndex(FormDataContract.FormDataEntry.CURRENT_DATA));
            this.currentData = currentData != null ? new JSONObject(currentData) : null;
        }
        catch (JSONException e)
        {
            this.currentData = new JSONObject();
        }
    }

    /**
     * data must be non-null because toString is called on it. A null currentData is written as
     * NULL, which the cursor constructor turns back into null.
     */
    public ContentValues toContentValues()
    {

        ContentValues values = new ContentValues();

        values.put(FormDataContract.FormDataEntry._ID, this.id);
        values.put(FormDataContract.FormDataEntry.USER, this.user);
        values.put(FormDataContract.FormDataEntry.FORM_TYPE, this.formType);
        values.put(FormDataContract.FormDataEntry.DATA, this.data.toString());
        values.put(FormDataContract.FormDataEntry.CURRENT_DATA, this.currentData != null ? this.currentData.toString() : null);
        values.put(FormDataContract.FormDataEntry.UPDATED_AT, this.updatedAt);
        values.put(FormDataContract.FormDataEntry.CODE, this.code);
        values.put(FormDataContract.FormDataEntry.PRIMARY, this.primary);
        values.put(FormDataContract.FormDataEntry.SECONDARY, this.secondary);
        values.put(FormDataContract.FormDataEntry.TEXT_INDEX, this.textIndex);
        values.put(FormDataContract.FormDataEntry.STATUS, this.status);
        values.put(FormDataContract.FormDataEntry.PRIORITY, this.priority);
        values.put(FormDataContract.FormDataEntry.PLANNED, this.planned);
        values.put(FormDataContract.FormDataEntry.DOWNLOAD, this.download);
        values.put(FormDataContract.FormDataEntry.SYNC, this.sync);
        values.put(FormDataContract.FormDataEntry.VIEWED, this.viewed);
        values.put(FormDataContract.FormDataEntry.CREATED, this.created);
        values.put(FormDataContract.FormDataEntry.PRIMARY_INDEX, this.primaryIndex);
        values.put(FormDataContract.FormDataEntry.SECONDARY_INDEX, this.secondaryIndex);

        return values;
    }

    /**
     * Fills primary, secondary and textIndex from data only, ignoring currentData and looking up
     * no referenced record. A select-form-data field copies its raw id into primaryIndex or
     * secondaryIndex and sets the label to null. A field that is missing or JSON null gets "--",
     * and any other field is formatted by Formatter.asIndex for its type. status, priority and
     * planned are left unchanged.
     */
    public void syncIndex(FormType ft, Context ctx)
    {
        // field type 19 holds the id of another form data
        if (ft.getPrimaryFieldType() == SelectFormDataField.FORM_FIELD_TYPE)
        {
            this.primaryIndex = data.optString(ft.getPrimaryField());
            this.primary = null;
        }
        else if (!data.isNull(ft.getPrimaryField()))
        {
            this.primary = Formatter.asIndex(ft.getPrimaryFieldType(), data.optString(ft.getPrimaryField()), ctx);
        }
        else
            this.primary = "--";

        if (ft.getSecondaryFieldType() == SelectFormDataField.FORM_FIELD_TYPE)
        {
            this.secondaryIndex = data.optString(ft.getSecondaryField());
            this.secondary = null;
        }
        else if (!data.isNull(ft.getSecondaryField()))
        {
            this.secondary = Formatter.asIndex(ft.getSecondaryFieldType(), data.optString(ft.getSecondaryField()), ctx);
        }
        else
            this.secondary = "--";

        // Java concatenation prints null as "null". For example, with code "A1", a
        // select-form-data primary and a missing secondary, the result is "A1 null --".
        this.textIndex = code + " " + primary + " " + secondary;
    }

    /**
     * Rebuilds status, priority, planned and the labels from getCurrentData, so local edits take
     * precedence over received data. If this record's form type id is not in formTypeMap, it only
     * logs a warning and returns, leaving every field unchanged. code is not recomputed, so
     * textIndex uses the stored code.
     */
    public void postSyncIndex(Map<Long, FormType> formTypeMap, SelnozaDbHelper dbHelper, Context ctx)
    {

        FormType ft = formTypeMap.get(this.formType);
        if (ft == null)
        {
            Log.w(TAG, "NULL FormType");
            return;
        }

        JSONObject current = this.getCurrentData();

        // A missing key resets these to -1, so a value removed from the current JSON clears the
        // stored one.
        this.status = current.optInt("status", -1);
        this.priority = current.optInt("priority", -1);
        this.planned = current.optLong("planned", -1);

        // field type 19 holds the id of another form data, whose fields are used for the index
        if (ft.getPrimaryFieldType() == SelectFormDataField.FORM_FIELD_TYPE)
        {

            this.primaryIndex = current.optString(ft.getPrimaryField());
            // The referenced record is loaded for the same user. If it is not found, primary
            // becomes null, which textIndex shows as "null". If it is found but its form type is
            // unknown, primary stays an empty string.
            FormData fd = dbHelper.getFormData(this.primaryIndex, this.user);
            if (fd == null)
                this.primary = null;
            else
            {
                this.primary = "";
                FormType pft = formTypeMap.get(fd.getFormType());
                if (pft == null)
                {
                    Log.w(TAG, "NULL FormType primary");
                }
                else
                {
                    // Uses the referenced record's edited copy when it has one, and formats its
                    // fields by that record's form type.
                    JSONObject d = fd.getCurrentData();
                    if (!d.isNull(pft.getPrimaryField()))
                    {
                        this.primary = Formatter.asIndex(pft.getPrimaryFieldType(), d.optString(pft.getPrimaryField()), ctx);
                    }
                    if (!d.isNull(pft.getSecondaryField()))
                    {
                        // The separator is added only when a primary part was written. For
                        // example, primary "Acme" and secondary "Oslo" give "Acme - Oslo", but a
                        // JSON-null primary with secondary "Oslo" gives just "Oslo".
                        if (!this.primary.isEmpty())
                            this.primary += " - ";
                        this.primary += Formatter.asIndex(pft.getSecondaryFieldType(), d.optString(pft.getSecondaryField()), ctx);
                    }
                }
            }
        }
        else if (!current.isNull(ft.getPrimaryField()))
        {
            this.primary = Formatter.asIndex(ft.getPrimaryFieldType(), current.optString(ft.getPrimaryField()), ctx);
        }
        else
            this.primary = "--";

        if (ft.getSecondaryFieldType() == SelectFormDataField.FORM_FIELD_TYPE)
        {

            this.secondaryIndex = current.optString(ft.getSecondaryField());
            // Same steps as for the primary field, applied to the secondary field and writing
            // secondary and secondaryIndex.
            FormData fd = dbHelper.getFormData(this.secondaryIndex, this.user);
            if (fd == null)
                this.secondary = null;
            else
            {
                this.secondary = "";
                FormType pft = formTypeMap.get(fd.getFormType());
                if (pft == null)
                {
                    Log.w(TAG, "NULL FormType secondary");
                }
                else
                {
                    JSONObject d = fd.getCurrentData();
                    if (!d.isNull(pft.getPrimaryField()))
                    {
                        this.secondary = Formatter.asIndex(pft.getPrimaryFieldType(), d.optString(pft.getPrimaryField()), ctx);
                    }
                    if (!d.isNull(pft.getSecondaryField()))
                    {
                        if (!this.secondary.isEmpty())
                            this.secondary += " - ";
                        this.secondary += Formatter.asIndex(pft.getSecondaryFieldType(), d.optString(pft.getSecondaryField()), ctx);
                    }
                }
            }
        }
        else if (!current.isNull(ft.getSecondaryField()))
        {
            this.secondary = Formatter.asIndex(ft.getSecondaryFieldType(), current.optString(ft.getSecondaryField()), ctx);
        }
        else
            this.secondary = "--";

        // Same concatenation as in syncIndex, so a null part appears as "null" in the text.
        this.textIndex = this.code + " " + this.primary + " " + this.secondary;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public long getUser()
    {
        return user;
    }

    public void setUser(long user)
    {
        this.user = user;
    }

    public long getFormType()
    {
        return formType;
    }

    public void setFormType(long formType)
    {
        this.formType = formType;
    }

    public JSONObject getData()
    {
        return data;
    }

    public void setData(JSONObject data)
    {
        this.data = data;
    }

    /**
     * Returns the live object rather than a copy, so changes to the result modify this record's
     * currentData, or data when there is no edited copy.
     */
    public JSONObject getCurrentData()
    {
        return currentData != null ? this.currentData : this.data;
    }

    public void setCurrentData(JSONObject currentData)
    {
        this.currentData = currentData;
    }

    public long getUpdatedAt()
    {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt)
    {
        this.updatedAt = updatedAt;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getPrimary()
    {
        return primary;
    }

    public void setPrimary(String primary)
    {
        this.primary = primary;
    }

    public String getSecondary()
    {
        return secondary;
    }

    public void setSecondary(String secondary)
    {
        this.secondary = secondary;
    }

    public String getTextIndex()
    {
        return textIndex;
    }

    public void setTextIndex(String textIndex)
    {
        this.textIndex = textIndex;
    }

    public boolean isDownload()
    {
        return download;
    }

    public void setDownload(boolean download)
    {
        this.download = download;
    }

    public boolean isSync()
    {
        return sync;
    }

    public void setSync(boolean sync)
    {
        this.sync = sync;
    }

    public boolean isViewed()
    {
        return viewed;
    }

    public void setViewed(boolean viewed)
    {
        this.viewed = viewed;
    }

    public boolean isCreated()
    {
        return created;
    }

    public void setCreated(boolean created)
    {
        this.created = created;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public long getPlanned()
    {
        return planned;
    }

    public void setPlanned(long planned)
    {
        this.planned = planned;
    }

    public String getPrimaryIndex()
    {
        return primaryIndex;
    }

    public void setPrimaryIndex(String primaryIndex)
    {
        this.primaryIndex = primaryIndex;
    }

    public String getSecondaryIndex()
    {
        return secondaryIndex;
    }

    public void setSecondaryIndex(String secondaryIndex)
    {
        this.secondaryIndex = secondaryIndex;
    }
}
