// Stand-in for the host platform's DateUtils: formats a date with the pattern given as the first argument.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date in the pattern args[0] (yyyy-MM-dd where none is given); null for a null date. */
    public static String formatDate(Date date, Object... args) {
        if (date == null) {
            return null;
        }
        String pattern = args.length > 0 && args[0] != null ? String.valueOf(args[0]) : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).format(date);
    }
}
