// Stand-in for another module's decorator of a gantt's resource filters, configured by class name in the gantt's metadata.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bos.orm.query.QFilter;

public abstract class AbstractResourceFilterDecorator {
    private GanttBuildContext context;

    public GanttBuildContext getContext() {
        return context;
    }

    public void setContext(GanttBuildContext context) {
        this.context = context;
    }

    /** Adds to the filters of the resources (left rows) to load; the base adds none. */
    public void decorator(List<QFilter> qFilters) {
    }
}
