package app.selnoza.utils;

import android.util.Log;

import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;

/**
 * Fixed-point numbers stored as a long scaled by 100 (two decimals), e.g. 18.5 is stored as 1850.
 */
public class FixedNumbers {
    private static final String TAG = FixedNumbers.class.getSimpleName();


    /**
     * Return the long value of the string given, if null return null if not valid string return 0
     * @param value string to conver to long
     * @return long value of string
     */
    public static Long getInteger(String value) {
        if( value == null ) {
            return null;
        }
        try {
            return Long.parseLong(value,10);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid format for " + value + ", revert to 0", e);
        }
        return 0L;
    }


    /**
     * Return a fixedpoint number (integer) of the value given by user (always point as separator 18.5 == 18.50)
     * @param value the value to convert
     * @return a long number representing the numbre to store
     */
    public static Long fromUserInput(String value) {
        if( value == null ) {
            return null;
        }
        String[] parts = value.split("\\.");
        // Input made only of points, such as ".", splits to an empty array.
        if(parts.length == 0) {
            return 0L;
        }

        String integer = parts[0];
        String decimal = "00";

        if(parts.length > 1) {
            decimal = parts[1];
            if(decimal.length() > 2) {
                decimal = decimal.substring(0,2);
            }
            if(decimal.length() < 2) {
                decimal = decimal + "0";
                if(decimal.length() < 2) {
                    decimal = decimal + "0";
                }
            }
        }

        // parse value
        long total = 0L;
        try {
            total = Long.parseLong(integer + decimal, 10);
        } catch(NumberFormatException e) {
            Log.e(TAG, "Problem parsing number", e);
        }
        return total;
    }



    /**
     * Return user visible representation of the fixednnumber, 100 = 1.00
     * @param number number to convert
     * @return string with decimal value (no locale. point is always separator)
     */
    public static String toDecimalString(Long number) {
        if(number == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Formatter format = new Formatter(builder, Locale.US);
        // Locale.US keeps '.' as the separator whatever the device locale, e.g. 1850 gives
        // "18.50".
        return format.format("%.2f", number / 100.0).toString();
    }


    /**
     * Return user visible representation of the fixednnumber, 100 = 1.00, format user locale
     * @param number number to convert
     * @return string with decimal value formatted with the user locale
     */
    public static String toUserFormatted(Long number) {
        if(number == null) {
            return "";
        }
        // Uses the default locale's separators and grouping, and drops trailing zeros: in a US
        // locale 1850 gives "18.5" and 123456 gives "1,234.56".
        NumberFormat format = NumberFormat.getInstance();
        return format.format(number / 100.0);
    }


    /**
     * Multiply two fixednumbers and return the fixedpoint value up to 2 decimals
     * @param first first number in fixedpoint
     * @param second second number in fixedpoint
     * @return product of both numbers rounded to 2 decimals
     */
    public static Long multiply(Long first, Long second) {
        if(first == null || second == null) {
            return null;
        }
        double result = (first * second);
        return Math.round(result / 100.0);
    }







}
