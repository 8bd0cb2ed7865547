// Stand-in for the host's event of a closed F7 picker: the field control (source), its row and the picked rows.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final int currentRowIndex;
    private final ListSelectedRowCollection selected;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection selected) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.selected = selected;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selected;
    }
}
