/*
 * Form field shown as a single checkbox; its value is kept in currentValue as the string "true" or
 * "false" and written to JSON as a boolean under the field name. The view is built once and then
 * reused, and each toggle updates currentValue and calls onValueChange.
 */
package app.selnoza.fields;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxField extends FormField
{
	public final static int FORM_FIELD_TYPE = 1;
	private CheckBox checkbox;

	@Override
	public ViewGroup getView()
	{
		if (this.view != null)
		{
			checkVisibility();
			return this.view;
		}
		this.view = new RelativeLayout(this.context);

		this.checkbox = new CheckBox(this.context);
		this.checkbox.setTag(getName());
		this.checkbox.setHint(getLabel());
		this.checkbox.setTextSize(20);

		this.view.addView(this.checkbox);

		if (!this.isEditable)
		{
			this.checkbox.setClickable(false);
			this.checkbox.setFocusable(false);
		}

		// Only the exact string "true" checks the box; null or any other text leaves it unchecked.
		this.checkbox.setChecked("true".equals(this.currentValue));

		this.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CheckboxField.this.currentValue = isChecked ? "true" : "false";
				onValueChange();
			}
		});
		checkVisibility();
		return this.view;
	}

	/**
	 * A null or non-"true" initialValue is written as false.
	 */
	public JSONObject getInitialObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(name, "true".equals(this.initialValue));
		return json;
	}

	public JSONObject getCurrentObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(name, "true".equals(this.currentValue));
		return json;
	}

	public void setCurrentValueOnJSON(JSONObject json) throws JSONException
	{
		json.put(name, "true".equals(this.currentValue));
	}
}
