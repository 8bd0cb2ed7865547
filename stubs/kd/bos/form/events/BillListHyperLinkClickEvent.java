// Stand-in for the host's hyperlink click on a bill list: the clicked column, its row index and the row's keys.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final int rowIndex;
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName);
        this.rowIndex = rowIndex;
        this.currentRow = currentRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
