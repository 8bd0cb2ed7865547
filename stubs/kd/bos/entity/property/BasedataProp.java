// Stand-in for the host's base-data property: the entity it refers to and the property that holds the referred id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    /** The stand-in checks no mandatory fields itself: the control shows the flag. */
    public void setMustInput(boolean mustInput) {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A new property for the referred record's id. */
    public DynamicSimpleProperty createRefIDProp() {
        return new LongProp();
    }

    /** The stand-in shows a referred record by its id, so display and search settings do not matter. */
    public void setDisplayProp(String displayProp) {
    }

    public void setEditSearchProp(String editSearchProp) {
    }

    /** The stand-in finds the referred type by baseEntityId, so these links do not matter. */
    public void setComplexType(MainEntityType complexType) {
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
    }

    public void setRefIdPropName(String refIdPropName) {
    }
}
