// Stand-in for the host platform's early-warning StringUtil.
package kd.bos.entity.earlywarn.kit;

import java.util.regex.Pattern;

public class StringUtil {

    /** Splits at each occurrence of the separator, taken as plain text. */
    public static String[] split(String text, String separator) {
        return text == null ? null : text.split(Pattern.quote(separator));
    }

    public static String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }
}
