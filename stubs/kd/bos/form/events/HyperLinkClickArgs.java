// Stand-in for the host's hyperlink click in a list: the field and row clicked; a plug-in may cancel its default handling.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;
    private HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    /** The click on a bill list's row: its column, row index and the row. */
    public HyperLinkClickArgs(BillListHyperLinkClickEvent event) {
        this(event.getSource(), event.getFieldName(), event.getRowIndex());
        this.hyperLinkClickEvent = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
