// Stand-in for the HR platform's HRDateTimeUtils: dates formatted and parsed by pattern.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String DATE = "yyyy-MM-dd";

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, DATE);
    }

    public static Date parseDate(String text) throws ParseException {
        return text == null ? null : new SimpleDateFormat(DATE).parse(text);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }
}
