// Stand-in for the host platform's BasedataProp: a field referencing an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, int ordinal, String baseEntityId) {
        super(name, ordinal);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type, read from its metadata when asked. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
