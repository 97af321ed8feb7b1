// Stand-in for the host platform's SubEntryProp: an entry nested in the rows of another entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, int ordinal, DynamicObjectType rowType) {
        super(name, ordinal, rowType);
    }
}
