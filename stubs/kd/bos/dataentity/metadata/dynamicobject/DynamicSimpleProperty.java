// Stand-in for the host's simple (single value) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    /** The stand-in's rows are keyed by their id field, so the flag does not matter. */
    public void setPrimaryKey(boolean primaryKey) {
    }
}
