// Stand-in for the host platform's DynamicCollectionProperty: a property holding rows of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, int ordinal, DynamicObjectType itemType) {
        super(name, ordinal);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
