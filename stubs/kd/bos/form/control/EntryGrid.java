// Stand-in for the host's entry grid control: the grid of one entry, keyed by the entry's name.
package kd.bos.form.control;

import java.util.Arrays;

import standin.FormView;

public class EntryGrid extends AbstractGrid {
    public String getEntryKey() {
        return getKey();
    }

    /** Selects rows, the focus on one of them: the user sees the grid's new selection. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        ((FormView) view).say("selected " + getKey() + " rows " + Arrays.toString(rows));
    }
}
