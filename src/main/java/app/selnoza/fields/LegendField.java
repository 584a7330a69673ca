package app.selnoza.fields;

/**
 * This is just a text, not a field at all, no JSON data.
 */
public class LegendField extends FormField {

}
