/*
 * Holds one form type, the definition that list rows are drawn from: its names, icon key,
 * permission flags, script and the JSON array of field definitions. It is built either from server
 * JSON or from a database cursor. From JSON, the primary and secondary display fields are found by
 * scanning the field list; from a cursor, they are read from stored columns. toContentValues
 * writes the same columns back, so a type built from JSON can be stored and later rebuilt from a
 * cursor. The yes/no flags are kept as 0/1 ints to match the stored columns.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.selnoza.R;
import app.selnoza.data.FormTypeContract.FormTypeEntry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormType {

    // FIELDS
    private long id;
    private long user;
    private String hardname;
    private String name;
    private String singular;
    private String icon;
    /**
     * task through delete are 0/1 flags that mirror the stored integer columns. The is/set
     * accessors convert to and from boolean, and only exactly 1 reads as true.
     */
    private int task;
    private int monodoc;
    private int template;
    private int create;
    private int edit;
    private int delete;
    private String script;
    /**
     * Field definitions. The adapters read each entry's name and its extra object, which holds
     * colors and options, plus ids for the status field.
     */
    private JSONArray fields;
    /**
     * Name of the field shown as a row's main text, with its fieldType; secondaryField and its
     * type do the same for the second line. Either stays null when no field is flagged for it.
     */
    private String primaryField;
    private int primaryFieldType;
    private String secondaryField;
    private int secondaryFieldType;

    // ICON MAP
    private static Map<String, Integer> iconMap;

    static {
        // Maps icon keys to drawables; getIconResource falls back to a folder icon for any key not
        // listed here.
        iconMap = new HashMap<>();
        iconMap.put("clipboard", R.drawable.ic_menu_clipboard);
        iconMap.put("institution", R.drawable.ic_menu_institution);
        iconMap.put("shopping-cart", R.drawable.ic_menu_shopping_cart);
        iconMap.put("users", R.drawable.ic_menu_users);
        iconMap.put("bug", R.drawable.ic_menu_bug);
    }

    // CTOR JSONOBJECT
    public FormType(JSONObject json, long user) {
        // Reads JSON keys with the same names as the table columns, except creation and delete,
        // which are read under those literal keys; the column constant for delete is deletion. id
        // is not set here and stays 0 until setId.
        this.user = user;
        this.hardname = json.optString(FormTypeEntry.HARDNAME);
        this.name = json.optString(FormTypeEntry.NAME);
        this.singular = json.optString(FormTypeEntry.SINGULAR);
        this.icon = json.optString(FormTypeEntry.ICON);
        this.task = (json.optBoolean(FormTypeEntry.TASK, false) ? 1 : 0);
        this.monodoc = (json.optBoolean(FormTypeEntry.MONODOC, false) ? 1 : 0);
        this.template = (json.optBoolean(FormTypeEntry.TEMPLATE, false) ? 1 : 0);
        this.create = (json.optBoolean("creation", false) ? 1 : 0);
        this.edit = (json.optBoolean(FormTypeEntry.EDIT, false) ? 1 : 0);
        this.delete = (json.optBoolean("delete", false) ? 1 : 0);
        this.script = json.optString(FormTypeEntry.SCRIPT);
        this.fields = json.optJSONArray(FormTypeEntry.FIELDS);
        // Only the first field flagged primary and the first flagged secondary are taken, because
        // each is set only while still null, and one field may be both. Example: fields flagged
        // primary, primary, secondary give primaryField from index 0 and secondaryField from index
        // 2.
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (primaryField == null && field.optBoolean("primary", false)) {
                primaryField = field.optString("name");
                primaryFieldType = field.optInt("fieldType");
            }
            if (secondaryField == null && field.optBoolean("secondary", false)) {
                secondaryField = field.optString("name");
                secondaryFieldType = field.optInt("fieldType");
            }
        }
    }

    // CTOR CURSOR
    public FormType(Cursor cursor) {
        // Expects a cursor positioned on a row that has every formtypes column, including _ID,
        // since getColumnIndex returns -1 for a missing column.
        this.id = cursor.getLong(cursor.getColumnIndex(FormTypeEntry._ID));
        this.user = cursor.getLong(cursor.getColumnIndex(FormTypeEntry.USER));
        this.hardname = cursor.getString(cursor.getColumnIndex(FormTypeEntry.HARDNAME));
        this.name = cursor.getString(cursor.getColumnIndex(FormTypeEntry.NAME));
        this.singular = cursor.getString(cursor.getColumnIndex(FormTypeEntry.SINGULAR));
        this.icon = cursor.getString(cursor.getColumnIndex(FormTypeEntry.ICON));
        this.task = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.TASK));
        this.monodoc = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.MONODOC));
        this.template = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.TEMPLATE));
        this.create = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.CREATION));
        this.edit = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.EDIT));
        this.delete = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.DELETE));
        this.script = cursor.getString(cursor.getColumnIndex(FormTypeEntry.SCRIPT));
        try {
            // fields is stored as JSON text. Text that throws JSONException yields an empty array,
            // so the adapters then find no priority or status field and show no badges.
            this.fields = new JSONArray(cursor.getString(cursor.getColumnIndex(FormTypeEntry.FIELDS)));
        }
        catch (JSONException e) {
            this.fields = new JSONArray();
        }
        this.primaryField = cursor.getString(cursor.getColumnIndex(FormTypeEntry.PRIMARY));
        this.primaryFieldType = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.PRIMARY_TYPE));
        this.secondaryField = cursor.getString(cursor.getColumnIndex(FormTypeEntry.SECONDARY));
        this.secondaryFieldType = cursor.getInt(cursor.getColumnIndex(FormTypeEntry.SECONDARY_TYPE));
    }

    // OTHER METHODS
    public ContentValues toContentValues() {
        // Writes every column except _ID, with fields serialised back to JSON text for the cursor
        // constructor to parse again.
        ContentValues cv = new ContentValues();
        cv.put(FormTypeEntry.USER, user);
        cv.put(FormTypeEntry.HARDNAME, hardname);
        cv.put(FormTypeEntry.NAME, name);
        cv.put(FormTypeEntry.SINGULAR, singular);
        cv.put(FormTypeEntry.ICON, icon);
        cv.put(FormTypeEntry.TASK, task);
        cv.put(FormTypeEntry.MONODOC, monodoc);
        cv.put(FormTypeEntry.TEMPLATE, template);
        cv.put(FormTypeEntry.CREATION, create);
        cv.put(FormTypeEntry.EDIT, edit);
        cv.put(FormTypeEntry.DELETE, delete);
        cv.put(FormTypeEntry.SCRIPT, script);
        cv.put(FormTypeEntry.FIELDS, fields.toString());
        cv.put(FormTypeEntry.PRIMARY, primaryField);
        cv.put(FormTypeEntry.PRIMARY_TYPE, primaryFieldType);
        cv.put(FormTypeEntry.SECONDARY, secondaryField);
        cv.put(FormTypeEntry.SECONDARY_TYPE, secondaryFieldType);
        return cv;
    }

    /**
     * A null or unlisted icon key gives the folder drawable; for example, users maps to
     * ic_menu_users and star maps to ic_menu_folder.
     */
    public int getIconResource() {
        Integer iconResource = iconMap.get(getIcon());
        if (iconResource == null) {
            return R.drawable.ic_menu_folder;
        }
        else {
            return iconResource;
        }
    }

    // GETTERS & SETTERS
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getUser() { return user; }
    public void setUser(long user) { this.user = user; }
    public String getHardname() { return hardname; }
    public void setHardname(String hardname) { this.hardname = hardname; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSingular() { return singular; }
    public void setSingular(String singular) { this.singular = singular; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean isTask() { return (task == 1); }
    public void setTask(boolean task) { this.task = (task ? 1 : 0); }
    public boolean isMonodoc() { return (monodoc == 1); }
    public void setMonodoc(boolean monodoc) { this.monodoc = (monodoc ? 1 : 0); }
    public boolean isTemplate() { return (template == 1); }
    public void setTemplate(boolean template) { this.template = (template ? 1 : 0); }
    public boolean isCreate() { return (create == 1); }
    public void setCreate(boolean create) { this.create = (create ? 1 : 0); }
    public boolean isEdit() { return (edit == 1); }
    public void setEdit(boolean edit) { this.edit = (edit ? 1 : 0); }
    public boolean isDelete() { return (delete == 1); }
    public void setDelete(boolean delete) { this.delete = (delete ? 1 : 0); }
    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }
    public JSONArray getFields() { return fields; }
    public void setFields(JSONArray fields) { this.fields = fields; }
    public String getPrimaryField() { return primaryField; }
    public void setPrimaryField(String primaryField) { this.primaryField = primaryField; }
    public int getPrimaryFieldType() { return primaryFieldType; }
    public void setPrimaryFieldType(int primaryFieldType) { this.primaryFieldType = primaryFieldType; }
    public String getSecondaryField() { return secondaryField; }
    public void setSecondaryField(String secondaryField) { this.secondaryField = secondaryField; }
    public int getSecondaryFieldType() { return secondaryFieldType; }
    public void setSecondaryFieldType(int secondaryFieldType) { this.secondaryFieldType = secondaryFieldType; }

}
