// Stand-in for the host's data entity type built by a plug-in: a named type whose registered properties are its fields.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import standin.Field;

public class DynamicObjectType extends MainEntityType {
    public DynamicObjectType(String name) {
        super(name);
    }

    /** The stand-in keeps no tables, so whether the type is stored does not matter. */
    public void setDbIgnore(boolean dbIgnore) {
    }

    /** A simple property registered by a plug-in holds an id. */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        fields().put(property.getName(), Field.of(property.getName(), "number"));
    }

    public void registerComplexProperty(BasedataProp property) {
        fields().put(property.getName(), Field.of(property.getName(), "basedata:" + property.getBaseEntityId()));
    }
}
