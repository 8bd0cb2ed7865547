// Stand-in for the host's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    /** An entry field's value on the given row. */
    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    /** Sets a base-data field to the record with the given id. */
    void setItemValueByID(String name, Object id);

    void setItemValueByID(String name, Object id, int rowIndex);

    /** Sets an entry field on the given row. */
    void setValue(String name, Object value, int rowIndex);

    /** A sub-entry field on a row of the sub-entry of the parent entry's row parentRowIndex. */
    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    Object getValue(String name, int rowIndex, int parentRowIndex);

    /** Adds count child rows under a tree entry's row; their indexes. */
    int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int count);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    String getChangeDesc();

    /** Between beginInit and endInit, setValue fires no change events and counts as no change. */
    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** The rows of an entry from start up to, not including, end. */
    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    /** Appends a row to the entry; its index. */
    int createNewEntryRow(String entryKey);

    /** Adds count new rows to the entry; their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);

    DynamicProperty getProperty(String name);

    /** Inserts count new rows after row index; their indexes. */
    int[] appendEntryRow(String entryKey, int index, int count);

    /** Inserts a new row at the index; its index. */
    int insertEntryRow(String entryKey, int index);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryRow(String entryKey, int row);

    /** Tells the model that the entry's rows were changed in place. */
    void updateEntryCache(DynamicObjectCollection rows);

    /** Tells the model that its data was changed in place. */
    void updateCache();
}
