/*
 * Shows one record of a form type as tabbed field pages and runs that type's JavaScript through
 * Rhino against it. onCreate reads the intent extras, builds a FormDataManager from the field
 * definitions, fills it with data, and then runs the script. The script may close the form from
 * onStart. Otherwise its onEvent, onAllow and onLeave hooks are kept and called later, when fields
 * change or the user leaves. The Rhino context, scope, hook functions and wrapped API objects are
 * shared by all these calls. The context is entered in runScript and left in onDestroy. Leaving
 * returns the current field values to the caller through the activity result.
 */
package app.selnoza.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.selnoza.R;
import app.selnoza.fields.FormField;
import app.selnoza.fields.GalleryField;
import app.selnoza.fields.ImageField;
import app.selnoza.scripting.AllowChangeResult;
import app.selnoza.scripting.ScriptApi;
import app.selnoza.services.DownloadImagesService;
import app.selnoza.utils.StringUtils;
import app.selnoza.views.CustomPagerTabStrip;
import app.selnoza.views.CustomViewPager;
import app.selnoza.views.FormDataManager;

import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class FormDataActivity extends EseaActivity {

    private static final String TAG = FormDataActivity.class.getSimpleName();

    /**
     * Intent extra keys; EXTRA_ID, EXTRA_USER_ID and EXTRA_CURRENT_DATA are also the keys of the
     * result sent back by closeFormData.
     */
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_FORM_TYPE_NAME = "extra_form_type_name";
    public static final String EXTRA_FORM_TYPE_HARDNAME = "extra_form_type_hardname";
    public static final String EXTRA_FORM_TYPE_SCRIPT = "extra_form_type_script";
    public static final String EXTRA_FORM_TYPE_FIELDS = "extra_form_type_fields";
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_CURRENT_DATA = "extra_current_data";
    public static final String EXTRA_IS_NEW = "extra_is_new";
    /**
     * Shown when the form type's script or one of its hooks fails.
     */
    private static final String SCRIPT_ERROR = "¡Ocurrió un error al ejecutar la hoja!";

    private static final String WRAPPER_SCRIPT_PATH = "/res/raw/script_api_wrapper.js";
    private static final String EMPTY_SCRIPT_PATH = "/res/raw/empty_script.js";

    /**
     * Loaded once per process from raw resources and cached in these static fields.
     */
    private static String emptyScript;
    private static String wrapperScript;

    /**
     * Keeps in-progress values across activity recreation.
     */
    private static final String SAVED_CURRENT_DATA_KEY = "form_data_current";

    public static final int REQUEST_ADD_FORM_DATA = 1;
    public static final int REQUEST_EDIT_FORM_DATA = 2;

    private String id;
    private long userId;
    private String formTypeName;
    private String formTypeHardname;
    private String formTypeScript;
    private JSONArray formTypeFields;
    private JSONObject data;
    /**
     * Both are passed to fillForm; a currentData restored from saved state replaces the one from
     * the intent.
     */
    private JSONObject currentData;
    private boolean isNew;

    /**
     * Read from the "field_name" extra and always echoed back in the result, so the caller can
     * tell which of its fields opened this form.
     */
    String formFieldName;

    private FormDataManager fdManager;

    /**
     * Entered on the main thread in runScript and kept until onDestroy, because the hooks run
     * later with the same context and scope.
     */
    private org.mozilla.javascript.Context cx;
    private Scriptable scope;

    /**
     * Each stays null when the script does not define it, or when onStart closed the form before
     * the hooks were looked up.
     */
    private Function jsOnEvent;
    private Function jsAllow;
    private Function jsOnLeave;
    private Scriptable jsEvents;

    /**
     * wrappedOut is scriptApi as a JavaScript object, and wrappedJS is what the wrapper script
     * returns for it; every hook receives both.
     */
    public Object wrappedJS;
    public Object wrappedOut;
    public String onLeaveGoToId = null;
    public ScriptApi scriptApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_data);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);

        extractInfoFromBundle();

        // A restored snapshot wins over the intent extra, so edits survive rotation.
        if (savedInstanceState != null) {
            String currentDataJSON = savedInstanceState.getString(SAVED_CURRENT_DATA_KEY);
            if (currentDataJSON != null) {
                try {
                    currentData = new JSONObject(currentDataJSON);
                } catch (JSONException e) {
                    Log.e(TAG, "Problem deserialize current_data", e);
                }
            }
        }

        setTitle(formTypeName);

        android.os.Bundle extras = getIntent().getExtras();
        setFdManager(new FormDataManager(
                getSupportFragmentManager(), formTypeFields, extras, this));

        CustomViewPager pager = findViewById(R.id.pager);
        CustomPagerTabStrip pagerTabStrip = findViewById(
                R.id.pager_title_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColorResource(R.color.tab_pager_form_data);
        FormDataManager fdManager = getFdManager();
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(fdManager);
        // Fields are filled before runScript, so onStart runs on a form that already holds its
        // values.
        fdManager.fillForm(data, currentData);
        fdManager.setPager(pager, pagerTabStrip);
        // Until onDestroy, so an image downloaded while another screen is on top is drawn too.
        EventBus.getDefault().register(this);

        // runScript returns "onStart:true" or null.
        String scriptOut = runScript(formTypeScript);
        // "onStart:true" means onStart returned true, or the script or onStart failed. The form
        // then closes without sending its data back.
        if ("onStart:true".equals(scriptOut)) {
            // With checkModifications false, the result carries only the field name and no current
            // data.
            closeFormData(false, false);
        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the loading indicator each time the activity becomes visible.
        findViewById(R.id.loadingFormData).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Leaves the Context that runScript entered.
        if (cx != null) {
            // Context.enter and exit are per thread; both happen on the main thread here.
            Context.exit();
        }
        super.onDestroy();
    }

    /**
     * DownloadImagesService stored an image that an image or gallery field started: those fields
     * draw again, now with the file on the device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageDownloaded(DownloadImagesService.ImageInfo info) {
        // The event's content is not inspected: every image and gallery field redraws through
        // getView after any download.
        for (int i = 0; i < formTypeFields.length(); i++) {
            FormField field = fdManager.getFieldByName(formTypeFields.optJSONObject(i).optString("name"));
            if (field instanceof ImageField || field instanceof GalleryField) {
                field.getView();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putString(SAVED_CURRENT_DATA_KEY, fdManager.getCurrentData().toString());
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are only logged.
        if ( resultCode == RESULT_OK ){
            // Child activities must put EXTRA_FIELD_NAME in their result; closeFormData always
            // does.
            String formFieldName = data.getStringExtra(FormField.EXTRA_FIELD_NAME);
            String result = data.getStringExtra(FormField.EXTRA_ACTIVITY_RESULT);
            FormField field = getFdManager().getFieldByName(formFieldName);
            if ( field == null ) {
                Log.e(TAG, "Not found field " + formFieldName);
            } else {
                // A string result is preferred; otherwise the field gets the whole intent.
                if ( result != null ) {
                    field.checkResultFromActivity(result);
                } else {
                    field.checkResultFromActivity(data);
                }
            }
            Log.v(TAG, "DATA FOR: "+formFieldName+" : "+result);
        } else {
            Log.i(TAG, "NOT OK");
        }
    }

    private void extractInfoFromBundle() {
        android.os.Bundle extras = getIntent().getExtras();
        // Without extras every field keeps its default value.
        if (extras == null) return;

        id = extras.getString(EXTRA_ID);
        userId = extras.getLong(EXTRA_USER_ID);
        formTypeHardname = extras.getString(EXTRA_FORM_TYPE_HARDNAME);
        formTypeName = extras.getString(EXTRA_FORM_TYPE_NAME);
        formTypeScript = extras.getString(EXTRA_FORM_TYPE_SCRIPT);
        // A missing or empty script becomes the bundled empty script, so runScript always has
        // something to evaluate.
        if ( formTypeScript == null || "".equals(formTypeScript)) {
            formTypeScript = getEmptyScript();
        }
        try {
            // Missing extras default to an empty array and empty objects.
            formTypeFields = new JSONArray(
                extras.getString(EXTRA_FORM_TYPE_FIELDS, "[]")
            );
            data = new JSONObject(extras.getString(EXTRA_DATA, "{}"));
            currentData = new JSONObject(extras.getString(EXTRA_CURRENT_DATA, "{}"));
        } catch (JSONException e) {
            Log.e(TAG, "Problem parsing info", e);
            finish();
        }
        formFieldName = extras.getString("field_name");
        isNew = extras.getBoolean(EXTRA_IS_NEW, false);
    }

    public FormDataManager getFdManager() {
        return fdManager;
    }

    private void setFdManager(FormDataManager fdManager) {
        this.fdManager = fdManager;
    }

    @Override
    public void onBackPressed() {
        // onLeave runs before closing and its return value is ignored; when it fails, the script
        // error is shown. The record's data is then always returned.
        if ( jsOnLeave != null ) {
            try {
                jsOnLeave.call(cx, scope, jsEvents, new Object[]{wrappedJS, wrappedOut});
            } catch (RuntimeException e) {
                Log.e(TAG, "Fail running onLeave!", e);
                scriptApi.display(SCRIPT_ERROR);
            }
        }
        closeFormData(true, false);
    }

    /**
     * createDuplicate returns RESULT_CANCELED with an empty intent. Otherwise the result is
     * RESULT_OK with the field name. Back (true, false) also adds the id, the user id and the
     * current values as JSON.
     */
    private void closeFormData(boolean checkModifications, boolean createDuplicate) {
        Intent data = new Intent();

        if (createDuplicate) {
            setResult(Activity.RESULT_CANCELED, data);
            finish();
            return;
        }

        if (checkModifications) {
            JSONObject currentData = getFdManager().getCurrentData();
            data.putExtra(EXTRA_ID, id);
            data.putExtra(EXTRA_USER_ID, userId);
            data.putExtra(EXTRA_CURRENT_DATA, currentData.toString());
        }

        // Set info for the calling activity
        data.putExtra(FormField.EXTRA_FIELD_NAME, formFieldName);

        if ( onLeaveGoToId != null && "".equals(onLeaveGoToId) ) {
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private Object injectString(Context cx, Scriptable scope, String script) {
        // Returns the value of the last evaluated expression; errors name the source "Custom
        // script".
        return cx.evaluateString(scope, script, "Custom script", 0, null);
    }

    private String runScript(String s) {
        Log.i(TAG, "Starting scripting");

        // Creates and enters a Context. The Context stores information about the execution
        // environment of a script.
        cx = Context.enter();

        // Initialize the standard objects (Object, Function, etc.)
        // This must be done before scripts can be executed. Returns
        // a scope object that we use in later calls.
        cx.setOptimizationLevel(-1);
        // Optimization level -1 above runs Rhino in interpreted mode, which Android needs because
        // it cannot load JVM bytecode generated at runtime.
        cx.setLanguageVersion(Context.VERSION_ES6);
        scope = cx.initStandardObjects();

        // The API exposed to scripts is bound to this activity and its field manager.
        scriptApi = new ScriptApi(this, fdManager);
        wrappedOut = Context.javaToJS(scriptApi, scope);
        Function wrapperApi = (Function) injectString(cx, scope, getWrapperScript());
        // The wrapper script must evaluate to a function; its return value becomes the first
        // argument of every hook.
        wrappedJS = wrapperApi.call(cx, scope, null, new Object[] {wrappedOut});

        Log.i(TAG, "Starting custom script");

        try {
            // Evaluate a script and get its onStart value
            jsEvents = (Scriptable) injectString(cx, scope, s);
            Object onStart = ScriptableObject.getProperty(jsEvents, "onStart");
            if (onStart instanceof Function) {
                Object onStartResult = ((Function) onStart).call(
                        cx, scope, jsEvents, new Object[]{wrappedJS, wrappedOut});
                Log.i(TAG, "onStart:" + onStartResult);

                // Compared as strings: true or "true" closes the form, while "TRUE" or 1 does not.
                boolean closeForm = ("" + onStartResult).equals("true");
                if (closeForm) {
                    return "onStart:true";
                }
            }
        } catch (RuntimeException e) {
            // Rhino's evaluation and ECMAScript errors are RuntimeExceptions, so a syntax error or
            // a throw from onStart ends up here.
            Log.e(TAG, "Fail running script!", e);
            scriptApi.display(SCRIPT_ERROR);
            return "onStart:true";
        }

        // Looked up by name only after onStart finished without closing; values that are not
        // functions are ignored.
        Object onEvent = ScriptableObject.getProperty(jsEvents, "onEvent");
        if (onEvent instanceof Function) {
            jsOnEvent = (Function) onEvent;
        }
        Object onAllow = ScriptableObject.getProperty(jsEvents, "onAllow");
        if (onAllow instanceof Function) {
            jsAllow = (Function) onAllow;
        }
        Object onLeave = ScriptableObject.getProperty(jsEvents, "onLeave");
        if (onLeave instanceof Function) {
            jsOnLeave = (Function) onLeave;
        }
        return null;
    }

    /**
     * An onEvent result of true closes the form exactly like Back, so onLeave runs too. An onEvent
     * that fails shows the script error and leaves the form open.
     */
    public void fireEvent(String fieldName, String value) {
        // Does nothing before runScript has run or when the script has no onEvent.
        if ( cx != null && jsOnEvent != null ) {
            Log.i(TAG, fieldName+" "+value);
            Object onEventResult;
            try {
                onEventResult = jsOnEvent.call(
                        cx, scope, jsEvents, new Object[]{wrappedJS, fieldName, value, wrappedOut} );
            } catch (RuntimeException e) {
                Log.e(TAG, "Fail running onEvent!", e);
                scriptApi.display(SCRIPT_ERROR);
                return;
            }
            Log.i(TAG, ""+onEventResult);
            boolean closeForm = ("" + onEventResult).equals("true");
            if (closeForm) {
                // Back runs onLeave and then returns the current data.
                onBackPressed();
            }
        }
    }

    /**
     * Without a script context or an onAllow hook, every change is allowed. Otherwise any result
     * other than "true" refuses the change, and its string form is the reason: returning "Too big"
     * gives "Too big", and no return value gives "undefined". An onAllow that fails refuses the
     * change with the script error.
     */
    public void allowChange(
            String fieldName,
            String oldValue,
            String newValue,
            AllowChangeResult result) {
        Log.i(TAG, "allow " + fieldName + " " + oldValue + " " + newValue);
        if ( cx != null && jsAllow != null ) {
            Object allowedReturn;
            try {
                allowedReturn = jsAllow.call(
                        cx, scope, jsEvents, new Object[]{wrappedJS, fieldName, oldValue, newValue, wrappedOut} );
            } catch (RuntimeException e) {
                Log.e(TAG, "Fail running onAllow!", e);
                result.disallow(SCRIPT_ERROR);
                return;
            }
            Log.i(TAG, ""+allowedReturn);
            boolean isAllowed = ("" + allowedReturn).equals("true");
            if (isAllowed) {
                result.allowed();
            } else {
                result.disallow("" + allowedReturn);
            }
        } else {
            result.allowed();
        }
    }

    public String getFormTypeName() {
        return formTypeName;
    }

    public String getFormTypeHardname() {
        return formTypeHardname;
    }

    public boolean isNew() {
        return isNew;
    }

    private String getEmptyScript() {
        // Read lazily on first use and shared by all instances after that.
        if (emptyScript == null) {
            InputStream is = getResources().openRawResource(R.raw.empty_script);
            emptyScript = StringUtils.convertStreamToString(is);
        }
        return emptyScript;
    }

    private String getWrapperScript() {
        if (wrapperScript == null) {
            InputStream is = getResources().openRawResource(R.raw.script_api_wrapper);
            wrapperScript = StringUtils.convertStreamToString(is);
        }
        return wrapperScript;
    }
}
