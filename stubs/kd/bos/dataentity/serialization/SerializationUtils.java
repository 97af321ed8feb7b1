// Stand-in for the host platform's SerializationUtils: objects to JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Each method hands straight to fastjson's JSON, with default settings.
 */
public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> java.util.List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
