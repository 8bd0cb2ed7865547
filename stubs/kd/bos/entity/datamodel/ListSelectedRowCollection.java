// Stand-in for the host's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The records' keys, each once. */
    public Object[] getPrimaryKeyValues() {
        LinkedHashSet<Object> keys = new LinkedHashSet<>();
        forEach(row -> keys.add(row.getPrimaryKeyValue()));
        return keys.toArray();
    }

    /** The selection by bill: one row per record, the first selected of its rows. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        LinkedHashSet<Object> keys = new LinkedHashSet<>();
        forEach(row -> {
            if (keys.add(row.getPrimaryKeyValue())) {
                bills.add(row);
            }
        });
        return bills;
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
}
