// Stand-in for the host's rows-added event: the entry, the insert position (negative when appended) and the new rows.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final int insertRow;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, int insertRow, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.insertRow = insertRow;
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
