// Stand-in for the host platform's DynamicObjectType: an entity's name and the properties set on it, in ordinal order.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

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
}
