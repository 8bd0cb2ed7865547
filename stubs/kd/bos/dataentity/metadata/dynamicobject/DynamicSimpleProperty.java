// Stand-in for the host's simple (single value) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private Class<?> propertyType;

    public DynamicSimpleProperty() {
    }

    /** A property of a type built in code; the stand-in keeps its name and value type (a flag starts false). */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        this.propertyType = propertyType;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The stand-in's rows are keyed by their id field, so the flag does not matter. */
    public void setPrimaryKey(boolean primaryKey) {
    }
}
