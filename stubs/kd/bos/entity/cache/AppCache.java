// Stand-in for the host platform's AppCache: named caches held in memory.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches are static maps kept for the JVM's life; a Long read parses any other stored value's
 * text.
 */
public class AppCache {

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        Map<String, Object> values = CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                // A null value leaves the key holding nothing.
                if (value == null) {
                    values.remove(key);
                    return;
                }
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                Object value = values.get(key);
                if (value != null && Long.class.equals(type) && !(value instanceof Long)) {
                    return type.cast(Long.valueOf(value.toString()));
                }
                return type.cast(value);
            }
        };
    }
}
