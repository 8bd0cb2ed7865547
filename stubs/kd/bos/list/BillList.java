// Stand-in for the host's bill list control: the rows the user selected, on its list or on the form it is placed on.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    /** The entity the list shows. */
    public String getEntityId() {
        return view.getEntityId();
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListUserOption listUserOption = new ListUserOption();

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : selectedRows;
    }

    /** The row the user selected last, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }
}
