/*
 * Declares a FormField subclass with no members of its own.
 */
package app.selnoza.fields;

public class DateRangeField extends FormField
{

}
