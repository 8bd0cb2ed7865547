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

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
}
