/*
 * Holds a snapshot of a form data record, plus a caller-supplied reason and the time the snapshot
 * was taken, and turns it into ContentValues for the brokenformdatas table. The constructor copies
 * every instance field of a FormData by reading its package-private fields directly, then stamps
 * brokenAt with the current time. toContentValues maps each field to the matching
 * BrokenFormDataContract column. The data and currentData JSON objects are shared with the source
 * FormData rather than copied, so a later change to either object shows in both. The remaining
 * methods are plain accessors.
 */
package app.selnoza.data;

import android.content.ContentValues;

import app.selnoza.utils.DeviceUtils;

import org.json.JSONObject;

public class BrokenFormData
{
    private static final String TAG = "BrokenFormData";

    /**
     * Same string id as the source FormData record; it becomes this row's _id value.
     */
    private String id;

    private long user;
    private long formType;

    private JSONObject data;
    private JSONObject currentData;
    private long updatedAt;

    private String code;
    private String primary;
    private String secondary;
    private String textIndex;

    private int status;
    private int priority;
    private long planned;

    private boolean download;
    private boolean sync;
    private boolean viewed;
    private boolean created;

    private String primaryIndex;
    private String secondaryIndex;

    /**
     * Caller-supplied text, stored unchanged in the reason column.
     */
    private String reason;
    /**
     * Taken from DeviceUtils.getCurrentTimestamp when the snapshot is built, apart from updatedAt,
     * which is copied from the source record.
     */
    private long brokenAt;

    /**
     * formData must be non-null. All nineteen fields are read directly, which works because both
     * classes are in the same package, so renaming a FormData field breaks this copy. The JSON
     * objects are assigned by reference, so the snapshot and the source share them.
     */
    public BrokenFormData(FormData formData, String reason)
    {
        this.id = formData.id;
        this.user = formData.user;
        this.formType = formData.formType;
        this.data = formData.data;
        this.currentData = formData.currentData;
        this.updatedAt = formData.updatedAt;
        this.code = formData.code;
        this.primary = formData.primary;
        this.secondary = formData.secondary;
        this.textIndex = formData.textIndex;
        this.status = formData.status;
        this.priority = formData.priority;
        this.planned = formData.planned;
        this.download = formData.download;
        this.sync = formData.sync;
        this.viewed = formData.viewed;
        this.created = formData.created;
        this.primaryIndex = formData.primaryIndex;
        this.secondaryIndex = formData.secondaryIndex;
        this.reason = reason;
        this.brokenAt = DeviceUtils.getCurrentTimestamp();
    }

    /**
     * Builds one row with twenty-one entries: the nineteen copied fields plus reason and brokenAt.
     * data must be non-null because toString is called on it unconditionally. A null currentData
     * is put as an explicit null, so that column is stored as NULL.
     */
    public ContentValues toContentValues()
    {

        ContentValues values = new ContentValues();

        values.put(BrokenFormDataContract.BrokenFormDataEntry._ID, this.id);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.USER, this.user);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.FORM_TYPE, this.formType);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.DATA, this.data.toString());
        values.put(BrokenFormDataContract.BrokenFormDataEntry.CURRENT_DATA, this.currentData != null ? this.currentData.toString() : null);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.UPDATED_AT, this.updatedAt);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.CODE, this.code);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.PRIMARY, this.primary);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.SECONDARY, this.secondary);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.TEXT_INDEX, this.textIndex);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.STATUS, this.status);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.PRIORITY, this.priority);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.PLANNED, this.planned);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.DOWNLOAD, this.download);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.SYNC, this.sync);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.VIEWED, this.viewed);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.CREATED, this.created);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.PRIMARY_INDEX, this.primaryIndex);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.SECONDARY_INDEX, this.secondaryIndex);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.REASON, this.reason);
        values.put(BrokenFormDataContract.BrokenFormDataEntry.BROKEN_AT, this.brokenAt);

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
     * Falls back to data when no currentData is set. For example, a snapshot of a FormData built
     * from server JSON, whose currentData is null, returns data here.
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

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public long getBrokenAt()
    {
        return brokenAt;
    }

    public void setBrokenAt(long brokenAt)
    {
        this.brokenAt = brokenAt;
    }
}
