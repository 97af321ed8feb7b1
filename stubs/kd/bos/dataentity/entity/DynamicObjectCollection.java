// Stand-in for the host platform's DynamicObjectCollection: a list of rows of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final transient Object parent;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }

    /** A collection of rows of no named type, as a caller gathers them. */
    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }
}
