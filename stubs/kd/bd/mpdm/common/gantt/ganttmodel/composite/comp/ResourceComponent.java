// Stand-in for another module's gantt resource component: the left row of one object.
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bos.dataentity.entity.DynamicObject;

public class ResourceComponent extends AbstractGanttComponent {
    private final GanttRowDataModel rowdata;
    private final ResourceComponent parentComponent;

    public ResourceComponent(GanttBuildContext context, DynamicObject dynobj, GanttRowDataModel rowdata, ResourceComponent parentComponent) {
        super(context, dynobj);
        this.rowdata = rowdata;
        this.parentComponent = parentComponent;
    }

    /** The row of the level above; null at the top. */
    public ResourceComponent getParentComponent() {
        return parentComponent;
    }

    public GanttRowDataModel getRowdata() {
        return rowdata;
    }
}
