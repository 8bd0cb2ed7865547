// Stand-in for the host's rows-added event: the insert position (negative when appended) and the new rows.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final int insertRow;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(int insertRow, RowDataEntity[] rowDataEntities) {
        this.insertRow = insertRow;
        this.rowDataEntities = rowDataEntities;
    }

    public int getInsertRow() {
        return insertRow;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
