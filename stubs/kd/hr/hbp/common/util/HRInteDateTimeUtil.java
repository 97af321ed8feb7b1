// Stand-in for the HR platform's HRInteDateTimeUtil: a date field's value as text.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {

    /** The date in the date-time format of the entity's field; empty for none. */
    public static String formatDate(String entityNumber, String fieldName, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
