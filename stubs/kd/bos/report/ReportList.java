// Stand-in for the host's report list control: its columns, the cell-click listeners and the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickListener;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<CellClickListener> listeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return listeners;
    }

    /** The rows of the last query, which the host fills. */
    public List<DynamicObject> rows() {
        return rows;
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }
}
