// Stand-in for the HR platform's HRObjectUtils.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
