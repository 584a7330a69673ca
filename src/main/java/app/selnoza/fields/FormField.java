/*
 * Serves as the base class for every form field and as the factory that turns a numeric fieldType
 * into a subclass through an index table. setContext must be called before getView or
 * defaultPadding, and subclasses read the extra object that loadDefinition always leaves non-null.
 * Values are kept as strings in initialValue and currentValue. The serializers turn them into JSON
 * according to typeObject. Views are built lazily and cached in view, and are shown only when
 * setVisible allows it and the definition's "hide" flag is false. Value changes reach the
 * FormDataActivity as field-change events.
 */
package app.selnoza.fields;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.selnoza.activities.FormDataActivity;
import app.selnoza.scripting.AllowChangeResult;
import app.selnoza.utils.RequestFocusNotAllowedException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormField {
    public static final String EXTRA_FIELD_NAME = "field_name";
    public static final String EXTRA_ACTIVITY_RESULT = "activity_value_result";
    private static final String TAG = "FormField";
    /**
     * These typeObject values decide whether the stored string goes into JSON as a string or is
     * parsed into an object or array.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_OBJECT = 1;
    public static final int TYPE_ARRAY = 2;

    /**
     * The list index is the fieldType; null slots are types with no class in this table.
     */
    private static List<Class<? extends FormField>> fieldClasses = new ArrayList<Class<? extends FormField>>();
    /**
     * These are static and mutable, so a change affects every field built afterwards.
     */
    public static float TEXT_SIZE = 18;
    public static float DEFAULT_PADDING = 10f;

    protected int type;
    protected String name;
    protected String label;
    protected boolean isView = false;
    protected boolean isEditable = false;
    protected boolean isColumn = false;
    protected boolean isPrimary = false;
    protected boolean isSecondary = false;
    protected JSONObject extra;
    protected boolean isDisable = false;
    protected boolean isHide = false;
    protected String formParentId;
    protected int typeObject = TYPE_STRING;
    protected ViewGroup view;
    protected Context context;
    protected String initialValue;
    protected String currentValue;
    /**
     * This is kept separate from isHide, so setVisible(true) cannot show a field that the
     * definition hides.
     */
    private boolean visible = true;

    protected FormDataActivity fda;
    protected String localId;

    static {
        fieldClasses.add(EditTextField.class); //0
        fieldClasses.add(CheckboxField.class); //1
        fieldClasses.add(null); //2
        fieldClasses.add(DatetimeField.class); //3
        fieldClasses.add(TextField.class); //4
        fieldClasses.add(DrawingField.class); //5
        fieldClasses.add(null); //6
        fieldClasses.add(null); //7
        fieldClasses.add(TimeField.class); //8
        fieldClasses.add(HiddenField.class); //9
        fieldClasses.add(DateField.class); //10
        fieldClasses.add(null); //11
        fieldClasses.add(null); //12
        fieldClasses.add(ImageField.class); //13
        fieldClasses.add(LegendField.class); //14
        fieldClasses.add(GalleryField.class); //15
        fieldClasses.add(CheckboxAnnotationField.class); //16
        fieldClasses.add(null); //17
        fieldClasses.add(TimeMarkerField.class); //18
        fieldClasses.add(SelectFormDataField.class); //19
        fieldClasses.add(TimeMarkerMultipleField.class); //20
        fieldClasses.add(null); //21
        fieldClasses.add(ResumeField.class); //22
        fieldClasses.add(null); //23
        fieldClasses.add(StaticImageField.class); //24
        fieldClasses.add(null); //25
        fieldClasses.add(NumberField.class); //26
        fieldClasses.add(null); //27
        fieldClasses.add(FilesField.class); //28
        fieldClasses.add(TemplateArrayField.class); //29
        fieldClasses.add(SelectTemplateInField.class); //30
        fieldClasses.add(SimpleComboField.class); //31
        fieldClasses.add(ExternalPrinterField.class); //32
        fieldClasses.add(DateRangeField.class); //33
        fieldClasses.add(CronField.class); //34
        fieldClasses.add(SelectFormDataMultipleField.class); //35
        fieldClasses.add(SeparatorField.class); //36

    }

    public static FormField createFromType(int type){
        FormField component = null;
        // Out-of-range types such as -1 or 37 are only logged, and null slots also yield null, so
        // callers get null for any unknown type.
        if(fieldClasses.size() > type && type >= 0){
            try {
                Class<? extends FormField> clazz = fieldClasses.get(type);
                if(clazz == null){
                    Log.w(TAG, "NULL component " + type);
                }else{
                    // Class.newInstance needs a no-argument constructor that FormField can access;
                    // package-private ones such as DrawingField's work because the classes share a
                    // package.
                    component = clazz.newInstance();
                }
            } catch (InstantiationException e) {
                Log.e(TAG, "Problem when instance type " + type, e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Illegal Access when instance type " + type, e);
            }
        }else{
            Log.w(TAG, "Invalid component type " + type);
        }
        return component;
    }

    public void loadDefinition(JSONObject json){
        // A missing fieldType becomes -1, and a missing label or name becomes "" through
        // optString.
        this.type = json.optInt("fieldType", -1);
        this.label = json.optString("label");
        this.name = json.optString("name");
        this.isView = json.optBoolean("view", false);
        this.isEditable = json.optBoolean("editable", false);
        this.isColumn = json.optBoolean("column", false);
        this.isPrimary = json.optBoolean("primary", false);
        this.isSecondary = json.optBoolean("secondary", false);
        this.extra = json.optJSONObject("extra");
        // An empty object replaces a missing extra, so subclasses can call optBoolean and
        // optString on it directly.
        if(this.extra == null){
            this.extra = new JSONObject();
        }
        this.isDisable = this.extra.optBoolean("disabled", false);
        this.isHide = this.extra.optBoolean("hide", false);
    }

    public ViewGroup getView(){
        // The layout is created once; subclasses call this and then add their widgets below the
        // label.
        if (this.view == null) {
            this.view = new LinearLayout(this.context);
            ((LinearLayout) this.view).setOrientation(LinearLayout.VERTICAL);
            // An empty label skips the header TextView entirely.
            if(!"".equals(this.getLabel())) {
                TextView text = new TextView(this.context);
                text.setText(this.getLabel());
                int padding = defaultPadding();
                text.setPadding(padding, padding, padding, padding);
                text.setTextSize(TEXT_SIZE);
                Typeface typeface = text.getTypeface();
                text.setTypeface(typeface, Typeface.BOLD);
                this.view.addView(text);
            }
        }
        checkVisibility();
        return this.view;
    }

    public int defaultPadding() {
        // This multiplies the 10 dp default by the screen density; for example, density 2.0 gives
        // 20 px.
        return (int) (this.context.getResources().getDisplayMetrics().density * DEFAULT_PADDING);
    }

    protected void checkVisibility() {
        if (this.view != null) {
            // The field is shown only when both conditions hold; otherwise GONE also frees its
            // layout space.
            if (this.visible && !this.isHide) {
                this.view.setVisibility(View.VISIBLE);
            }else{
                this.view.setVisibility(View.GONE);
            }
        }
    }

    public void setFormDataActivity(FormDataActivity fda){
        this.fda = fda;
    }

    protected void onValueChange(){
        // Without a FormDataActivity the change is not reported anywhere.
        if(this.fda != null) {
            this.fda.fireEvent("field-change", this.name);
        }
    }

    public void requestFocus() throws RequestFocusNotAllowedException {
        // By default a field cannot take focus; subclasses that can take focus override this.
        throw new RequestFocusNotAllowedException();
    }

    public JSONObject getInitialObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // A null or empty value gives an empty object with no key. Object and array types parse
        // the string, so malformed JSON throws. For example, TYPE_ARRAY with "[1,2]" gives
        // {name:[1,2]}.
        if (this.initialValue != null && !"".equals(this.initialValue)) {
            if(this.typeObject == TYPE_STRING) {
                obj.put(this.name, this.initialValue);
            }else if(this.typeObject == TYPE_OBJECT){
                obj.put(this.name, new JSONObject(this.initialValue));
            }else if(this.typeObject == TYPE_ARRAY){
                obj.put(this.name, new JSONArray(this.initialValue));
            }
        }
        return obj;
    }

    /**
     * This follows the same rules as getInitialObject, applied to currentValue.
     */
    public JSONObject getCurrentObject() throws JSONException{
        JSONObject obj = new JSONObject();
        if (this.currentValue != null && !"".equals(this.currentValue)) {
            if(this.typeObject == TYPE_STRING) {
                obj.put(this.name, this.currentValue);
            }else if(this.typeObject == TYPE_OBJECT){
                obj.put(this.name, new JSONObject(this.currentValue));
            }else if(this.typeObject == TYPE_ARRAY){
                obj.put(this.name, new JSONArray(this.currentValue));
            }
        }
        return obj;
    }

    /**
     * This writes the same entry as getCurrentObject, but into the caller's object so several
     * fields can share one result.
     */
    public void setCurrentValueOnJSON(JSONObject obj) throws JSONException{
        if (this.currentValue != null && !"".equals(this.currentValue)) {
            if(this.typeObject == TYPE_STRING) {
                obj.put(this.name, this.currentValue);
            }else if(this.typeObject == TYPE_OBJECT){
                obj.put(this.name, new JSONObject(this.currentValue));
            }else if(this.typeObject == TYPE_ARRAY){
                obj.put(this.name, new JSONArray(this.currentValue));
            }
        }
    }

    public void sendMessage(String type, String data){
        Log.w(TAG, "Field "+this.name+":"+this.type+" not allow send messages");
    }

    public void allowChange(String fieldName, String oldValue, String newValue, AllowChangeResult allowChangeResult){
        // This passes the request straight to the activity set through setFormDataActivity.
        this.fda.allowChange(fieldName, oldValue, newValue, allowChangeResult);
    }

    public void UIMessage(String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void checkResultFromActivity(String data){
        // The value is stored before the event fires, so listeners reading getData see the new
        // value.
        this.currentValue = data;
        this.onValueChange();
    }

    public void checkResultFromActivity(Intent data){
        // Only a log entry is written; subclasses that take Intent results replace this.
        Log.w(TAG, "Default checkResultFromActivity skipped. You Must override this method!");
    }

    public boolean isVisible(){
        return this.visible;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
        // The change applies immediately if the view exists; otherwise the next getView applies
        // it.
        this.checkVisibility();
    }

    public void fill(String value){
        // Both values are set, so initial and current match until an edit. setData, by contrast,
        // changes only currentValue and fires no event.
        this.initialValue = value;
        this.currentValue = value;
    }

    public String getData(){
        return this.currentValue;
    }

    public void setData(String data){
        this.currentValue = data;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public int getType(){
        return this.type;
    }

    public String getName(){
        return this.name;
    }

    public String getLabel(){
        return this.label;
    }

    public String getFormParentId(){
        return this.formParentId;
    }

    public void setFormParentId(String formParentId){
        this.formParentId = formParentId;
    }
}
