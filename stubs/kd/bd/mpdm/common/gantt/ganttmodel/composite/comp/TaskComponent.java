// Stand-in for another module's gantt task component: the bars of one object.
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bos.dataentity.entity.DynamicObject;

public class TaskComponent extends AbstractGanttComponent {
    public TaskComponent(GanttBuildContext context, DynamicObject dynobj) {
        super(context, dynobj);
    }
}
