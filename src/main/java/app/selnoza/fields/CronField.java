package app.selnoza.fields;

/**
 * Sets typeObject to 1, as CheckboxAnnotationField does.
 */
public class CronField extends FormField
{
	public final static int FORM_FIELD_TYPE = 0x22;

	CronField()
	{
		this.typeObject = 1;
	}
}
