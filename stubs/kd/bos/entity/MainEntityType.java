// Stand-in for the host platform's MainEntityType: the main entity of a form, with its fields as the metadata gives them.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
