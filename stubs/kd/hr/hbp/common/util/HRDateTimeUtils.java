// Stand-in for the HR platform's HRDateTimeUtils: dates as text in a pattern.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
