// Stand-in for the host's rows of a multi-select base-data field: each row's fbasedataid holds a referred record.
package kd.bos.dataentity.entity;

import kd.bos.entity.MainEntityType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
        super();
    }

    public MulBasedataDynamicObjectCollection(MainEntityType type) {
        super(type);
    }
}
