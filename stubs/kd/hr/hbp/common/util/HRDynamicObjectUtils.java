// Stand-in for the HR platform's HRDynamicObjectUtils.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    /** Copies every property of the source into the target; entries get new collections of copied rows. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> property : source.toMap().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                rows.forEach(row -> copy.add(row.copy()));
                value = copy;
            }
            target.set(property.getKey(), value);
        }
    }
}
