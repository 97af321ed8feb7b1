// Stand-in for the host platform's DataEntityPropertyCollection: an entity's properties, by ordinal or name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    /** The property of that name, or null where the entity has none. */
    public DynamicProperty get(String name) {
        for (DynamicProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
