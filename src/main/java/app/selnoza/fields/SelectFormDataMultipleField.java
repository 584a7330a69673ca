/*
 * Lets the user build a list of distinct form-data ids. A button opens SelectFormDataActivity for
 * one pick. Each returned id arrives through checkResultFromActivity, is added to currentIds, and
 * currentValue is rewritten as the JSON array of that set. setData works the other way, parsing a
 * stored JSON array back into currentIds. updateView rebuilds one inflated row per id under _view,
 * with a description from SelnozaDbHelper and a remove icon that drops the id after a confirm
 * dialog; adding and removing both end with onValueChange.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selnoza.R;
import app.selnoza.activities.SelectFormDataActivity;
import app.selnoza.data.SelnozaDbHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field that holds several picked form-data ids. They are kept in currentIds, and currentValue
 * holds them as a JSON array.
 */
public class SelectFormDataMultipleField extends FormField {
    /**
     * Request code passed to startActivityForResult, so the picker's result can be matched back to
     * this field type.
     */
    public static final int FORM_FIELD_TYPE = 35;
    private static final String TAG = SelectFormDataMultipleField.class.getSimpleName();

    /**
     * Form type names sent to the picker as form_type_name; loadDefinition fills it from
     * extra.formType, which may be a single string or an array.
     */
    private List<String> formTypes = new ArrayList<>();
    /**
     * Candidate filter field names, tried in order at click time; filled by the same
     * single-string-or-array rule as formTypes.
     */
    private List<String> filterBy = new ArrayList<>();
    /**
     * Picked ids in insertion order with no duplicates; null until setData parses a non-empty
     * value or the first pick arrives.
     */
    private Set<String> currentIds;
    /**
     * Inner vertical container holding only the item rows, so updateView can clear them without
     * touching the button.
     */
    private ViewGroup _view = null;

    SelectFormDataMultipleField() {
        super();
        typeObject = TYPE_ARRAY;
    }

    @Override
    public void loadDefinition(JSONObject _definition) {
        super.loadDefinition(_definition);
        // optJSONArray gives null when formType is absent or not an array, so the string branch
        // also covers a missing key and still adds one entry.
        JSONArray formType = extra.optJSONArray("formType");

        if(formType == null) {
            String _formType = extra.optString("formType");
            formTypes.add(_formType);
        } else {
            for(int i = 0; i < formType.length(); ++i)
                formTypes.add(formType.optString(i));
        }


        JSONArray filterByExtra = extra.optJSONArray("filterBy");

        if(filterByExtra == null) {
            String _filterBy = extra.optString("filterBy");
            filterBy.add(_filterBy);
        } else {
            for(int i = 0; i < filterByExtra.length(); ++i)
                filterBy.add(filterByExtra.optString(i));
        }
    }

    @Override
    public ViewGroup getView() {
        // Views are built once; later calls only refresh visibility and return the cached tree.
        if (view != null) {
            checkVisibility();
            return view;
        }


        // Builds the base container into view, which the button and _view are then added to.
        super.getView();

        Button button = new Button(context);
        button.setText(R.string.action_set_option);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.addView(button);

        _view = new LinearLayout(context);
        ((LinearLayout)_view).setOrientation(LinearLayout.VERTICAL);
        view.addView(_view);

        // Read-only fields get no click listener and a hidden, unfocusable button, so rows can be
        // seen but not added.
        if(isEditable)
            button.setOnClickListener(getOnClick(button));
        else {
            button.setFocusable(false);
            button.setVisibility(View.GONE);
        }

        // Renders rows for any ids that setData stored before the view existed.
        updateView();

        return view;
    }

    @Override
    public void setData(String value) {
        super.setData(value);

        // Only a non-empty value replaces currentIds; with null or empty input the previous set is
        // kept.
        if(currentValue != null && !currentValue.isEmpty()) {
            // A LinkedHashSet keeps the stored order and collapses repeats, e.g. ["a1","b2","a1"]
            // gives a1, b2.
            currentIds = new LinkedHashSet<>();

            try {
                JSONArray ids = new JSONArray(currentValue);

                for (int i = 0; i < ids.length(); i++) currentIds.add(ids.getString(i));

            } catch (JSONException e) {
                // On malformed JSON, the ids parsed before the error stay in currentIds.
                Log.e(TAG, "Error parsing sfdm", e);
            }
        }
    }

    @Override
    public void checkResultFromActivity(String value) {
        // A first pick with no prior data creates the set here.
        if(currentIds == null) currentIds = new LinkedHashSet<>();

        // Adding an id that is already present leaves the set unchanged, but currentValue is still
        // rewritten and onValueChange still fires.
        currentIds.add(value);

        // Stored as a JSON array, e.g. ids a1 and b2 give ["a1","b2"].
        currentValue = new JSONArray(currentIds).toString();

        // view is null until getView has run; in that case the rows are built when getView runs.
        if(view != null) updateView();

        onValueChange();
    }

    private void updateView() {
        // Old rows are cleared first, so the list always mirrors currentIds exactly.
        if(_view != null) _view.removeAllViews();

        if(currentIds == null || currentIds.size() == 0) return;

        SelnozaDbHelper helper = SelnozaDbHelper.getInstance(context);


        for(String id : currentIds) {
            // Inflated without a parent, so layout params on the row's XML root are not applied
            // against _view.
            LinearLayout item = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.field_sfdm_item, null);

            TextView description = item.findViewById(R.id.description);

            // Each description is looked up from the local database on every rebuild.
            String _description = helper.getFormDataDescription(id);

            ImageView remove = item.findViewById(R.id.remove);

            // The id is stored as the remove icon's tag; the shared remove listener reads it back
            // to know which id to drop.
            if(isEditable) {
                remove.setOnClickListener(getOnRemoveItem());
                remove.setTag(id);
            } else {
                remove.setVisibility(View.GONE);
            }

            // An empty description shows a "--" placeholder instead of a blank row.
            if (_description.isEmpty()) {
                description.setText("--");
            } else {
                description.setText(_description);
            }

            _view.addView(item);
        }
    }

    /**
     * container supplies the context that builds the intent and starts the picker, so that context
     * must be an Activity for the cast at the end.
     */
    private View.OnClickListener getOnClick(final View container) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = container.getContext();
                Intent it = new Intent(context, SelectFormDataActivity.class);
                it.putExtra(FormField.EXTRA_FIELD_NAME, getName());
                it.putExtra("form_type_name", formTypes.toArray(new String[0]));
                // Sends the current JSON array of ids to the picker.
                it.putExtra("current", currentValue);

                // The filter extras are sent only when filter fields are configured; if every
                // filter field is empty, both are sent as null.
                if(!filterBy.isEmpty()) {
                    String _filterBy = null;
                    String filterByValue = null;

                    // First filter field that has a non-empty value; none found leaves both null
                    for(String filter : filterBy) {
                        String value = fda.scriptApi.getValue(filter);

                        if(value != null && !"".equals(value)) {
                            _filterBy = filter;
                            filterByValue = value;
                            break;
                        }
                    }

                    it.putExtra("filter_by", _filterBy);
                    it.putExtra("filter_by_value", filterByValue);
                }

                ((Activity) context).startActivityForResult(it, FORM_FIELD_TYPE);
            }
        };
    }

    /**
     * Returns a listener that every row's remove icon can use; the icon's tag identifies the id.
     */
    private View.OnClickListener getOnRemoveItem() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View removeIcon) {
                TextView msg = new TextView(context);
                msg.setPadding(20, 20, 20 ,20);
                msg.setText(context.getText(R.string.action_confirm_delete));


                new AlertDialog.Builder(context)
                        .setTitle(R.string.action_confirm_delete_title)
                        .setView(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the id found in the icon's tag, then rewrites
                                // currentValue, rebuilds the rows and notifies, in the same order
                                // as checkResultFromActivity; e.g. removing a1 from a1, b2 leaves
                                // ["b2"].
                                currentIds.remove(removeIcon.getTag());

                                currentValue = new JSONArray(currentIds).toString();

                                if(view != null) updateView();

                                onValueChange();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing to do
                    }
                }).show();
            }
        };
    }
}
