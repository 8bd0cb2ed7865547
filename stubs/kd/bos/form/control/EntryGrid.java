// Stand-in for the host's entry grid control: the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** Selects rows, the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
    }
}
