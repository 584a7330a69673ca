/*
 * Form field that keeps a checkbox state and a free-text annotation together in one JSON string in
 * currentValue, as {"value": boolean, "annotation": text}. getView inflates the layout once and
 * returns that cached view on later calls. The checkbox listener and the annotation dialog each
 * parse currentValue through getValueJson, change one key and write the whole object back as a
 * string, so the other key is kept. The edit icon is tinted black when an annotation exists and in
 * the checkbox hint colour otherwise.
 */
package app.selnoza.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.selnoza.R;
import app.selnoza.views.FormFieldAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxAnnotationField extends FormField
{
	private static final String TAG = "CheckBoxAnnotation";
	public final static int FORM_FIELD_TYPE = 16;
	private static final String TEXT_FIELD = "annotation";
	private static final String VALUE_FIELD = "value";
	private CheckBox checkbox;
	private ImageView editBtn;
	private EditText annotation;

	/**
	 * The field's value is a JSON object rather than a plain string, so typeObject is set to
	 * TYPE_OBJECT.
	 */
	CheckboxAnnotationField()
	{
		this.typeObject = TYPE_OBJECT;
	}

	@Override
	public ViewGroup getView()
	{
		// Later calls only re-run checkVisibility and return the cached view; the stored value is
		// not applied to the widgets again.
		if (this.view != null)
		{
			checkVisibility();
			return this.view;
		}
		LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = (ViewGroup) vi.inflate(R.layout.field_checkboxannotations, null);
		this.view.setTag(getName());
		this.checkbox = this.view.findViewById(R.id.checkbox);

		this.checkbox.setHint(getLabel());
		if (!this.isEditable)
		{
			this.checkbox.setClickable(false);
			this.checkbox.setFocusable(false);
		}

		// If we have a map with field "value" try to set it
		JSONObject valueJson = getValueJson();

		boolean value = false;
		try
		{
			// A missing or JSON null "value" leaves the box unchecked; a value that is not a
			// boolean is logged and also leaves it unchecked.
			if (!valueJson.isNull(VALUE_FIELD))
				value = valueJson.getBoolean(VALUE_FIELD);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Bad format on field CheckBoxAnnotation with mapped field 'value'", e);
		}
		this.checkbox.setChecked(value);
		// The listener is attached after setChecked, so restoring the saved state does not fire
		// it.
		this.checkbox.setOnCheckedChangeListener(onCheckboxChangeValue());
		this.editBtn = this.view.findViewById(R.id.edit_icon);
		this.editBtn.setOnClickListener(getOnAnnotationClick());
		this.annotation = this.view.findViewById(R.id.annotation);
		final String annotationText = getAnnotation();
		this.annotation.setText(annotationText);

		// getAnnotation returns null for a malformed annotation and an empty string when none is
		// stored; both count as no annotation here.
		if (annotationText == null || annotationText.isEmpty())
		{
			ColorStateList defaultTextColor = this.checkbox.getHintTextColors();
			this.editBtn.setColorFilter(defaultTextColor.getDefaultColor());
		}
		else
		{
			this.editBtn.setColorFilter(Color.BLACK);
		}
		checkVisibility();
		return this.view;
	}

	private CompoundButton.OnCheckedChangeListener onCheckboxChangeValue()
	{
		return new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				JSONObject valueJson = getValueJson();

				try
				{
					valueJson.put(VALUE_FIELD, isChecked);
					currentValue = valueJson.toString();
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Bad format on field CheckBoxAnnotation setting 'value'", e);
				}
				// Expects the field view to sit two levels below a ListView whose adapter is a
				// FormFieldAdapter; notifying that adapter makes the list redraw its rows after
				// the value changes.
				ListView list = (ListView) CheckboxAnnotationField.this.view.getParent().getParent();
				FormFieldAdapter adapter = (FormFieldAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Opens a dialog prefilled with the current annotation. OK copies the text into the view and
	 * into currentValue and re-tints the icon, while Cancel changes nothing.
	 */
	private View.OnClickListener getOnAnnotationClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog dialog;
				final EditText annotationInput = new EditText(CheckboxAnnotationField.this.context);
				annotationInput.setText(getAnnotation());
				dialog = new AlertDialog.Builder(CheckboxAnnotationField.this.context).setTitle(getLabel()).setView(annotationInput)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								annotation.setText(annotationInput.getText());
								setAnnotation(annotationInput.getText().toString());
								final String annotationText = getAnnotation();
								if (annotationText == null || annotationText.isEmpty())
								{
									ColorStateList defaultTextColor = CheckboxAnnotationField.this.checkbox.getHintTextColors();
									CheckboxAnnotationField.this.editBtn.setColorFilter(defaultTextColor.getDefaultColor());
								}
								else
								{
									CheckboxAnnotationField.this.editBtn.setColorFilter(Color.BLACK);
								}
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
				annotationInput.requestFocus();
				// Keeps the soft keyboard open so the user can type at once; getWindow can be used
				// here because show() has already run.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		};
	}

	private String getAnnotation()
	{
		JSONObject valueJson = getValueJson();
		String value = "";
		try
		{
			if (valueJson.has(TEXT_FIELD))
			{
				value = valueJson.getString(TEXT_FIELD);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Bad format on field CheckBoxAnnotation with mapped '" + TEXT_FIELD + "'", e);
			value = null;
		}
		return value;
	}

	private void setAnnotation(String value)
	{
		JSONObject valueJson = getValueJson();

		try
		{
			valueJson.put(TEXT_FIELD, value);
			currentValue = valueJson.toString();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Bad format on field CheckBoxAnnotation setting annotation", e);
		}
	}

	/**
	 * Parses currentValue into a new JSONObject on each call, so changes to the returned object
	 * last only once written back to currentValue; a null or unparsable value gives an empty
	 * object.
	 */
	private JSONObject getValueJson()
	{
		if (this.currentValue != null)
		{
			try
			{
				return new JSONObject(this.currentValue);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Bad format on field CheckBoxAnnotation value", e);
			}
		}
		return new JSONObject();
	}
}
