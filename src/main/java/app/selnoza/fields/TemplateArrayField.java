/*
 * Manages a list of child form entries kept in currentValue as a JSON array, each element an
 * object with "type" (the template form type name), "data" (the child form's values) and "uuid".
 * The add button and a tap on a row open FormDataActivity for that template with request code
 * FORM_FIELD_TYPE. checkResultFromActivity then appends a new entry or replaces one by UUID, and
 * the remove icon deletes an entry after confirmation. Every change rewrites currentValue, redraws
 * all rows through updateList and calls onValueChange. Row text comes from the "show" specs, and
 * "copy" names values taken from the hosting form's script API into each new entry.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.FormData;
import app.selnoza.data.FormType;
import app.selnoza.scripting.ScriptApi;
import app.selnoza.utils.DeviceUtils;
import app.selnoza.utils.FixedNumbers;
import app.selnoza.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateArrayField extends FormField {

    /**
     * Also used as the request code when the add and edit listeners start FormDataActivity.
     */
    public static final int FORM_FIELD_TYPE = 28;
    private static final String TAG = "TemplateArrayField";

    /**
     * Both flags are set from extra in loadDefinition; noAdd hides the add button, and noDelete
     * hides the remove icon on every row.
     */
    private boolean noAdd = false;
    private boolean noDelete = false;

    // Template form type
    private String formTypeName;

    // Fields to show on line (main label, etc)
    private List<String> showFields;

    // Fields whose current values are copied into new entries
    private List<String> copyFields;

    /**
     * Inner container that holds only the entry rows, so updateList can clear and redraw them
     * without removing the add button. It stays null until getView first runs.
     */
    private ViewGroup _view;

    TemplateArrayField() {
        super();
        typeObject = TYPE_ARRAY;
    }

    @Override
    public void loadDefinition(JSONObject json) {
        super.loadDefinition(json);
        formTypeName = extra.optString("formType");
        showFields = new ArrayList<>();
        copyFields = new ArrayList<>();

        // Each "show" entry is a spec read by getTextLine; without this array no specs are kept
        // and every row shows the void string.
        JSONArray showFieldsJson = extra.optJSONArray("show");

        if (showFieldsJson == null) {
            Log.e(TAG, "Missing show field in extra!");
        } else {
            for (int i = 0; i < showFieldsJson.length(); i++) {
                showFields.add(showFieldsJson.optString(i));
            }
        }

        // The same local is reused for the optional "copy" array; when it is missing, new entries
        // start with empty data.
        showFieldsJson = extra.optJSONArray("copy");
        if (showFieldsJson != null) {
            for (int i = 0; i < showFieldsJson.length(); i++) {
                copyFields.add(showFieldsJson.optString(i));
            }
        }

        noAdd = extra.optBoolean("noAdd", false);
        noDelete = extra.optBoolean("noDelete", false);
    }

    @Override
    public ViewGroup getView() {
        // A non-null view means the layout was already built, so only visibility is refreshed and
        // the rows are not redrawn here.
        if (view != null) {
            checkVisibility();
            return view;
        }

        // The parent call is relied on to create view, which the container and the button below
        // are added to.
        super.getView();

        _view = new LinearLayout(context);
        ((LinearLayout) _view).setOrientation(LinearLayout.VERTICAL);
        // Added before the add button, so the rows come first in view's child order.
        view.addView(_view);

        if (isEditable && !isDisable && !noAdd) {
            // Add one by one to arrays
            Button addButton = new Button(context);
            addButton.setText(R.string.action_add_template);
            addButton.setOnClickListener(getOnClickAddButton());
            view.addView(addButton);
        }

        // With no stored value there are no rows to draw; a later setData calls updateList once
        // _view exists.
        if (currentValue == null || "".equals(currentValue)) {
            return view;
        }

        updateList();

        return view;
    }

    @Override
    public void setData(String value) {
        // After the parent stores the value the rows are rebuilt; before getView has run,
        // updateList returns at once and the drawing waits for getView.
        super.setData(value);
        updateList();
    }

    /**
     * Linear scan that returns the index of the first entry whose "uuid" matches, skipping entries
     * with a null uuid, or -1 when none match. It throws JSONException if an element is not a JSON
     * object.
     */
    private int indexForUUID(JSONArray array, String uuid) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (!entry.isNull("uuid") && entry.getString("uuid").equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    private void updateList() {
        if (_view == null) {
            return;
        }
        // Clearing first makes each call redraw the whole list from currentValue instead of
        // appending duplicate rows.
        _view.removeAllViews();

        if (currentValue == null) {
            return;
        }

        SelnozaDbHelper helper = SelnozaDbHelper.getInstance(context);

        try {
            // A value that is not a JSON array, or an element that is not an object, is only
            // logged; rows drawn before the failure stay on screen.
            JSONArray array = new JSONArray(currentValue);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                drawLine(helper, obj);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem decoding:" + currentValue, e);
        }
    }

    @Override
    public void checkResultFromActivity(Intent data) {
        // Child form has been modified or created
        String id = data.getStringExtra(FormDataActivity.EXTRA_ID);

        // EXTRA_ID holds the entry's UUID for an edit, or "-1" for a new entry, as sent by the
        // edit and add listeners.
        if (id == null) {
            Log.e(TAG, "Void id!");
            return;
        }

        try {
            JSONArray array;

            // A null or empty value starts a fresh array, so the first added entry creates the
            // list.
            if (currentValue == null || currentValue.equals("")) {
                array = new JSONArray();
            } else {
                array = new JSONArray(currentValue);
            }

            String sData = data.getStringExtra(FormDataActivity.EXTRA_CURRENT_DATA);
            // When no data is returned, nothing is stored and the list is left as it was.
            if (sData == null) {
                return;
            }
            JSONObject obj = new JSONObject(sData);
            // Wraps the child data in the stored entry shape; the uuid is added separately in each
            // branch below.
            JSONObject refObj = new JSONObject();
            refObj.put("type", formTypeName);
            refObj.put("data", obj);

            if (!id.equals("-1")) {
                // Edit case
                int index = indexForUUID(array, id);

                // If no entry has this UUID nothing is replaced, but the code below still
                // re-serializes the array, redraws the rows and calls onValueChange.
                if (index != -1) {
                    refObj.put("uuid", id);
                    array.put(index, refObj);
                }
            } else {
                // A new entry gets a fresh random UUID and is appended at the end of the array.
                refObj.put("uuid", DeviceUtils.v4UUID());
                // New case
                array.put(refObj);
            }

            currentValue = array.toString();
            updateList();
            onValueChange();
        } catch (JSONException e) {
            Log.e(TAG, "Problem reading checks result", e);
        }
    }

    private String getTextLine(SelnozaDbHelper helper, JSONObject data) throws JSONException {
        if (data.isNull("data")) {
            return context.getString(R.string.void_str);
        }

        JSONObject value = data.getJSONObject("data");
        ArrayList<String> lines = new ArrayList<>();

        for (String f : showFields) {
            String v = null;
            String[] parts = f.split(":");

            // Only a spec with exactly one colon takes this path; a missing id, unknown form data
            // or missing sub-field leaves the spec out of the label.
            if (parts.length == 2) {
                if (value.isNull(parts[0])) {
                    continue;
                }

                FormData subData = helper.getFormData(value.getString(parts[0]));
                if (subData == null) {
                    continue;
                }

                JSONObject subDataValue = subData.getCurrentData();

                if (subDataValue != null && !subDataValue.isNull(parts[1])) {
                    v = subDataValue.getString(parts[1]);
                }
            } else if (f.startsWith("$")) {
                // replace removes every "$" in the spec, not only the leading one, before it is
                // used as the key.
                f = f.replace("$", "");
                if (!value.isNull(f)) {
                    Long v_int = FixedNumbers.getInteger(value.getString(f));
                    v = FixedNumbers.toUserFormatted(v_int);
                }
            } else if (f.startsWith("@")) {
                f = f.replace("@", "");
                if (!value.isNull(f)) {
                    v = value.getString(f);

                    // An 8-character value is formatted as a date; a value of any other length is
                    // formatted as a datetime.
                    int fieldType = v.length() == 8 ? DateField.FORM_FIELD_TYPE : DatetimeField.FORM_FIELD_TYPE;
                    v = Formatter.asIndex(fieldType, v, context);
                }
            } else {
                if (!value.isNull(f)) {
                    v = value.getString(f);
                }
            }

            if (v == null || "".equals(v)) {
                continue;
            }

            lines.add(v);
        }

        if (lines.size() > 0) {
            return TextUtils.join(" - ", lines);
        }

        return context.getString(R.string.void_str);
    }

    /**
     * Adds one inflated row to _view for an entry. Entries without a uuid are skipped, because
     * edit and remove find entries through the UUID stored in the row's view tags.
     */
    private void drawLine(SelnozaDbHelper helper, JSONObject data) throws JSONException {
        if (data.isNull("uuid")) {
            return;
        }

        String uuid = data.getString("uuid");

        String text = getTextLine(helper, data);
        if (text == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Log.e(TAG, "Not access to inflater!");
            return;
        }

        // Inflate new view
        LinearLayout list_item  = (LinearLayout) inflater
                .inflate(R.layout.field_template_array_item, null);

        TextView textView = list_item.findViewById(R.id.description);
        textView.setText(text);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(20F);
        // The edit listener reads this tag back to find the entry to open.
        textView.setTag(uuid);

        _view.addView(list_item);

        // Rows of a read-only or disabled field get no click listener, so they cannot be opened.
        if (isEditable && !isDisable) {
            textView.setOnClickListener(getOnClickEditButton());
        }

        // Configure delete button
        ImageView imageView = list_item.findViewById(R.id.remove);
        imageView.setTag(uuid);

        if (isEditable && !isDisable && !noDelete) {
            imageView.setOnClickListener(getOnClickRemoveButton());
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same
            // whether or not deletion is allowed.
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens FormDataActivity on an existing entry, passing its UUID as EXTRA_ID and its stored
     * data (or an empty object) as both the original and the current data.
     */
    private View.OnClickListener getOnClickEditButton() {
        return new View.OnClickListener() {
            public void onClick(final View v) {
                String uuid = (String) v.getTag();
                JSONObject itemValue;
                try {
                    JSONArray array = new JSONArray(currentValue);

                    // An unknown UUID gives -1, and getJSONObject(-1) then throws JSONException,
                    // which is logged and stops the launch.
                    int index = indexForUUID(array, uuid);
                    JSONObject obj = array.getJSONObject(index);
                    if (obj == null) {
                        Log.e(TAG, "Not found element " + uuid);
                        return;
                    }

                    itemValue = obj.isNull("data") ? new JSONObject() : obj.getJSONObject("data");

                } catch (JSONException e) {
                    Log.e(TAG, "Fail decoding current activities", e);
                    return;
                }

                // Create and launch activity for form definition
                SelnozaDbHelper helper =
                        SelnozaDbHelper.getInstance(context);
                // The template's form type supplies the fields, hardname, singular name and script
                // passed to the child form.
                FormType formType = helper.getFormType(formTypeName);

                // The intent is started from context cast to an Activity, so this listener
                // requires an Activity context.
                Intent intent = new Intent(context, FormDataActivity.class);
                intent.putExtra(FormDataActivity.EXTRA_ID, uuid);
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_FIELDS, formType.getFields().toString());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_HARDNAME, formType.getHardname());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_NAME, formType.getSingular());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_SCRIPT, formType.getScript());
                intent.putExtra(FormDataActivity.EXTRA_DATA, itemValue.toString());
                intent.putExtra(FormDataActivity.EXTRA_CURRENT_DATA, itemValue.toString());
                intent.putExtra(FormField.EXTRA_FIELD_NAME, name);

                ((Activity) context).startActivityForResult(intent, TemplateArrayField.FORM_FIELD_TYPE);
            }
        };
    }

    /**
     * Puts each "copy" field name into data with the value the hosting form's script API reports
     * for it. Requires context to be a FormDataActivity, because it reads that activity's
     * scriptApi field.
     */
    private void applyCopyFields(JSONObject data) throws JSONException {
        ScriptApi scriptApi = ((FormDataActivity) context).scriptApi;

        for (String f : copyFields) {
            data.put(f, scriptApi.getValue(f));
        }
    }

    private View.OnClickListener getOnClickAddButton() {
        return new View.OnClickListener() {
            public void onClick(final View v) {
                // Create and launch activity for form definition

                SelnozaDbHelper helper =
                        SelnozaDbHelper.getInstance(context);
                FormType formType = helper.getFormType(formTypeName);
                JSONObject data = new JSONObject();

                try {
                    // A copy failure is logged, and the child form still opens with whatever was
                    // copied before the failure.
                    applyCopyFields(data);
                } catch (JSONException e) {
                    Log.e(TAG, "Problem copy fields", e);
                }

                Intent intent = new Intent(context, FormDataActivity.class);
                // "-1" is the id that checkResultFromActivity treats as a new entry.
                intent.putExtra(FormDataActivity.EXTRA_ID, "-1");
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_FIELDS, formType.getFields().toString());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_HARDNAME, formType.getHardname());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_NAME, formType.getSingular());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_SCRIPT, formType.getScript());
                intent.putExtra(FormDataActivity.EXTRA_DATA, data.toString());
                intent.putExtra(FormDataActivity.EXTRA_CURRENT_DATA, data.toString());
                intent.putExtra(FormField.EXTRA_FIELD_NAME, name);

                ((Activity) context).startActivityForResult(intent, TemplateArrayField.FORM_FIELD_TYPE);
            }
        };
    }

    /**
     * Removes the entry whose UUID is tagged on the tapped view. A null or empty value, or an
     * unknown UUID, leaves everything unchanged.
     */
    private void removeLine(final View v) {
        if (currentValue == null || currentValue.equals("")) {
            return;
        }

        try {
            JSONArray actualValues = new JSONArray(currentValue);

            String id = (String) v.getTag();

            int index = indexForUUID(actualValues, id);
            if (index == -1) {
                return;
            }

            // The remaining entries are written back as new JSON text before the redraw and the
            // change notification.
            JSONArray newArray = JSONUtils.removeIndex(actualValues, index);
            currentValue = newArray.toString();

            updateList();
            onValueChange();

        } catch (JSONException e) {
            Log.e(TAG, "Problem removing line", e);
        }
    }

    /**
     * The entry is removed only after the user confirms in the dialog; cancel does nothing.
     */
    private View.OnClickListener getOnClickRemoveButton() {
        return new View.OnClickListener() {
            public void onClick(final View v) {
                TextView message = new TextView(context);
                message.setPadding(20, 20, 20, 20);
                message.setText(context.getText(R.string.action_confirm_delete));

                new AlertDialog.Builder(context)
                        .setTitle(R.string.action_confirm_delete_title)
                        .setView(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeLine(v);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelled
                            }
                        })
                        .show();
            }
        };
    }
}
