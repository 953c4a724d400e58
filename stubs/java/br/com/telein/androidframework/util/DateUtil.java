// Stand-in for the library class br.com.telein.androidframework.util.DateUtil, written for this project.
package br.com.telein.androidframework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    /** Formats in pt-BR and the default time zone. */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Util.getBRLocale()).format(date);
    }

    /** Re-formats value; a value that does not match fromPattern throws IllegalArgumentException. */
    public static String convertFormat(String fromPattern, String toPattern, String value) {
        try {
            return format(new SimpleDateFormat(fromPattern, Util.getBRLocale()).parse(value), toPattern);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Now as "yyyy-MM-dd HH:mm:ss" (withSeconds) or "yyyy-MM-dd HH:mm". */
    public static String getTimestampAsString(boolean withSeconds) {
        return getTimestampAsString(new Date(), withSeconds);
    }

    public static String getTimestampAsString(Date date, boolean withSeconds) {
        return format(date, withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
    }
}
