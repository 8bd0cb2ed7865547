// Stand-in for the host's grid control: the selected rows and the row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
