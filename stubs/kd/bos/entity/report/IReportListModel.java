// Stand-in for the host's report list model: the rows the last query gave.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);
}
