// Stand-in for the HR platform's HRStringUtils.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static String substringBeforeLast(String text, String separator) {
        int index = text == null || separator == null || separator.isEmpty() ? -1 : text.lastIndexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }
}
