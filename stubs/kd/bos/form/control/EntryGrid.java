// Stand-in for the host's entry grid control: the grid of one entry, keyed by the entry's name.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public String getEntryKey() {
        return getKey();
    }

    /** Selects rows, the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }
}
