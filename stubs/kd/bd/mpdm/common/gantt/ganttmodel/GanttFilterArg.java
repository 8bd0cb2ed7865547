// Stand-in for another module's gantt filter arguments: the page's list filters, and the data a gantt event was sent about.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class GanttFilterArg {
    private final List<QFilter> qFilters;
    private final String filterDataJson;

    public GanttFilterArg(List<QFilter> qFilters, String filterDataJson) {
        this.qFilters = qFilters;
        this.filterDataJson = filterDataJson;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The clicked row or the drawn link, as JSON. */
    public String getFilterDataJson() {
        return filterDataJson;
    }
}
