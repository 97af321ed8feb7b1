// Stand-in for the host platform's DynamicObjectType: an entity's name and the properties set on it, in ordinal order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectType {

    private final String name;

    private final List<DynamicProperty> properties = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DynamicProperty> getProperties() {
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
