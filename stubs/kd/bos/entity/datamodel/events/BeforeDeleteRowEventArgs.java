// Stand-in for the host's rows-to-delete event: the entry and the indexes of the rows about to be deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
