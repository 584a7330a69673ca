package app.selnoza.utils;

import java.io.InputStream;
import java.util.Scanner;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Reads the whole stream as UTF-8 text; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }
}
