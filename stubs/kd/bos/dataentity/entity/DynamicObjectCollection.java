// Stand-in for the host's collection of data objects (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    /** Rows of an entry: type is the entry's row type, kept as a data object type with the same fields. */
    public DynamicObjectCollection(MainEntityType type) {
        if (type == null || type instanceof DynamicObjectType) {
            this.type = (DynamicObjectType) type;
        } else {
            this.type = new DynamicObjectType(type.getName());
            this.type.fields().putAll(type.fields());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The entry's row type. */
    public MainEntityType getDynamicCollectionItemPropertyType() {
        return type;
    }

    /** Appends a new row of the entry's type, its fields at their initial values; the host keeps seq as its place. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("id", 0L);
        type.fields().forEach((name, field) -> row.set(name, field.initial()));
        add(row);
        row.set("seq", size());
        return row;
    }
}
