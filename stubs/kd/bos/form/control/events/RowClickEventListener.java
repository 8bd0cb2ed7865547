// Stand-in for the host's row-click listener of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
