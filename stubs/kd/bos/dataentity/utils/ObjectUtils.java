// Stand-in for the host platform's ObjectUtils: whether a value is null or empty.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Other types, blank strings and zero numbers included, count as non-empty.
 */
public class ObjectUtils {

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
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
