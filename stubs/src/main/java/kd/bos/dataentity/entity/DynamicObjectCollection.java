// Stand-in for the host platform's entry collection (not the real platform): a list of rows of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    /**
     * Stand-in only: an empty collection of rows of the given type.
     */
    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
