// Stand-in for the host platform's DynamicObjectType: an entity's name and the properties set on it, in ordinal order.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        for (DynamicProperty property : properties) {
            if (property.getName().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    /** Properties are created as they are first set, and get the next ordinal. */
    public synchronized DynamicProperty register(String propertyName) {
        DynamicProperty property = getProperty(propertyName);
        if (property == null) {
            property = new DynamicProperty(propertyName, properties.size());
            properties.add(property);
        }
        return property;
    }

    /** The primary key is "id", also before any object of the type holds one. */
    public DynamicProperty getPrimaryKey() {
        DynamicProperty id = getProperty("id");
        return id == null ? new DynamicProperty("id", -1) : id;
    }

    public DynamicProperty findProperty(String propertyName) {
        return getProperty(propertyName);
    }

    /** Adds a property built from the metadata, typed (base data, entry...) as the metadata says. */
    public synchronized void addProperty(DynamicProperty property) {
        properties.add(property);
    }
}
