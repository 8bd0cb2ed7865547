// Stand-in for the host's entity property: a field of a form's entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    /** The entity or entry type that holds the property. */
    IDataEntityType getParent();

    /** The property's value in a record. */
    default Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(getName());
    }

    default void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(getName(), value);
    }
}
