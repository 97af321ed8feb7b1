// Stand-in for the host platform's CollectionUtils: emptiness of maps.
package kd.bos.entity.plugin.support.util;

import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
