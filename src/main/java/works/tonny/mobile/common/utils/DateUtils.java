/*
 * Formats a date, or the current time, with a pattern and Chinese locale conventions.
 */
package works.tonny.mobile.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting with SimpleDateFormat patterns.
 */
public class DateUtils {

    public static String toString(String pattern) {
        return toString(new Date(), pattern);
    }

    public static String toString(Date date, String pattern) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
