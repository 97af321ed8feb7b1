// Stand-in for the host platform's DynamicProperty: a property's name and ordinal.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final int ordinal;

    public DynamicProperty(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    private String displayName;

    /** The caption of the field, or its name where the metadata gives none. */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
