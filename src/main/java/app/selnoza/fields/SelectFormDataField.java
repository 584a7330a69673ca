/*
 * Links the form to another stored form data record and keeps that record's id in currentValue.
 * loadDefinition reads from extra which form types to search, which fields to show, which fields
 * filter the search, which values to copy, and an optional preset key. getView builds a search
 * button for the empty state, a set/empty row and a view button for the linked state, and a
 * container where updateView renders the linked record. A record is chosen in
 * SelectFormDataActivity, and the result goes through checkResultFromActivity, which redraws,
 * copies values from the linked record into other fields through ScriptApi and then calls
 * onValueChange.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.selnoza.R;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.activities.SelectFormDataActivity;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.FormData;
import app.selnoza.data.FormType;
import app.selnoza.fields.internals.RenderFormData;
import app.selnoza.scripting.ScriptApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFormDataField extends FormField {
    private static final String TAG = "SelectFormDataField";

    /**
     * These are kept so updateView can switch between the empty and linked layouts.
     */
    private Button searchButton;
    private View actionPanel;
    private Button viewButton;


    public static final int FORM_FIELD_TYPE = 19;
    // A list of form types where to search.
    private List<String> formTypes = new ArrayList<String>();
    // A list of fields to display values from.
    private List<String> showFields = null;
    /**
     * Field names tried in order to filter the search; see getOnClick.
     */
    private List<String> filterBy = new ArrayList<String>();

    /**
     * Copy rules: each entry is either a field name copied to the same name, or an [origin,
     * destination] pair.
     */
    private JSONArray copy = null;

    /**
     * Key read from the config form data to preset new records; optString makes it the empty
     * string when it is absent.
     */
    private String defaultPreset = null;
    /**
     * A preset value waiting to override the first setData call.
     */
    private String defaultValue = null;

    // View is not this.view, cannot replace its container.
    private ViewGroup _view = null;


    @Override
    public void loadDefinition(JSONObject definition) {
        super.loadDefinition(definition);

        JSONArray types = extra.optJSONArray("formType");

        // Without an array the single string is used, and optString returns the empty string for a
        // missing key, so a missing key still adds one empty entry. The same holds for filterBy
        // below.
        if (types == null) {
            String only = extra.optString("formType");
            formTypes.add(only);
        } else {
            for (int i = 0; i < types.length(); i++) {
                formTypes.add(types.optString(i));
            }
        }

        JSONArray show = extra.optJSONArray("show");
        // showFields stays null without a show array, which makes updateView fall back to the
        // type's primary and secondary fields.
        if (show != null) {
            showFields = new ArrayList<String>();
            for (int i = 0; i < show.length(); i++) {
                showFields.add(show.optString(i));
            }
        }
        JSONArray filters = extra.optJSONArray("filterBy");
        if (filters == null) {
            String only = extra.optString("filterBy");
            filterBy.add(only);
        } else {
            for (int i = 0; i < filters.length(); i++) {
                filterBy.add(filters.optString(i));
            }

        }

        copy = extra.optJSONArray("copy");

        defaultPreset = extra.optString("defaultPreset");


    }

    /**
     * Get the form field type view. It's a value managed from a separated activity.
     */
    @Override
    public ViewGroup getView() {
        // The widgets are built only on the first call, and later calls just refresh visibility.
        if (this.view != null) {
            checkVisibility();
            return view;
        }
        // The base call is relied on to create this.view, which holds all the widgets below.
        super.getView();


        Button search = new Button(context);
        // search and set start the same selection activity; search serves the empty state, and set
        // sits in the row shown once a record is linked.
        searchButton = search;
        search.setText(R.string.action_set_option);
        search.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(search);

        Button set = new Button(context);
        set.setText(R.string.action_set_option);
        set.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.75f));
        Button empty = new Button(context);
        empty.setText(R.string.action_empty);
        empty.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
        LinearLayout linearLayout = new LinearLayout(context);
        // With a weight sum of 1, the weights of 0.75 and 0.25 give set three quarters of the row
        // and empty one quarter.
        linearLayout.setWeightSum(1.0f);
        linearLayout.addView(set);
        linearLayout.addView(empty);
        view.addView(linearLayout);
        actionPanel = linearLayout;

        LinearLayout layout = new LinearLayout(context);
        // updateView clears and refills only this inner container, so the buttons around it
        // survive redraws.
        _view = layout;
        layout.setOrientation(LinearLayout.VERTICAL);
        view.addView(_view);


        viewButton = new Button(context);
        viewButton.setText(context.getString(R.string.action_view));
        viewButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(viewButton);


        // The view button works on read-only forms too, while the other buttons get handlers only
        // when the form is editable.
        viewButton.setOnClickListener(getOnClickView(search));
        if (isEditable) {
            search.setOnClickListener(getOnClick(search));
            set.setOnClickListener(getOnClick(set));
            empty.setOnClickListener(getOnClickEmpty(empty));

        }
        // Sets the initial visibility and rendering from whatever value is already present.
        updateView();

        return this.view;
    }

    @Override
    public void checkResultFromActivity(String postResult) {
        super.checkResultFromActivity(postResult);
        // updateView dereferences the buttons built in getView, so it runs only once the view
        // exists.
        if (view != null) {
            updateView();
        }
        // Now fill fields.
        doCopyFields();
        // Copied fields are updated before listeners are told of the change.
        onValueChange();

    }

    @Override
    public void fill(String data) {
        super.fill(data);
        // Presets apply only to new records with a non-empty preset key. For example, with
        // defaultPreset "zone" and config data {"zone": "abc"}, both currentValue and defaultValue
        // become "abc"; an empty or missing config value changes nothing.
        if (fda.isNew() && defaultPreset != null && !defaultPreset.equals("")) {
            SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);
            FormData formData = dbHelper.getConfigFormData();
            if (formData != null) {
                String value = formData.getCurrentData().optString(defaultPreset, null);
                if (value != null && !value.equals("")) {
                    // This value is filled when the field is drawn.
                    currentValue = value;
                    // The value is kept separately because a later setData would otherwise replace
                    // the preset.
                    defaultValue = value;

                }
            }


        }
    }

    @Override
    public void setData(String data) {
        super.setData(data);
        // Only the first time, preset the field
        if (defaultValue != null && !defaultValue.equals("")) {
            // The preset replaces whatever the base setData stored, but only once, and is then
            // cleared. For example, with "abc" pending, the first setData("x") leaves "abc", and a
            // second call keeps what the base setData stored.
            currentValue = defaultValue;
            defaultValue = null;
        }
    }

    private void doCopyFields() {
        if (copy != null) {
            FormData data;
            // With no linked record every destination is set to null, which clears previously
            // copied values, for example after the link is emptied.
            if (currentValue == null || "".equals(currentValue)) {
                data = null;
            } else {
                data = SelnozaDbHelper.getInstance(context).getFormData(currentValue);
            }

            // The field must be hosted by FormDataActivity, whose scriptApi writes the other
            // fields.
            ScriptApi scriptApi = ((FormDataActivity) context).scriptApi;
            for (int i = 0; i < copy.length(); i++) {
                String origin = null;
                String destination = null;
                JSONArray reference = copy.optJSONArray(i);
                // For example, "phone" copies phone into phone, and ["name", "clientName"] copies
                // name into clientName.
                if (reference == null) {
                    origin = destination = copy.optString(i);
                } else {
                    origin = reference.optString(0);
                    destination = reference.optString(1);
                }
                scriptApi.setValue(destination, data != null ? data.getCurrentData().optString(origin) : null);
            }



        }
    }

    @Override
    public void checkResultFromActivity(Intent data) {
        Log.i(TAG, "Result from form data activity!");
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);

        if (!dbHelper.processFormDataResult(data, context)) {
            Toast.makeText(context, fda.getString(R.string.msg_fail_save), Toast.LENGTH_LONG).show();

        }
    }

    private void updateView() {
        if (_view != null) {
            _view.removeAllViews();
        }

        // Empty value: only the search button can show. With a linked record, the view button
        // always appears, and the set/empty panel on editable forms.
        if (currentValue == null || "".equals(currentValue)) {
            // With an empty link, search shows only on editable forms, and the set/empty row and
            // the view button are hidden.
            searchButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            actionPanel.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);
        } else {
            searchButton.setVisibility(isEditable ? View.GONE : View.GONE);
            actionPanel.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            viewButton.setVisibility(View.VISIBLE);
            // The linked record is looked up locally so its fields can be rendered.
            SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);
            FormData data = dbHelper.getFormData(currentValue);
            if (data == null) {
                // Form data entry not available on this device, or deleted.
                return;
            }


            // Without a show list, the type's primary and secondary fields are used and any null
            // one is skipped; for example, primary "name" with no secondary gives ["name"].
            FormType type = dbHelper.getFormType(data.getFormType());
            List<String> names = new ArrayList<String>();
            if (showFields == null) {
                String field = type.getPrimaryField();
                if (field != null) {
                    names.add(field);
                }
                field = type.getSecondaryField();
                if (field != null) {
                    names.add(field);
                }
            } else {
                // This reuses the showFields list itself rather than a copy.
                names = showFields;
            }


            RenderFormData.fromDataAndFields(data.getCurrentData(), type.getFields(), names, _view, defaultPadding());
        }
    }


    private View.OnClickListener getOnClick(final View container) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Context context = container.getContext();
                Intent intent = new Intent(context, SelectFormDataActivity.class);
                intent.putExtra(FormField.EXTRA_FIELD_NAME, getName());

                // All configured form types are sent as a string array, together with the
                // currently linked id, which may be null.
                intent.putExtra("form_type_name", formTypes.toArray(new String[]{}));
                intent.putExtra("current", currentValue);
                // Now processing filters: the first field with a value is used.
                if (!filterBy.isEmpty()) {
                    String name = null;
                    String value = null;
                    // For example, with filterBy ["client", "zone"], an empty client and zone
                    // "north", filter_by is "zone" and filter_by_value is "north"; if no field has
                    // a value, both extras are null.
                    for (String field : filterBy) {
                        String fieldValue = fda.scriptApi.getValue(field);
                        if (fieldValue != null && !"".equals(fieldValue)) {
                            name = field;
                            value = fieldValue;
                            break;
                        }
                    }
                    intent.putExtra("filter_by", name);
                    intent.putExtra("filter_by_value", value);

                }

                ((Activity) context).startActivityForResult(intent, SelectFormDataField.FORM_FIELD_TYPE);
            }
        };
    }

    /**
     * Ask for confirmation and take out the link to the selected form data.
     */
    private View.OnClickListener getOnClickEmpty(final View container) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // OK drops the link, clears the copied destinations, redraws the empty state and
                // then notifies listeners; cancel leaves everything unchanged.
                final TextView label = new TextView(context);
                label.setText(context.getString(R.string.msg_before_empty));
                label.setPadding(20, 20, 20, 20);
                label.setTextSize(20.0f);

                new AlertDialog.Builder(context).setTitle(getLabel())
                        .setView(label)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Take out the link.
                                currentValue = null;
                                doCopyFields();
                                updateView();
                                onValueChange();


                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do here.
                            }

                        })
                        .show();
            }
        };
    }

    /**
     * Allow to go to the view form-data details.
     */
    private View.OnClickListener getOnClickView(final View container) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Context context = container.getContext();

                SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);
                FormData data = dbHelper.getFormData(currentValue);
                // Nothing happens when the linked record is not stored locally.
                if (data == null) {
                    return;
                }
                FormType type = dbHelper.getFormType(data.getFormType());

                // Opens the linked record in FormDataActivity with its type's fields, script and
                // names plus both its stored and current data. It uses the same request code as
                // the selection activity.
                Intent intent = new Intent(context, FormDataActivity.class);
                intent.putExtra(FormDataActivity.EXTRA_ID, currentValue);
                intent.putExtra(FormDataActivity.EXTRA_USER_ID, data.getUser());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_FIELDS, type.getFields().toString());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_HARDNAME, type.getHardname());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_NAME, type.getSingular());
                intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_SCRIPT, type.getScript());
                intent.putExtra(FormDataActivity.EXTRA_DATA, data.getData().toString());
                intent.putExtra(FormDataActivity.EXTRA_CURRENT_DATA, data.getCurrentData().toString());

                intent.putExtra(FormField.EXTRA_FIELD_NAME, name);


                ((Activity) context).startActivityForResult(intent, SelectFormDataField.FORM_FIELD_TYPE);
            }
        };
    }
}
