/*
 * Gives a caller a flat, mostly string-based set of operations over the open form and the local
 * database. Field visibility, values, focus, messages and navigation locking go straight to the
 * FormDataManager. Tab switching goes through the activity's ViewPager. Record, config, user and
 * device lookups go through the SelnozaDbHelper singleton, and records come back as JSON strings.
 * The rest are helpers for logging, toasts, number, currency and date formatting, and UUID
 * generation. The activity and manager are fixed at construction and shared by every call.
 */
package app.selnoza.scripting;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.selnoza.R;
import app.selnoza.activities.FormDataActivity;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.FormData;
import app.selnoza.data.FormType;
import app.selnoza.utils.DeviceUtils;
import app.selnoza.utils.FixedNumbers;
import app.selnoza.views.FormDataManager;

import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScriptApi {

    private static final String TAG = "ScriptApi";

    /**
     * Target of every field-level call: visibility, values, focus, field messages, navigation
     * locking and the record id.
     */
    private FormDataManager fdm;
    private FormDataActivity activity;
    /**
     * Application context taken from the activity in the constructor; used for the database
     * helper, toasts and date formats.
     */
    private Context context;

    public ScriptApi(FormDataActivity activity, FormDataManager fdm) {
        this.activity = activity;
        this.fdm = fdm;
        this.context = activity.getApplicationContext();
    }

    public void showAll() {
        fdm.showAll();
    }

    public void hide(String id) {
        fdm.hideField(id);
    }

    public void show(String id) {
        fdm.showField(id);
    }

    public void hideFrom(String name) {
        fdm.hideFrom(name);
    }

    public void hideFromTo(String from, String to) {
        fdm.hideFromTo(from, to);
    }

    public String getValue(String id){
        return fdm.getValue(id);
    }

    public boolean setValue(String id, String value){
        return fdm.setValue(id, value);
    }

    public String getFormTypeName() {
        return activity.getFormTypeName();
    }

    public String getFormTypeHardname() {
        return activity.getFormTypeHardname();
    }

    public void blockNavigation() {
        fdm.setNavigationEnabled(false);
    }

    public void enableNavigation() {
        fdm.setNavigationEnabled(true);
    }

    /**
     * Finds the pager in the activity's layout on every call. It returns false when the layout has
     * no pager or the index is negative; otherwise it scrolls with animation and returns true.
     */
    public boolean goToTab(int index) {
        ViewPager pager = activity.findViewById(R.id.pager);

        if (pager != null && index >= 0) {
            pager.setCurrentItem(index, true);
            return true;
        }

        return false;
    }

    public void requestFocus(String name) {
        fdm.requestFocus(name);
    }

    /**
     * Returns null when the id matches no record. Otherwise it returns a JSON string with keys id,
     * formType (the hardname of the record's type, not its id) and data (the record's current
     * data).
     */
    public String getFormData(String formDataId) {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);

        FormData formData = dbHelper.getFormData(formDataId);

        if (formData == null) {
            Log.i(TAG, "NOT FOUND: " + formDataId);
            return null;
        }

        FormType formType = dbHelper.getFormType(formData.getFormType());

        JSONObject json = new JSONObject();
        try {
            json.put("id", formData.getId());
            json.put("formType", formType.getHardname());
            json.put("data", formData.getCurrentData());
        } catch (JSONException e) {
            Log.e(TAG, "Problem reading props of form data", e);
        }

        return json.toString();
    }

    public String getMetaId() {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);
        return dbHelper.getCurrentUser().getMetaId();
    }

    // formDataId, fields JSON
    public String updateFieldsOfFormdata(String formDataId, String dataJsonString) {
        return null;
    }

    // formDataRawId, fields JSON
    public String updateFieldsOfFormdataRaw(String formDataRawId, String dataJsonString) {
        return null;
    }

    public void whenCloseGoToId(String id) {
    }

    public void deleteMe() {
    }

    public void changeType(String formTypeName) {
    }

    public String createFormData(String formDataId, String dataJsonString) {
        return null;
    }

    /**
     * A null argument is logged as "NULL", which keeps it apart from the text "null", logged as
     * "CONSOLE: null".
     */
    public void log(String logString) {
        if (logString == null) {
            Log.i(TAG, "NULL");
        } else {
            Log.i(TAG, "CONSOLE: " + logString);
        }

    }

    public void display(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void sendMessageToField(String name, String type, String message) {
        fdm.sendMessageToField(name, type, message);
    }

    public String findFormDatasIds(String formName, String propEqualsCriteria, String propsJsonArray) {
        return null;
    }

    public String getDeviceId() {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);
        return dbHelper.getDeviceId();
    }

    public String getUsername() {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);

        return dbHelper.getCurrentUser().getUsername();
    }

    public String getId() {
        return fdm.getId();
    }

    public String getCurrency() {
        // Uses the currency of the default locale's country. Currency.getInstance throws
        // IllegalArgumentException when that locale has no country or an unsupported one.
        return Currency.getInstance(Locale.getDefault()).getSymbol();
    }

    /**
     * Has the same JSON shape as getFormData, but formType is always the literal "config". Returns
     * null when no config record exists.
     */
    public String getConfig() {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(context);
        FormData formData = dbHelper.getConfigFormData();

        if (formData == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("id", formData.getId());
            json.put("formType", "config");
            json.put("data", formData.getCurrentData());
        } catch (JSONException e) {
            Log.e(TAG, "Problem reading props of form data", e);
        }

        return json.toString();
    }

    public String formatNumber(String value) {
        // Parsing to a long and formatting for display both happen in FixedNumbers; this only
        // chains them.
        long longvalue = FixedNumbers.getInteger(value);
        return FixedNumbers.toUserFormatted(longvalue);
    }

    public String formatDateTime(String value) {
        // The value must be decimal epoch milliseconds, or parseLong throws NumberFormatException.
        // The result is the device's medium date format, a space, then the device's time format.
        long longvalue = Long.parseLong(value, 10);
        Date date = new Date(longvalue);

        return DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public String randomUUID() {
        return DeviceUtils.v4UUID();
    }
}
