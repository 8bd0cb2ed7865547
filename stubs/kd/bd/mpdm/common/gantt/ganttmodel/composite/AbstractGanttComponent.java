// Stand-in for another module's gantt component: one object of a build with the bars made for it.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractGanttComponent {
    private final GanttBuildContext context;
    private final DynamicObject dynobj;
    private final List<GanttTaskModel> ganttTaskModel = new ArrayList<>();

    protected AbstractGanttComponent(GanttBuildContext context, DynamicObject dynobj) {
        this.context = context;
        this.dynobj = dynobj;
    }

    public GanttBuildContext getContext() {
        return context;
    }

    public DynamicObject getDynobj() {
        return dynobj;
    }

    public List<GanttTaskModel> getGanttTaskModel() {
        return ganttTaskModel;
    }

    /** Makes the component's gantt model; the builder has already put the object's bars in. */
    public void createGanttModel() {
    }
}
