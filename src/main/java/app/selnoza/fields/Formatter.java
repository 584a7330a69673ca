/*
 * Turns a stored field value into display text according to the field type. Text passes through
 * unchanged. A datetime in epoch milliseconds becomes a localized short date and time, and date
 * values go through DateField.parseDateFromString. Any other type returns the value untouched.
 */
package app.selnoza.fields;

import android.content.Context;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class Formatter {
    /**
     * These codes match the EditTextField, DatetimeField and DateField slots of FormField's type
     * table.
     */
    private static final int EDIT_TEXT = 0;
    private static final int DATETIME = 3;
    private static final int DATE = 10;

    public static String asIndex(int type, String value, Context context){
        String result = value;
        switch(type){
            case EDIT_TEXT:
                break;
            case DATETIME:
                // The "--" placeholder stays for null, empty or non-numeric input.
                result = "--";
                if(value != null && !value.equals("")){
                    try {
                        long time = Long.parseLong(value);
                        Date date = new Date(time);
                        // The conversion uses the default time zone, so "0" shows the epoch moment
                        // in local time.
                        DateTime dateTime = new DateTime(date);
                        LocalDateTime ldt = dateTime.toLocalDateTime();
                        result = ldt.toString(DateTimeFormat.shortDate())
                                + " " + ldt.toString(DateTimeFormat.shortTime());
                    }catch(NumberFormatException e){
                        // not a timestamp, keep the placeholder
                    }
                }
                break;
            case DATE:
                result = DateField.parseDateFromString(value, context);
                break;
        }
        return result;
    }
}
