// Stand-in for the host platform's EntryProp: an entry (rows) of a form's entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, int ordinal, DynamicObjectType rowType) {
        super(name, ordinal, rowType);
    }
}
