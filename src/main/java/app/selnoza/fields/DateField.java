/*
 * Form field for a calendar date, stored in currentValue as an eight-digit yyyyMMdd string and
 * sent in JSON as the same digits read as an integer. getView adds a button below the base view;
 * clicking it opens a DatePickerDialog seeded from the stored value, or from today. onDateSet
 * writes the new string back, shows it on the button in the device's date format and calls
 * onValueChange.
 */
package app.selnoza.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import app.selnoza.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateField extends FormField implements DatePickerDialog.OnDateSetListener
{
	private static final String TAG = DateField.class.getSimpleName();
	public final static int FORM_FIELD_TYPE = 10;
	private Button button;

	@Override
	public ViewGroup getView()
	{
		if (this.view != null)
		{
			checkVisibility();
			return this.view;
		}
		// super.getView creates this.view, the container the button is then added to.
		super.getView();
		this.button = new Button(this.context);
		this.button.setText(this.context.getString(R.string.action_set_date));
		this.button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.view.addView(this.button);

		if (this.isEditable)
		{
			this.button.setOnClickListener(getOnClick());
		}
		else
		{
			this.button.setClickable(false);
			this.button.setFocusable(false);
		}
		if (this.currentValue != null && !"".equals(this.currentValue))
		{
			this.button.setText(parseDateFromString(this.currentValue, this.context));
		}
		return this.view;
	}

	public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
	{
		// DatePicker months run 0 to 11, so one is added to store a 1-based month, e.g.
		// selectedMonth 2 is stored as "03".
		this.currentValue = formatDate(selectedYear, selectedMonth + 1, selectedDay);
		if (this.button != null)
		{
			this.button.setText(parseDateFromString(this.currentValue, this.context));
		}
		onValueChange();
	}

	public void setData(String value)
	{
		super.setData(value);
	}

	private View.OnClickListener getOnClick()
	{
		final DatePickerDialog.OnDateSetListener self = this;
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DatePickerFormat dp = parseDateForPicker(DateField.this.currentValue);
				DatePickerDialog dialog = new DatePickerDialog(DateField.this.context, self, dp.year, dp.month, dp.day);
				dialog.show();
			}
		};
	}

	/**
	 * Starts from today's date and keeps it when date is null or cannot be parsed (the parse error
	 * is logged). The parsed month is read back 0-based, which is what DatePickerDialog expects.
	 */
	private static DatePickerFormat parseDateForPicker(String date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		DatePickerFormat picker = new DatePickerFormat();
		Calendar c = Calendar.getInstance();
		picker.year = c.get(Calendar.YEAR);
		picker.month = c.get(Calendar.MONTH);
		picker.day = c.get(Calendar.DAY_OF_MONTH);
		if (date != null)
		{
			try
			{
				c.setTime(format.parse(date));
				// Date.getYear counts years from 1900, hence the offset.
				picker.year = c.getTime().getYear() + 1900;
				picker.month = c.getTime().getMonth();
				picker.day = c.getTime().getDate();
            }
            catch (ParseException e)
            {
                Log.e(TAG, "Parsing error date", e);
			}
		}
		return picker;
	}

	/**
	 * Pads month and day with a leading zero to two digits, e.g. month 7 and day 3 become "07" and
	 * "03", so four-digit years give an eight-character yyyyMMdd string.
	 */
	private static String formatDate(int year, int month, int day)
	{
		String y = year + "";
		String m = month + "";
		if (m.length() == 1)
			m = "0" + m;
		String d = day + "";
		if (d.length() == 1)
			d = "0" + d;
		return y + m + d;
	}

	/**
	 * Returns "n/d" for null, empty or unparsable input; otherwise formats the date with the
	 * device's date format for the given context.
	 */
	public static String parseDateFromString(String date, Context c)
	{
		if (date == null || "".equals(date))
			return "n/d";
		Date dt;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		try
		{
			dt = format.parse(date);
		}
		catch (ParseException e)
		{
			Log.e(TAG, "Parsing error date", e);
			return "n/d";
		}
		java.text.DateFormat df = DateFormat.getDateFormat(c);
		return df.format(dt);
	}

	public JSONObject getInitialObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		if (this.initialValue != null && !"".equals(this.initialValue))
			json.put(this.name, Integer.parseInt(this.initialValue, 10));
		return json;
	}

	public JSONObject getCurrentObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		if (this.currentValue != null && !"".equals(this.currentValue))
			json.put(this.name, Integer.parseInt(this.currentValue, 10));
		return json;
	}

	public void setCurrentValueOnJSON(JSONObject json) throws JSONException
	{
		if (this.currentValue != null && !"".equals(this.currentValue))
			json.put(this.name, Integer.parseInt(this.currentValue, 10));
	}

	/**
	 * Year, 0-based month and day used to seed the picker dialog.
	 */
	static class DatePickerFormat
	{
		int year;
		int month;
		int day;
	}

}
