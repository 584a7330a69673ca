/*
 * Lets the user pick one entry from a list stored inside another form-data record and shows that
 * entry's data. The extra path "target:field" names two things: a field of this form whose value
 * is a form-data id, and the array inside that record to choose from. Clicking the button sends
 * that array and the listShow columns to SelectTemplateInFieldActivity. updateView matches
 * currentValue against each entry's uuid and uses the entry's type to pick the FormType that
 * RenderFormData draws it with, limited to showFields.
 */
package app.selnoza.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.selnoza.R;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.activities.SelectTemplateInFieldActivity;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.FormData;
import app.selnoza.data.FormType;
import app.selnoza.fields.internals.RenderFormData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectTemplateInField extends FormField {
    private static final String TAG = SelectTemplateInField.class.getSimpleName();

    /**
     * Request code for startActivityForResult, used to route the picker's result back.
     */
    public static final int FORM_FIELD_TYPE = 30;

    /**
     * Name of the form field that holds the id of the record to read; set only when path has
     * exactly two parts.
     */
    private String target;
    /**
     * Key of the JSON array of entries inside that record's current data.
     */
    private String field;

    /**
     * Column definitions sent as list_show; without them the picker is never opened.
     */
    private JSONArray listShowFields;
    /**
     * Optional names of data fields to render; left null when extra has no show array.
     */
    private List<String> showFields;

    private ViewGroup _view;

    @Override
    public void loadDefinition(JSONObject _definition) {
        super.loadDefinition(_definition);

        String path = extra.optString("path", "");
        // e.g. "parent:templates" gives target parent and field templates, while "a:b:c" or a
        // missing path fails the length check.
        String[] sPath = path.split(":");

        if(sPath.length != 2) {
            Log.w(TAG, "Invalid path format: '"+path+"'");
            // Returning here leaves target, field, listShowFields and showFields all null.
            return;
        }

        target = sPath[0];
        field = sPath[1];

        listShowFields = extra.optJSONArray("listShow");
        if(listShowFields == null) {
            Log.e(TAG, "Missing listShow field in extra!");
            return;
        }

        JSONArray sFields = extra.optJSONArray("show");

        if(sFields == null) return;

        showFields = new ArrayList<>();

        for(int i = 0; i < sFields.length(); i++) showFields.add(sFields.optString(i));
    }

    @Override
    public ViewGroup getView() {
        if (view != null) {
            checkVisibility();
            return view;
        }


        super.getView();

        Button button = new Button(context);
        button.setText(context.getString(R.string.action_set_option));
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.addView(button);

        if(isEditable)
            button.setOnClickListener(getOnClick(button));
        else {
            button.setFocusable(false);
            button.setVisibility(View.GONE);
        }

        _view = new LinearLayout(context);
        ((LinearLayout)_view).setOrientation(LinearLayout.VERTICAL);
        view.addView(_view);


        updateView();

        return view;
    }

    @Override
    public void checkResultFromActivity(String value) {
        // The base handling runs first, then the redraw and the change notification.
        super.checkResultFromActivity(value);

        if(view != null) updateView();

        onValueChange();
    }

    private void updateView() {
        if(_view != null) _view.removeAllViews();

        // Each step below returns quietly with _view left empty when its lookup gives nothing: no
        // value, no target id, no record, no array, no matching uuid, no type or no FormType.
        if(currentValue == null || "".equals(currentValue))  return;

        // The cast requires this field to be hosted in a FormDataActivity, whose scriptApi reads
        // the target field's value.
        FormDataActivity fd = ((FormDataActivity) context);

        String vTarget = fd.scriptApi.getValue(target);

        if(vTarget == null || "".equals(vTarget)) return;

        SelnozaDbHelper helper = SelnozaDbHelper.getInstance(context);

        FormData formData = helper.getFormData(vTarget);

        if(formData == null) return;

        JSONArray array = formData.getCurrentData().optJSONArray(field);

        if(array == null) return;

        JSONObject currentObject = null;

        // Linear search for the entry whose uuid equals currentValue; the first match wins.
        for(int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);

            if(currentValue.equals(obj.optString("uuid"))) {
                currentObject = obj;
                break;
            }
        }

        if(currentObject == null) return;

        // Each entry names its own form type, so entries in one array can render with different
        // field definitions.
        String type = currentObject.optString("type");

        if(type.isEmpty()) return;

        FormType formType = helper.getFormType(type);

        if(formType == null) return;

        JSONArray fields = formType.getFields();

        RenderFormData.fromDataAndFields(currentObject.optJSONObject("data"), fields, showFields, _view, defaultPadding());

    }


    /**
     * Lookup used by the click handler: the array named by field in the target record, or null
     * when the record or the array is missing.
     */
    private JSONArray getTemplateList(String vTarget) {
        SelnozaDbHelper helper = SelnozaDbHelper.getInstance(context);

        FormData formData = helper.getFormData(vTarget);

        if(formData == null) return null;

        return formData.getCurrentData().optJSONArray(field);
    }

    private View.OnClickListener getOnClick(final View container) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = container.getContext();
                Intent it = new Intent(context, SelectTemplateInFieldActivity.class);
                it.putExtra(FormField.EXTRA_FIELD_NAME, getName());
                it.putExtra("current", currentValue);

                FormDataActivity fd = ((FormDataActivity) context);

                // The target is read at click time, so the offered list follows the target field's
                // current value.
                String vTarget = fd.scriptApi.getValue(target);

                JSONArray templateList = getTemplateList(vTarget);

                // With no list to choose from, or no listShow to show it by, the click does
                // nothing.
                if(templateList == null || listShowFields == null) return;

                // The list and its columns travel as JSON strings in the intent extras.
                it.putExtra("search_list", templateList.toString());
                it.putExtra("list_show", listShowFields.toString());

                ((Activity) context).startActivityForResult(it, FORM_FIELD_TYPE);
            }
        };
    }
}
