// Stand-in for the host platform's DataEntityPropertyCollection: an entity's properties in ordinal order, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    /** The property of that name, or null. */
    public DynamicProperty get(String name) {
        for (DynamicProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
