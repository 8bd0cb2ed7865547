// Stand-in for another module's gantt resource component: the left row of one object.
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bos.dataentity.entity.DynamicObject;

public class ResourceComponent extends AbstractGanttComponent {
    private final GanttRowDataModel rowdata;

    public ResourceComponent(GanttBuildContext context, DynamicObject dynobj, GanttRowDataModel rowdata) {
        super(context, dynobj);
        this.rowdata = rowdata;
    }

    public GanttRowDataModel getRowdata() {
        return rowdata;
    }
}
