// Stand-in for the host's form data model base: the model of an open form, with batch creation of entry rows.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row for each row of values in the setter. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
