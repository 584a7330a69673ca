/*
 * Formats epoch milliseconds in the default time zone, either as a full default-locale date or as
 * a 24-hour hours:minutes string.
 */
package app.selnoza.utils;

import java.text.DateFormat;
import java.util.Calendar;

public class DateUtils {

    public static String dateFormat(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return DateFormat.getDateInstance(DateFormat.FULL).format(calendar.getTime());
    }


    public static String timeFormat(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        // Zero-padded, so 9:05 in the afternoon gives "21:05" and 9:05 in the morning gives
        // "09:05".
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes);
    }

}
