// Stand-in for the host's multi-select base-data property: a collection of rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;
    private String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        setName(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The stand-in has no group control. */
    public void setGroupControl(boolean groupControl) {
    }

    /** The stand-in checks no mandatory fields on save. */
    public void setMustInput(boolean mustInput) {
    }
}
