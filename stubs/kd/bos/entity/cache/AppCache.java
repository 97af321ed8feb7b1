// Stand-in for the host platform's AppCache: in-memory cache regions by name.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new IAppCache() {
            private final Map<String, Object> values = new HashMap<>();

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }
        });
    }
}
