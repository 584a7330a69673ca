package app.selnoza.views;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import app.selnoza.activities.FormDataActivity;
import app.selnoza.fields.FormField;
import app.selnoza.fields.LegendField;
import app.selnoza.utils.RequestFocusNotAllowedException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the fields of a form from their definitions and lays them out in the pager: one page per
 * legend field, titled with its label, and the fields before the first legend on a first page
 * titled with the form type's name. Each page is a ListView with a FormFieldAdapter. The script
 * API reaches the fields by name through this class.
 */
public class FormDataManager extends PagerAdapter {

    private static final String TAG = "FormDataManager";

    private final FormDataActivity activity;
    private final String id;
    /**
     * Every field in definition order, legends included.
     */
    private final List<FormField> fields = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<List<FormField>> pages = new ArrayList<>();
    private final List<View> pageViews = new ArrayList<>();
    /**
     * The current data given to fillForm; getCurrentData starts from it.
     */
    private JSONObject loadedData = new JSONObject();
    private CustomViewPager pager;

    /**
     * Pages are plain views, so the fragment manager is not used. Definitions whose fieldType has
     * no field class are skipped.
     */
    public FormDataManager(FragmentManager fm, JSONArray fieldDefs, Bundle extras,
                           FormDataActivity activity) {
        this.activity = activity;
        this.id = extras == null ? null : extras.getString(FormDataActivity.EXTRA_ID);

        for (int i = 0; fieldDefs != null && i < fieldDefs.length(); i++) {
            JSONObject def = fieldDefs.optJSONObject(i);
            if (def == null) {
                continue;
            }
            FormField field = FormField.createFromType(def.optInt("fieldType", -1));
            if (field == null) {
                continue;
            }
            field.setContext(activity);
            field.loadDefinition(def);
            field.setFormDataActivity(activity);
            field.setFormParentId(id);
            fields.add(field);

            if (field instanceof LegendField) {
                titles.add(field.getLabel());
                pages.add(new ArrayList<FormField>());
            } else {
                if (pages.isEmpty()) {
                    titles.add(activity.getFormTypeName());
                    pages.add(new ArrayList<FormField>());
                }
                pages.get(pages.size() - 1).add(field);
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            pageViews.add(null);
        }
    }

    /**
     * Each field gets fill with its value in data, then setData with its value in currentData:
     * null when absent, objects and arrays as JSON text.
     */
    public void fillForm(JSONObject data, JSONObject currentData) {
        if (currentData != null) {
            loadedData = currentData;
        }
        for (FormField field : fields) {
            field.fill(valueOf(data, field.getName()));
            field.setData(valueOf(currentData, field.getName()));
        }
    }

    private static String valueOf(JSONObject data, String name) {
        if (data == null || data.isNull(name)) {
            return null;
        }
        return String.valueOf(data.opt(name));
    }

    public void setPager(CustomViewPager pager, CustomPagerTabStrip tabStrip) {
        this.pager = pager;
        // Every page stays built, so its fields keep their views and scroll position.
        pager.setOffscreenPageLimit(Math.max(1, pages.size()));
    }

    /**
     * The loaded current data with each field's value written by setCurrentValueOnJSON. A field
     * whose value reads the same as the loaded one keeps the loaded value, so an untouched form
     * gives back its data unchanged; a field without a value removes its key. Keys without a field
     * are kept.
     */
    public JSONObject getCurrentData() {
        JSONObject result;
        try {
            result = new JSONObject(loadedData.toString());
        } catch (JSONException e) {
            result = new JSONObject();
        }
        for (FormField field : fields) {
            String name = field.getName();
            JSONObject value = new JSONObject();
            try {
                field.setCurrentValueOnJSON(value);
                Object current = value.opt(name);
                if (current == null) {
                    if (!result.isNull(name)) {
                        result.remove(name);
                    }
                } else if (!String.valueOf(current).equals(String.valueOf(result.opt(name)))) {
                    result.put(name, current);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Problem reading value of field " + name, e);
            }
        }
        return result;
    }

    /**
     * The first field with this name, or null.
     */
    public FormField getFieldByName(String name) {
        int i = indexOf(name);
        return i < 0 ? null : fields.get(i);
    }

    private int indexOf(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public void showAll() {
        for (FormField field : fields) {
            field.setVisible(true);
        }
    }

    public void hideField(String name) {
        FormField field = getFieldByName(name);
        if (field != null) {
            field.setVisible(false);
        }
    }

    public void showField(String name) {
        FormField field = getFieldByName(name);
        if (field != null) {
            field.setVisible(true);
        }
    }

    /**
     * Hides the named field and every field after it, in definition order.
     */
    public void hideFrom(String name) {
        hideFromTo(name, null);
    }

    /**
     * Hides from the field named from up to and including the field named to, in definition
     * order; when to is not found after it, up to the last field. An unknown from hides nothing.
     */
    public void hideFromTo(String from, String to) {
        for (int i = indexOf(from); i >= 0 && i < fields.size(); i++) {
            FormField field = fields.get(i);
            field.setVisible(false);
            if (field.getName().equals(to)) {
                break;
            }
        }
    }

    /**
     * The field's current value, or null when there is no such field.
     */
    public String getValue(String name) {
        FormField field = getFieldByName(name);
        return field == null ? null : field.getData();
    }

    /**
     * Returns false when there is no such field.
     */
    public boolean setValue(String name, String value) {
        FormField field = getFieldByName(name);
        if (field == null) {
            return false;
        }
        field.setData(value);
        return true;
    }

    public void setNavigationEnabled(boolean enabled) {
        if (pager != null) {
            pager.setNavigationEnabled(enabled);
        }
    }

    /**
     * Shows the field's page and asks the field for focus; fields that refuse it are logged.
     */
    public void requestFocus(String name) {
        FormField field = getFieldByName(name);
        if (field == null) {
            return;
        }
        for (int i = 0; pager != null && i < pages.size(); i++) {
            if (pages.get(i).contains(field)) {
                pager.setCurrentItem(i, true);
            }
        }
        try {
            field.requestFocus();
        } catch (RequestFocusNotAllowedException e) {
            Log.w(TAG, "Field " + name + " does not take focus");
        }
    }

    public void sendMessageToField(String name, String type, String message) {
        FormField field = getFieldByName(name);
        if (field != null) {
            field.sendMessage(type, message);
        }
    }

    /**
     * The record's id, the extra_id of the activity's intent.
     */
    public String getId() {
        return id;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A page's ListView is built once and added again when the pager needs it back.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pageViews.get(position);
        if (page == null) {
            ListView list = new ListView(activity);
            list.setItemsCanFocus(true);
            list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            list.setAdapter(new FormFieldAdapter(activity, pages.get(position)));
            page = list;
            pageViews.set(position, page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
