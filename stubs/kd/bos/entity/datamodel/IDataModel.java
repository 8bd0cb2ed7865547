// Stand-in for the host's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    /** Sets a base-data field to the record with the given id. */
    void setItemValueByID(String name, Object id);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    String getChangeDesc();

    /** Between beginInit and endInit, setValue fires no change events and counts as no change. */
    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
