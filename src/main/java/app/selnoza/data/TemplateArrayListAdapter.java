/*
 * Binds a list of JSON template objects to a list view, one line of text per template. getView
 * inflates the given row layout only when no view is passed in for reuse, and keeps that row's
 * text view in a holder stored as the view's tag. Each call then fills the text from the keys in
 * shows, read from the template's "data" object, and tags the text view with the template's
 * "uuid".
 */
package app.selnoza.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.selnoza.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TemplateArrayListAdapter extends ArrayAdapter<JSONObject>
{
	private int resource;
	private int textViewResourceId;
	/**
	 * Keys looked up in each template's "data" object, in this order, to build the row text.
	 */
	private List<String> shows;

	public TemplateArrayListAdapter(Context context, int resource, int textViewResourceId, List<JSONObject> templates, List<String> shows)
	{
		super(context, resource, textViewResourceId, templates);

		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
		this.shows = shows;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		TemplateViewHolder holder;
		if (view == null)
		{
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(this.resource, null);
			holder = new TemplateViewHolder();
			holder.text = view.findViewById(this.textViewResourceId);
			view.setTag(holder);
		}
		else
		{
			holder = (TemplateViewHolder) view.getTag();
		}

		JSONObject template = getItem(position);

		holder.text.setText(getTextLineFromObject(template));
		// The uuid is kept as the text view's tag so a row can later be matched to its template;
		// it is null when the template has no "uuid".
		holder.text.setTag(getUUIDFromObject(template));
		
		return view;
	}

	private String getUUIDFromObject(JSONObject template)
	{
		return template.optString("uuid", null);
	}

	/**
	 * Joins the non-empty values with " - ", e.g. shows ["name","city"] with data
	 * {"name":"A","city":""} gives "A"; a missing "data" object or no non-empty value gives the
	 * void_str resource.
	 */
	private String getTextLineFromObject(JSONObject template)
	{
		JSONObject templateData = template.optJSONObject("data");
		if (templateData == null)
			return getContext().getString(R.string.void_str);

		List<String> values = new ArrayList<String>();
		for (String show : this.shows)
		{
			String value = templateData.optString(show);
			if (!"".equals(value))
				values.add(value);
		}

		if (values.size() > 0)
			return TextUtils.join(" - ", values);
		else
			return getContext().getString(R.string.void_str);
	}

	private static class TemplateViewHolder
	{
		public TextView text;
	}
}
