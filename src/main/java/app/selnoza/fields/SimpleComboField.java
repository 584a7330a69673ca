/*
 * Single-choice field over a fixed option list from extra, shown as a Spinner or, when hint is
 * "radio", as a RadioGroup. Without an ids array, the stored value is the option text. With one,
 * ids runs parallel to options, and the value is the chosen option's id, kept as a decimal string
 * in currentValue and written to JSON as an integer. selectCurrentValue maps currentValue back to
 * a spinner position when data arrives after the view is built.
 */
package app.selnoza.fields;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleComboField extends FormField {
    public static final int FORM_FIELD_TYPE = 31;

    public static final String TAG = SimpleComboField.class.getSimpleName();

    /**
     * True only when extra.hint is "radio"; chooses renderAsRadio over renderAsCombo.
     */
    private boolean showAsRadio = false;
    private List<String> options;
    /**
     * Ids parallel to options by index; null means the option texts themselves are the values.
     */
    private List<Integer> ids;

    private Spinner spinner;

    @Override
    public void loadDefinition(JSONObject _definition) {
        super.loadDefinition(_definition);

        String hint = extra.optString("hint");
        showAsRadio = "radio".equals(hint);

        options = new ArrayList<>();
        JSONArray _options = extra.optJSONArray("options");

        // Without options, ids is never read and options stays empty.
        if(_options == null) {
            Log.w(TAG, "Combo without options");
            return;
        }

        for(int i = 0; i < _options.length(); i++) options.add(_options.optString(i));

        JSONArray _ids = extra.optJSONArray("ids");

        if(_ids == null) return;

        ids = new ArrayList<>();

        // optInt turns a non-numeric entry into 0.
        for(int i = 0; i < _ids.length(); i++) ids.add(_ids.optInt(i));
    }

    private void selectCurrentValue() {
        // Radio rendering sets its checked button once in renderAsRadio, so later setData calls do
        // not change it.
        if(showAsRadio) {
            Log.w(TAG, "Select current value with radio is not supported yet!");
            return;
        }

        // A null value, an id that is not numeric, or a value that no option or id matches selects
        // the first option.
        if(currentValue != null) {
            // Without ids, the value is looked up as option text.
            if(ids == null)
                spinner.setSelection(Math.max(0, options.indexOf(currentValue)), false);
            else {
                try {
                    // e.g. options [Red, Blue], ids [10, 20], currentValue "20": the parse gives
                    // 20 and ids.indexOf gives 1, so Blue is selected; "30" gives -1, which is
                    // clamped to 0.
                    int currentIntValue = Integer.parseInt(currentValue, 10);
                    spinner.setSelection(Math.max(0, ids.indexOf(currentIntValue)), false);
                } catch(NumberFormatException e) {
                    Log.e(TAG, "Parse id of simple combo: "+currentValue, e);
                    spinner.setSelection(0);
                }
            }
        } else spinner.setSelection(0);
    }

    private ViewGroup renderAsCombo() {
        spinner = new Spinner(context);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        selectCurrentValue();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String option = options.get(i);

                // Text values notify only when the choice differs from currentValue; id values are
                // always rewritten and notified.
                if(ids == null) {

                    if(!option.equals(currentValue)) {
                        currentValue = option;
                        onValueChange();
                    }

                } else {
                    // Maps the position to an id through the option's first index, e.g. choosing
                    // Blue in [Red, Blue] with ids [10, 20] stores "20".
                    int posOptions = options.indexOf(option);
                    int selectId = ids.get(posOptions);

                    currentValue = ""+selectId;

                    onValueChange();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //Nothing to do!
            }
        });

        // Read-only or disabled fields show the value but cannot change it.
        if(!isEditable || isDisable) spinner.setEnabled(false);

        view.addView(spinner);


        return view;
    }

    private ViewGroup renderAsRadio() {
        RadioButton rb[] = new RadioButton[options.size()];

        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.VERTICAL);


        for(int i = 0; i < rb.length; i++) {
            rb[i] = new RadioButton(context);

            String option = options.get(i);

            rb[i].setText(option);
            // The index doubles as the view id, so findViewById(i) and the checked id both map
            // back to this button.
            rb[i].setId(i);

            if(!isEditable || isDisable) {
                rb[i].setEnabled(false);
                rb[i].setFocusable(false);
            }

            // The tag holds the value the button stands for: the option text, or the parallel id
            // as a string.
            if(ids == null)
                rb[i].setTag(option);
            else {
                rb[i].setTag(""+ids.get(i));
            }

            rg.addView(rb[i]);

            // Checks the button whose tag equals currentValue; if none matches, nothing is
            // checked.
            if(currentValue != null && currentValue.equals(rg.findViewById(i).getTag())) rg.check(i);

        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked button's tag becomes the new value.
                currentValue = ((String) radioGroup.findViewById(checkedId).getTag());
                onValueChange();
            }
        });

        if(!isEditable || isDisable) rg.setEnabled(false);

        view.addView(rg);

        return view;
    }

    @Override
    public ViewGroup getView() {
        if (view != null) {
            checkVisibility();
            return view;
        }


        super.getView();

        if(showAsRadio) return renderAsRadio();

        return renderAsCombo();
    }

    @Override
    public void setData(String value) {
        super.setData(value);

        // Only an existing spinner can be re-selected; before getView, the value is applied when
        // the view is built.
        if(view != null) {
            selectCurrentValue();
        }
    }

    @Override
    public JSONObject getInitialObject() throws JSONException {
        JSONObject obj = new JSONObject();

        // A null or empty initial value is written as JSON null under name.
        if(initialValue == null || "".equals(initialValue)) {
            obj.put(name, null);
            return obj;
        }

        // With ids the value is written as a number, e.g. "20" gives 20; non-numeric text falls
        // back to 0.
        if(ids == null) obj.put(name, initialValue);
        else {
            try {
                obj.put(name, Integer.parseInt(initialValue, 10));
            } catch(NumberFormatException e) {
                Log.e(TAG, "Parse initialValue", e);
                obj.put(name, 0);
            }
        }

        return obj;
    }

    @Override
    public JSONObject getCurrentObject() throws JSONException {
        JSONObject obj = new JSONObject();

        if(currentValue == null || "".equals(currentValue)) {
            obj.put(name, null);
            return obj;
        }


        if(ids == null) {
            obj.put(name, currentValue);
        } else {
            try {
                obj.put(name, Integer.parseInt(currentValue, 10));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Parse currentValue", e);
                obj.put(name, 0); //Fallback
            }
        }

        return obj;
    }

    @Override
    public void setCurrentValueOnJSON(JSONObject data) throws JSONException {
        // Same mapping as getCurrentObject, but written into the caller's object instead of a new
        // one.
        if(currentValue == null || "".equals(currentValue)) {
            data.put(name, null);
            return;
        }

        if(ids == null) {
            data.put(name, currentValue);
        } else {
            try {
                data.put(name, Integer.parseInt(currentValue, 10));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Parse currentValue", e);
                data.put(name, 0); //Fallback
            }
        }
    }
}
