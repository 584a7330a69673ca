package app.selnoza.fields;

/**
 * Sets typeObject to TYPE_OBJECT, as CheckboxAnnotationField does.
 */
public class CronField extends FormField
{
	public final static int FORM_FIELD_TYPE = 34;

	CronField()
	{
		this.typeObject = TYPE_OBJECT;
	}
}
