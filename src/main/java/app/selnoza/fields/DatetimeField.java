/*
 * Form field for a date and time, stored in currentValue as epoch milliseconds in decimal and sent
 * in JSON as a long. A shared Calendar holds the chosen moment: setData loads it, each picker
 * changes part of it, and calculateValue writes its milliseconds back to currentValue before
 * onValueChange is called. refreshView copies the calendar onto the two buttons once the view
 * exists and a value is set.
 */
package app.selnoza.fields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import app.selnoza.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DatetimeField extends FormField implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
	public final static int FORM_FIELD_TYPE = 3;
	private Button dateBtn;
	private Button timeBtn;
	private Calendar calendar;

	@Override
	public ViewGroup getView()
	{
		if (this.view != null)
		{
			checkVisibility();
			return this.view;
		}
		// super.getView creates this.view, the container that receives the row of buttons.
		super.getView();

		// date and time buttons
		this.dateBtn = new Button(this.context);
		this.dateBtn.setText(R.string.action_set_date);
		this.dateBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		this.timeBtn = new Button(this.context);
		this.timeBtn.setText(R.string.time_field_set_time);
		this.timeBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

		// group them in same layout
		LinearLayout layoutDateTime = new LinearLayout(context);
		// A weight sum of 1 with a weight of 0.5 on each button splits the row evenly between date
		// and time.
		layoutDateTime.setWeightSum(1f);
		layoutDateTime.addView(this.dateBtn);
		layoutDateTime.addView(this.timeBtn);

		this.view.addView(layoutDateTime);
		if (isEditable)
		{
			this.dateBtn.setOnClickListener(getOnDateClick());
			this.timeBtn.setOnClickListener(getOnTimeClick());
		}
		else
		{
			this.dateBtn.setClickable(false);
			this.dateBtn.setFocusable(false);
			this.timeBtn.setClickable(false);
			this.timeBtn.setFocusable(false);
		}

		// Labels the buttons from the calendar only if setData already stored a value; otherwise
		// the default labels stay.
		refreshView();

		return this.view;
	}

	@Override
	public void setData(String data)
	{
		super.setData(data);
		// calendar is created only here, so setData must run before any click or picker callback
		// uses it. Null or empty data leaves it at the current time.
		calendar = Calendar.getInstance();
		if (data != null && !"".equals(data))
		{
			// The data must be a decimal millisecond count; any other text makes parseLong throw
			// NumberFormatException.
			long value = Long.parseLong(data, 10);
			calendar.setTimeInMillis(value);
			// refreshView does nothing until getView has built the buttons, so it can be called
			// here before the view exists.
			refreshView();
		}
	}

	public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
	{
		final java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		calendar.set(Calendar.YEAR, selectedYear);
		// Month is 0-based both from the picker and in Calendar.MONTH, so it is set without
		// conversion.
		calendar.set(Calendar.MONTH, selectedMonth);
		calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
		if (this.dateBtn != null)
		{
			this.dateBtn.setText(df.format(calendar.getTime()));
		}
		calculateValue();
		onValueChange();
	}

	public void onTimeSet(TimePicker view, int hour, int minute)
	{
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Hours and minutes are padded to two digits, e.g. 9 and 5 give "09:05".
		String label = String.format("%02d", hour) + ":" + String.format("%02d", minute);
		if (this.timeBtn != null)
		{
			this.timeBtn.setText(label);
		}
		calculateValue();
		onValueChange();
	}

	/**
	 * Called only from the two picker callbacks; picking only a time keeps the calendar's date,
	 * which is today when setData received no value.
	 */
	private void calculateValue()
	{
		long ms = calendar.getTimeInMillis();
		this.currentValue = "" + ms;
	}

	private void refreshView()
	{
		// The view check stops this from touching dateBtn and timeBtn before getView creates them.
		if (this.currentValue == null || "".equals(this.currentValue) || this.view == null)
			return;
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		this.dateBtn.setText(df.format(calendar.getTime()));
		String label = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ String.format("%02d", calendar.get(Calendar.MINUTE));
		this.timeBtn.setText(label);
	}

	private View.OnClickListener getOnDateClick()
	{
		final DatePickerDialog.OnDateSetListener self = this;
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new DatePickerDialog(context, self, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		};
	}

	private View.OnClickListener getOnTimeClick()
	{
		final TimePickerDialog.OnTimeSetListener self = this;
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The final true opens the time picker in 24-hour mode.
				new TimePickerDialog(context, self, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		};
	}

	public JSONObject getInitialObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		// The milliseconds are sent as a JSON long; a null or empty value leaves the key out.
		if (this.initialValue != null && !"".equals(this.initialValue))
			json.put(this.name, Long.parseLong(this.initialValue, 10));
		return json;
	}

	public JSONObject getCurrentObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		if (this.currentValue != null && !"".equals(this.currentValue))
			json.put(this.name, Long.parseLong(this.currentValue, 10));
		return json;
	}

	public void setCurrentValueOnJSON(JSONObject json) throws JSONException
	{
		if (this.currentValue != null && !"".equals(this.currentValue))
			json.put(this.name, Long.parseLong(this.currentValue, 10));
	}

}
