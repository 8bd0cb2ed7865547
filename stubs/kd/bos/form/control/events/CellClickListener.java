// Stand-in for the host's listener of report cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
