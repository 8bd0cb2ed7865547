// Stand-in for the host's list row click event: the selected rows; a plug-in may cancel its default handling.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRowCollection rows;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    /** The row the user clicked: the last selected one. */
    public ListSelectedRow getCurrentListSelectedRow() {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
